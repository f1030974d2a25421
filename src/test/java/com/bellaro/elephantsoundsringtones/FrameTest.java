/*
 * Checks the launched screen's frame with Host-bound services: the action bar title and Up state,
 * tinted and contrast-colored controls, an empty ad container, the list's adapter lifecycle, two
 * dialogs, and the plain color arithmetic of ThemeUtils.
 */
package com.bellaro.elephantsoundsringtones;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    @Test
    public void launchShowsTitleTintedControlsListAndNoAd() {
        Audio218382 a = Host.launch().get();
        ActionBar bar = a.getSupportActionBar();
        assertEquals(a.getString(R.string.Audio218382_activity_title), bar.getTitle());
        // The only class in activity_000_classes is the screen itself, so there is no Up.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // A non-null color filter shows the play button was tinted.
        assertNotNull(((ImageView) a.findViewById(R.id.play)).getColorFilter());
        // The toolbar theme's background is dark, so the controls' text is white at 87 %.
        assertEquals(0xdfffffff, ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.contentAdLayout)).getChildCount());

        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        // Taking the list out of its parent detaches it from the window, and the screen must drop
        // its adapter then.
        assertNull(list.getAdapter());
    }

    @Test
    public void dialogsOpenWithTheirButtons() {
        Audio218382 a = Host.launch().get();
        a.showDialog(2);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(info.findViewById(R.id.title_text));
        assertEquals(a.getString(android.R.string.ok), info.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Setting a notification sound asks first: for WRITE_SETTINGS, or with the storage rationale.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(2);
        // The handler chooses by group id; 2 is the notification-sound action checked here.
        a.onContextItemSelected(item);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new dialog, not the info dialog that was the latest one before.
        assertNotSame(info, ask);
        assertTrue(ask.isShowing());
        assertEquals(a.getString(android.R.string.cancel), ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void contrastAndInactiveColors() {
        // Yellow weighs 0.299*255 + 0.587*255 = 225.9, so black text; blue weighs 0.114*255 =
        // 29.1, so white.
        assertEquals(0xdf000000, ThemeUtils.getContrastColor(Color.YELLOW));
        assertEquals(0xdfffffff, ThemeUtils.getContrastColor(Color.BLUE));
        // White and black blend halfway to 127.5 per channel, truncated to 0x7f, with alpha
        // staying 0xff.
        assertEquals(0xff7f7f7f, ThemeUtils.getInactiveColor(Color.BLACK, Color.WHITE));
    }
}
