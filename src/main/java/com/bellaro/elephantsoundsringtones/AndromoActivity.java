/*
 * Base for the app's screens, with every screen-specific answer supplied by a subclass through the
 * abstract methods. onCreate asks the subclass for its layout first and then configures the
 * support action bar from isToolbarEnabled and isParentReachable. It finishes by reporting unknown
 * toolbar colors through onToolbarSwatchReady. ParentChecker answers the reachability question
 * from getParentClassNamesArray and the package manager.
 */
package com.bellaro.elephantsoundsringtones;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's content view, shows or hides the action
 * bar (the toolbar), turns on Up navigation when a parent screen is reachable, and then hands the
 * toolbar colors to {@link #onToolbarSwatchReady}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * When false, onCreate hides the action bar and skips the Up setting.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Class names of the screens that can be this one's parent. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Decides whether onCreate shows the Up arrow; it is only read while the toolbar is enabled.
     */
    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // A theme without an action bar yields null here, and then none of the bar settings below
        // run.
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                bar.hide();
            }
        }
        // The toolbar has no image to take a color swatch from, so its colors are not known.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Does nothing on a screen whose theme gives no action bar.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(resId);
        }
    }

    /**
     * Called once the toolbar's background and text colors are known; -1 stands for a color that
     * is not known.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Loads ads that wait until the screen is up. There is no ad SDK, so the base loads none. */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a screen's options menu once it has added its own items. The flag asks for the base's
     * own items, and the base has none, so the menu shows as the screen built it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // The inflater and addBaseItems are not read; the result is the framework's own answer for
        // menu.
        return super.onCreateOptionsMenu(menu);
    }

    public static class ParentChecker {
        /**
         * A parent is reachable when a class named in the screen's parent list, other than the
         * screen itself, is an activity of this app. The style name does not change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // The first listed name that resolves returns true, so list order only affects how
            // many lookups run.
            for (String name : activity.getParentClassNamesArray()) {
                // A screen's own class is skipped, so listing itself never makes a parent
                // reachable.
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        // getActivityInfo throws NameNotFoundException for a class this app does
                        // not register as an activity, and that name is then passed over.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not an activity of this app
                    }
                }
            }
            // An empty parent list, or one naming only the screen itself, ends here.
            return false;
        }
    }
}
