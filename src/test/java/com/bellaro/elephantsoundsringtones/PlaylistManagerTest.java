/*
 * Drives each playlist manager service through onHandleIntent with the action intents the screen
 * uses, and checks the order of the statuses it stores and the broadcasts it sends. listen
 * attaches a preferences listener and a local broadcast receiver to one shared log, so stored
 * statuses and broadcast names land in a single list. run clears that log, hands one intent to the
 * manager, idles the main looper so queued broadcasts arrive, then compares the whole log.
 * roundTrip chains an EXPAND that also saves with a LOAD of the saved file, and the other tests
 * cover stale, missing, unnamed and non-playlist files and cancellation.
 */
package com.bellaro.elephantsoundsringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The three playlist managers, driven with their intents as the screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key is this prefix plus a name such as FILENAME or STATUS; unlike actions, it is
     * the same for all three managers.
     */
    private static final String EXTRA = "com.bellaro.elephantsoundsringtones.PlaylistManager.extra.";
    /**
     * Robolectric's application, shared with every service built in the same test, so their
     * preferences and files are visible here.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /** Stored statuses and received broadcasts ("BROADCAST:STATUS"), in order. */
    private final List<String> log = new ArrayList<>();
    /**
     * Keeps the preference listeners strongly reachable; SharedPreferences holds registered
     * listeners only weakly, so without this list they could be collected and silently stop
     * logging.
     */
    private final List<Object> listeners = new ArrayList<>();

    /**
     * For example "Audio218382" gives
     * "com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager", which names the manager's
     * preferences file and prefixes its actions and broadcasts.
     */
    private static String prefix(String name) {
        return "com.bellaro.elephantsoundsringtones." + name + ".PlaylistManager";
    }

    /** Logs the manager's stored status changes and its broadcasts. */
    private void listen(String name) {
        // Logs the new string under whichever key changed, so the log shows status values such as
        // EXPANDING rather than key names.
        SharedPreferences.OnSharedPreferenceChangeListener l = (prefs, key) -> log.add(prefs.getString(key, null));
        listeners.add(l);
        context.getSharedPreferences(prefix(name), 0).registerOnSharedPreferenceChangeListener(l);
        IntentFilter filter = new IntentFilter();
        // One filter action per broadcast kind, each spelled prefix + ".broadcast." + kind.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix(name) + ".broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String status = i.getStringExtra(EXTRA + "STATUS");
                // Keeps only the text after the last dot, plus ":" and STATUS when present;
                // "….broadcast.PLAYLIST_NOT_LOADED" with status STALE logs
                // "PLAYLIST_NOT_LOADED:STALE", while a broadcast without STATUS logs just its
                // kind.
                log.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private static Intent intent(String name, String action, String filename) {
        // Action is prefix + ".action." + action, for example ".action.LOAD"; the file name always
        // goes in FILENAME, even when it is empty.
        return new Intent(prefix(name) + ".action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expand(String name, String filename) {
        // Every manager gets the resource ids of the same four parallel arrays, and
        // SAVE_AFTER_EXPANDING is why the round trip expects SAVING and SAVED right after
        // EXPANDED.
        return intent(name, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio218382_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio218382_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio218382_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio218382_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Id, name and description only, no tracks; the expansion supplies the tracks, so a size of 3
     * afterwards shows that the arrays were added.
     */
    private static Playlist source() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("Audio218382/playlist_0", "Elephants");
        b.description = "Herd";
        return b.build();
    }

    /** Runs the intent and delivers the broadcasts; checks the log since the last call. */
    private void run(Consumer<Intent> manager, Intent intent, String... expected) {
        log.clear();
        manager.accept(intent);
        // Local broadcasts reach receivers only when the main looper runs, so idling here is what
        // puts the broadcast names into the log before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The whole list is compared in order, so an extra, missing or reordered status fails.
        assertEquals(Arrays.asList(expected), log);
    }

    /** EXPAND with saving, then LOAD of the saved file. */
    private void roundTrip(String name, Consumer<Intent> manager, Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
        listen(name);
        setCurrent.accept(source());
        // A PLAY of the list's third track waits for it; only the expanded list holds that track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A player built before the expansion and asked for track index 2 of the source's id; the
        // size check below expects it to pick up the expanded list.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.onStartCommand(new Intent(player.getPlayAction())
                .putExtra("com.bellaro.elephantsoundsringtones.extra.PLAYLIST_ID", source().id)
                .putExtra("com.bellaro.elephantsoundsringtones.extra.TRACK_INDEX", 2), 0, 1);
        // The four stored statuses come first and the two broadcasts follow, because broadcasts
        // are only delivered by the idle in run.
        run(manager, expand(name, "list.json"),
                "EXPANDING", "EXPANDED", "SAVING", "SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(3, player.getPlaylist().size());
        // Clearing the current playlist forces the LOAD to rebuild it from list.json instead of
        // reusing the one in memory.
        setCurrent.accept(null);
        // With no MAX_AGE_MILLISECS extra, the saved file is expected to load as FRESH.
        run(manager, intent(name, "LOAD", "list.json"), "LOADING", "FRESH", "PLAYLIST_LOADED");
        Playlist p = current.get();
        // Id, name, description and size are joined into one string, so a failure shows all four
        // values at once.
        assertEquals("Audio218382/playlist_0 Elephants Herd 3", p.id + " " + p.name + " " + p.description + " " + p.size());
        // The third item must carry the third entry of each array: title, file name as uri, and
        // description.
        assertEquals("Elephant Call elephant_call.ogg A short call.", p.getItem(2).title + " " + p.getItem(2).uri + " " + p.getItem(2).description);
    }

    @Test
    public void audio218382ManagerExpandsSavesAndLoads() {
        // Each test passes its manager's static current-playlist setter and getter, so the same
        // roundTrip serves all three managers.
        Audio218382_PlaylistManager m = Robolectric.buildService(Audio218382_PlaylistManager.class).create().get();
        roundTrip("Audio218382", m::onHandleIntent, Audio218382_PlaylistManager::setCurrentPlaylist,
                Audio218382_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void audioplayer1585683190ManagerExpandsSavesAndLoads() {
        Audioplayer_1585683190_330330da63_PlaylistManager m =
                Robolectric.buildService(Audioplayer_1585683190_330330da63_PlaylistManager.class).create().get();
        roundTrip("Audioplayer_1585683190_330330da63", m::onHandleIntent,
                Audioplayer_1585683190_330330da63_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1585683190_330330da63_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void audioplayer1585683454ManagerExpandsSavesAndLoads() {
        Audioplayer_1585683454_f418daaf93_PlaylistManager m =
                Robolectric.buildService(Audioplayer_1585683454_f418daaf93_PlaylistManager.class).create().get();
        roundTrip("Audioplayer_1585683454_f418daaf93", m::onHandleIntent,
                Audioplayer_1585683454_f418daaf93_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1585683454_f418daaf93_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void loadRejectsStaleMissingAndUnnamedFiles() throws InterruptedException {
        String name = "Audioplayer_1585683454_f418daaf93";
        Audioplayer_1585683454_f418daaf93_PlaylistManager m =
                Robolectric.buildService(Audioplayer_1585683454_f418daaf93_PlaylistManager.class).create().get();
        listen(name);
        Audioplayer_1585683454_f418daaf93_PlaylistManager.setCurrentPlaylist(source());
        // SAVE writes the current playlist to old.json, giving the next step a file to age.
        run(m::onHandleIntent, intent(name, "SAVE", "old.json"), "SAVING", "SAVED", "PLAYLIST_SAVED");
        // 10 ms of sleep makes the file older than the 5 ms limit below.
        Thread.sleep(10);
        // A stale file is reported as a not-loaded broadcast that carries STALE, not as an ERROR.
        run(m::onHandleIntent, intent(name, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L),
                "LOADING", "STALE", "PLAYLIST_NOT_LOADED:STALE");
        run(m::onHandleIntent, intent(name, "LOAD", "none.json"), "LOADING", "NOT_FOUND", "PLAYLIST_NOT_LOADED:NOT_FOUND");
        // An empty file name takes the ERROR broadcast, unlike the two not-loaded cases above.
        run(m::onHandleIntent, intent(name, "LOAD", ""), "LOADING", "ERROR_LOADING", "ERROR:ERROR_LOADING");
    }

    @Test
    public void loadOfAFileThatIsNoPlaylistEndsErrorLoading() throws Exception {
        // An HTML page is written under the name the LOAD asks for, so the file exists but holds
        // no playlist.
        try (OutputStream out = context.openFileOutput("page.json", 0)) {
            out.write("<html><body>Not found</body></html>".getBytes());
        }
        // Same order as names, so index i pairs each manager with its prefix.
        List<Consumer<Intent>> managers = Arrays.asList(
                Robolectric.buildService(Audio218382_PlaylistManager.class).create().get()::onHandleIntent,
                Robolectric.buildService(Audioplayer_1585683190_330330da63_PlaylistManager.class).create().get()::onHandleIntent,
                Robolectric.buildService(Audioplayer_1585683454_f418daaf93_PlaylistManager.class).create().get()::onHandleIntent);
        String[] names = {"Audio218382", "Audioplayer_1585683190_330330da63", "Audioplayer_1585683454_f418daaf93"};
        for (int i = 0; i < 3; i++) {
            listen(names[i]);
            // Each pass registers one more listener, but earlier ones filter other prefixes, so
            // only this manager's output is logged; a non-playlist file ends as
            // PLAYLIST_NOT_LOADED with ERROR_LOADING.
            run(managers.get(i), intent(names[i], "LOAD", "page.json"), "LOADING", "ERROR_LOADING", "PLAYLIST_NOT_LOADED:ERROR_LOADING");
        }
        // The screen is no longer held back by a LOADING status.
        assertEquals(3, Host.launch().get().recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void cancelStopsLaterLoadAndExpand() {
        String name = "Audioplayer_1585683190_330330da63";
        Audioplayer_1585683190_330330da63_PlaylistManager m =
                Robolectric.buildService(Audioplayer_1585683190_330330da63_PlaylistManager.class).create().get();
        listen(name);
        Audioplayer_1585683190_330330da63_PlaylistManager.setCurrentPlaylist(source());
        // CANCEL goes through onStartCommand rather than onHandleIntent, and the test expects it
        // to mark the later LOAD and EXPAND as cancelled.
        m.onStartCommand(new Intent(prefix(name) + ".action.CANCEL"), 0, 1);
        // The lookup still reports NOT_FOUND before CANCELLED_LOADING, and cancellation is
        // broadcast as an ERROR.
        run(m::onHandleIntent, intent(name, "LOAD", "none.json"), "LOADING", "NOT_FOUND", "CANCELLED_LOADING", "ERROR:CANCELLED_LOADING");
        log.clear();
        // Not sent through run, because only two facts about the EXPAND are checked, not its full
        // sequence.
        m.onHandleIntent(expand(name, "list.json"));
        shadowOf(Looper.getMainLooper()).idle();
        // The log is the failure message, so a failing run shows what was logged.
        assertTrue(log.toString(), log.contains("ERROR:CANCELLED_EXPANDING") && !log.contains("PLAYLIST_EXPANDED"));
    }
}
