/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast named from getActionPrefix(). Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static getStatus checks
 * can read progress from other components without binding to the service. A successful load or
 * expand becomes the static current playlist, which expand and save then take as their input; with
 * none set, they end in an error status. Cancel requests are caught in onStartCommand on the main
 * thread and reach the worker through volatile fields.
 */
package com.bellaro.elephantsoundsringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585683454_f418daaf93_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.bellaro.elephantsoundsringtones.Audioplayer_1585683454_f418daaf93.PlaylistManager.";
    }

    /**
     * Static so the result outlives this service instance, which an IntentService stops once its
     * queue is empty; set only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1585683454_f418daaf93_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist pl) {
        Audioplayer_1585683454_f418daaf93_PlaylistManager.currentPlaylist = pl;
    }

    /**
     * The file reader or writer of the current request; volatile because onStartCommand and
     * onDestroy mark it cancelled from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistFile
            loader;

    /**
     * Set by a cancel request and never cleared, so later load and expand requests on this
     * instance end as cancelled; a new instance starts with false.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistBuilder
            expander;

    /**
     * In-memory copy of the last status set; error broadcasts send its name, so setStatus must run
     * before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Reads the same preferences file that saveStatus writes, so it works from any component with
     * a context, and gives UNKNOWN when nothing is stored yet. saveStatus stores the enum name, so
     * valueOf maps it back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                "com.bellaro.elephantsoundsringtones.Audioplayer_1585683454_f418daaf93.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1585683454_f418daaf93_PlaylistManager() {
        super("Audioplayer_1585683454_f418daaf93_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is; an intent built without
     * this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Audioplayer_1585683454_f418daaf93_PlaylistManager.class);
        intent.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent reaches onHandleIntent, because every broadcast method
        // uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left untouched; otherwise a loader still reading or writing
        // is marked cancelled, and a running or pending expander is cancelled, when the service is
        // destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Writes the playlist through a new PlaylistFile and reports SAVED with a PLAYLIST_SAVED
     * broadcast, or ERROR_SAVING with an error broadcast. A null playlist, or a null or empty
     * filename, fails before anything is written, and the filename in that broadcast may then be
     * null.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set before the write so onDestroy and isSavingOrExpanding see the save in progress.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) { return; }
        try {
            loader.write(Audioplayer_1585683454_f418daaf93_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first and then the stored copy, so both hold the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(
                "com.bellaro.elephantsoundsringtones.Audioplayer_1585683454_f418daaf93.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings == null)
            return;

        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;

        editor.putString(key, status.name());
        // commit() writes synchronously, so getStatus elsewhere sees the new value as soon as this
        // returns.
        editor.commit();
    }

    /**
     * Returns a playlist only when the read was neither cancelled nor failed and the file is young
     * enough; on that path it also sets FRESH and tells AudioService. Otherwise it returns null
     * after setting STALE, NOT_FOUND or ERROR_LOADING, or, after a cancel or failure, leaving the
     * status the caller set.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();

        if (loader != null) {

            try {
                // Taken before read() so the age is measured from the start of the load.
                long now = System.currentTimeMillis();
                loader.read(Audioplayer_1585683454_f418daaf93_PlaylistManager.this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    /* Loading was cancelled.
                     */
                }
                else {
                    long timeDelta = now - loader.timestamp;

                    // A max age of zero or less accepts any age; otherwise the age must lie
                    // between 0 and the max. With the one-day default, a file stamped two hours
                    // ago (7,200,000 of 86,400,000 ms) is FRESH, while a timestamp later than now
                    // gives a negative delta and is STALE.
                    if (maxAgeMilliSecs <= 0 || (timeDelta >= 0 && timeDelta <= maxAgeMilliSecs)) {
                        playlist = loader.toPlaylist(Audioplayer_1585683454_f418daaf93_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The status extra carries the cause; filename and playlist id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null)
            intent.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            intent.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Runs on the worker thread, one intent at a time, so a request waits until the one before it
     * has finished; only a cancel reaches a running request, through onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.FILENAME");
                // The one-day default applies only to intents sent without this extra.
                final long maxAgeMillis = intent.getLongExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 1 * DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading, so a cancel that arrived during the read wins even over a
                // loaded playlist: AudioService has already been told of it, but it does not
                // become current. An expander left from an earlier expand on this instance also
                // counts.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the broadcast goes out, so receivers can read it
                        // through getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else { /* playlist == null */
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING when the read failed without an exception.
                    broadcast.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.FILENAME", filename);

                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                Playlist playlist = null, originalPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist; with none, it ends in ERROR_EXPANDING.
                originalPlaylist = Audioplayer_1585683454_f418daaf93_PlaylistManager.getCurrentPlaylist();
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String originalId = originalPlaylist.id;
                // Each id defaults to 0 and must name a string-array resource, since
                // getStringArray throws Resources.NotFoundException otherwise.
                final int filesResId = intent.getIntExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descsResId = intent.getIntExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off; a null one does not, and savePlaylist then
                // reports ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                // A cancel that arrived before the build skips it entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                else if (originalPlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The builder starts from the original id and name. The metadata is
                        // copied below.
                        expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                        if (expander != null) {
                            String[] tracks = resources.getStringArray(filesResId),
                                    titles = resources.getStringArray(titlesResId),
                                    descriptions = resources.getStringArray(descsResId),
                                    trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = originalPlaylist.author;
                            expander.location = originalPlaylist.location;
                            expander.description = originalPlaylist.description;
                            expander.source = originalPlaylist.source;
                            playlist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during the build discards whatever it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before broadcast receivers and before any save.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcaster.sendBroadcast(broadcast);
                    }
                    // Saving runs in this same worker call, moving the status on from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = Audioplayer_1585683454_f418daaf93_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                /* Handled in onStartCommand(). */
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach the request
     * the worker is busy with; stopSelf then ends the service. The cancel intent is still handed
     * to super and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action.
        final String action = (intent != null ? intent.getAction() : "");
        if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
