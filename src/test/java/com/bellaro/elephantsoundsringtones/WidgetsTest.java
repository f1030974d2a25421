/*
 * Robolectric tests for the app's widgets and Glide setup: AspectRatioImageView sizing under exact
 * measure specs, ColumnGridLayoutManager's span count after layout and after reattaching, and
 * Glide's decode format. The image and measure helpers build a view from an attribute set and
 * format its measured size as "WxH", so each size check is one string comparison.
 */
package com.bellaro.elephantsoundsringtones;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** An image of a 200x100 drawable; options 1 fits width, 2 height, 3 both. */
    private AspectRatioImageView image(String options, String widthRatio) {
        AspectRatioImageView v = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectOptions, options)
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, widthRatio).build());
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        v.setImageDrawable(d);
        return v;
    }

    private static String measure(View v, int width, int height) {
        // Both specs are EXACTLY, so any size other than the one offered comes from the view's own
        // measuring.
        v.measure(makeMeasureSpec(width, EXACTLY), makeMeasureSpec(height, EXACTLY));
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    @Test
    public void imageKeepsItsDrawableRatio() {
        // With a 200x100 drawable, fitting width 300 gives height 300*100/200=150, fitting height
        // 50 gives width 100, and fitting both inside 300x100 leaves height as the limit, giving
        // 200x100.
        assertEquals("300x150", measure(image("1", "1"), 300, 300));
        assertEquals("100x50", measure(image("2", "1"), 300, 50));
        assertEquals("200x100", measure(image("3", "1"), 300, 100));
    }

    @Test
    public void imageIsCappedByTheParentItNames() {
        FrameLayout parent = new FrameLayout(context);
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView v = image("3", "0.5");
        parent.addView(v);
        // Uncapped, 300x300 with both fits would give 300x150; widthRatio 0.5 of the 400-wide
        // parent with id recycler caps width at 200, so height becomes 100.
        assertEquals("200x100", measure(v, 300, 300));
    }

    @Test
    public void gridSpanCountFollowsWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(grid);
        // The comment's example at any scale: 3 columns suit the reference width, so 4/3 of it takes 4.
        activity.setContentView(list, new ViewGroup.LayoutParams(ThemeUtils.getReferenceWidth(activity) * 4 / 3, 100));
        // Layout and attach work is posted to the main looper, so it must be drained before the
        // span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, grid.getSpanCount());
        // Detached and attached again, as on returning to the screen, the count is still 4.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, grid.getSpanCount());
    }

    @Test
    public void glideTakesTheManifestModule() throws Exception {
        // getDecodeFormat is not public, so it is reached by reflection; Glide.get builds the
        // instance whose configured format is then compared.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(context)));
    }
}
