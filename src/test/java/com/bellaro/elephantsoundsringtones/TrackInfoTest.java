/*
 * Drives the row menu's Track info and checks two managed dialogs: id 3, a ProgressDialog shown
 * while tags are read, and id 2, the info dialog filled from the result. Asset tags come from
 * ShadowMediaMetadataRetriever entries keyed by data source, and live-stream status comes from a
 * local HttpServer page at /7.html. The tests cover filled fields and their survival through
 * recreation, unreadable or missing files shown as a toast, a parsed stream status, and a failed
 * status page that is not fetched a second time.
 */
package com.bellaro.elephantsoundsringtones;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The row menu's Track info from the launched screen: dialog 3 while the tags are read, then
 * dialog 2. Tag reads run at once on the test thread; their results still come through the main
 * looper.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private ActivityController<Audio218382> controller;
    private Audio218382 activity;
    private HttpServer server;
    /**
     * Counts requests to /7.html, so a test can show that a second Track info fetches nothing.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void setUp() {
        // Runs AsyncTask background work inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // an asset's data source is known by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The controller is kept so the rotation test can recreate the screen.
        controller = Host.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Only tests that called serve have a server to stop.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Long-presses a row and picks Track info, its context menu's first entry. */
    private void trackInfo(int position) {
        activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // Entry 0 of the row menu is Track info.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DataSource asset(String path) throws Exception {
        AssetFileDescriptor fd = activity.getAssets().openFd(path);
        // Builds the same key the screen's retriever will look up: with the transform, an asset
        // maps to "asset@" plus its start offset, so metadata added for this source is found when
        // the screen opens that asset.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        return source;
    }

    private String text(int id) {
        TextView view = (TextView) shadowOf(activity).getDialogById(2).findViewById(id);
        // A hidden field reads as null, so assertNull means the row is hidden, not merely empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Gives the screen a one-row playlist through the playlist manager's broadcast. */
    private void load(String uri, String type) {
        // One row titled Herd with description "A herd.", of the given uri and type.
        Audio218382_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("test", "Test")
                .addTracks(new String[]{uri}, new String[]{"Herd"}, new String[]{"A herd."}, new String[]{type}).build());
        // The loaded broadcast makes the screen show this one-row list.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Audio218382_PlaylistManager.PLAYLIST_LOADED_ACTION));
        idle();
    }

    /** A SHOUTCAST server on 127.0.0.1 whose /7.html answers with the given page; returns a stream url. */
    private String serve(String page) throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The track url ends in /stream while only /7.html is served, so any status the dialog
        // shows must come from this page.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The url the track is loaded with.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void assetTagsFillTheDialogAndSurviveRotation() throws Exception {
        DataSource source = asset("elephant_trumpet.ogg");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Tusker");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Savanna");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");

        trackInfo(0);
        // Right after the choice only the progress dialog is up; the result arrives through the
        // main looper.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        idle();
        // After idling, the progress dialog is gone and the info dialog is showing.
        assertNull(shadowOf(activity).getDialogById(3));
        assertTrue(shadowOf(activity).getDialogById(2).isShowing());
        assertEquals("Elephant Trumpet", text(R.id.title_text));
        assertEquals("Tusker", text(R.id.artist_text));
        assertEquals("Savanna", text(R.id.album_text));
        assertEquals("1999", text(R.id.year_text));
        // A file has no stream status, so that field stays hidden.
        assertNull(text(R.id.shoutcast_text));

        // Robolectric's showDialog keeps no managed dialogs, so the rebuilt screen is asked for
        // dialog 2 the way Activity restores it: from the state the screen saved.
        controller.recreate();
        activity = controller.get();
        // showingTrackInfo comes back from the state the old screen saved, and showDialog(2) must
        // refill the dialog from that state without reading the tags again.
        assertTrue(activity.showingTrackInfo);
        activity.showDialog(2);
        assertEquals("Elephant Trumpet", text(R.id.title_text));
        assertEquals("Tusker", text(R.id.artist_text));
        assertEquals("1999", text(R.id.year_text));
    }

    @Test
    public void unreadableSoundsSaySo() throws Exception {
        // Reading the third asset throws, and row 2 is elephant_call, so the only outcome is a
        // toast with neither dialog left.
        ShadowMediaMetadataRetriever.addException(asset("elephant_call.ogg"), new IllegalArgumentException());
        trackInfo(2);
        idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // An asset that does not exist must end the same way, with the same toast.
        load("missing.ogg", "ASSET");
        trackInfo(0);
        idle();
        assertNull(shadowOf(activity).getDialogById(2));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamShowsItsStatus() throws Exception {
        // For this body the test expects 12 listeners, 40 peak, 100 max, 9 unique, 128 kbps and
        // the title "Trumpet & Rumble" with &amp; decoded; the second field, 1, goes with "Stream
        // is online".
        load(serve("<html><body>12,1,40,100,9,128,Trumpet &amp; Rumble</body></html>"), "LIVE_STREAM");
        trackInfo(0);
        idle();
        // The row title, a blank line, then the stream's current title.
        assertEquals("Herd\n\nTrumpet & Rumble", text(R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                text(R.id.shoutcast_text));
        assertEquals("A herd.", text(R.id.description_text));
    }

    @Test
    public void failedLiveStreamIsNotAskedAgain() throws Exception {
        String uri = serve("<html><body>Server busy</body></html>");
        load(uri, "LIVE_STREAM");
        trackInfo(0);
        idle();
        // lastBadHtml holds the url whose status page failed to parse, and the dialog falls back
        // to the plain title.
        assertEquals(uri, activity.lastBadHtml);
        assertEquals("Herd", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));

        shadowOf(activity).getDialogById(2).dismiss();
        trackInfo(0);
        idle();
        // Two Track info requests hit the server once, since the failed url is remembered.
        assertEquals(1, hits.get());
        assertTrue(shadowOf(activity).getDialogById(2).isShowing());
        assertEquals("Herd", text(R.id.title_text));
    }
}
