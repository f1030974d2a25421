/*
 * Launches the screen before each test and checks its RecyclerView: three rows titled from the
 * arrays, and a long press that opens a dialog menu whose Share choice starts a send intent
 * carrying that row's title.
 */
package com.bellaro.elephantsoundsringtones;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The launched screen's list: rows from the arrays, a long press and its menu (a tap: PlaybackTest). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private Audio218382 activity;
    private RecyclerView recycler;

    @Before
    public void launch() {
        // A fresh screen for each test, so dialogs and started intents from one test do not leak
        // into another.
        activity = Host.launch().get();
        recycler = activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Idles first so pending layout has run; findViewHolderForAdapterPosition returns null for
        // a row that has no bound holder.
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsTheSoundsFromTheArrays() {
        assertEquals(3, recycler.getAdapter().getItemCount());
        String[] titles = {"Elephant Trumpet", "Elephant Rumble", "Elephant Call"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
    }

    @Test
    public void longPressOpensTheRowMenuWhoseChoiceReachesTheScreen() {
        row(1).performLongClick();
        // The row menu shows as an AlertDialog whose list adapter holds the MenuItems, in order.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        assertEquals(Arrays.asList("Track info", "Ringtone", "Notification sound", "Alarm sound", "Share"), labels);
        // Clicks by label rather than by a fixed index; row 1 is Elephant Rumble, hence the
        // expected share text.
        shadowOf(menu).clickOnItem(labels.indexOf("Share"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Elephant Rumble", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
