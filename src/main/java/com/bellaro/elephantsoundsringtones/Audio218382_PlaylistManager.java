/*
 * Runs playlist load, expand and save jobs one intent at a time on IntentService's worker thread
 * and reports each outcome through local broadcasts. Each job step goes through setStatus, which
 * keeps the status in a volatile field and commits it to shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from other components. A loaded or
 * expanded playlist is kept in a static field; an expand or save request works on whatever the
 * previous load or expand left there. Cancellation is handled in onStartCommand, which runs on the
 * main thread as intents arrive, by setting a volatile flag and marking the active loader or
 * builder cancelled.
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

public class Audio218382_PlaylistManager extends
        IntentService {
    /**
     * Name of the shared preferences file that holds the persisted status under the key STATUS.
     */
    public static final String PREFS_KEY =
        "com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager";

    private static final String ACTION_LOAD_PLAYLIST = "com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.action.CANCEL";

    private static final String EXTRA_MAX_AGE_MILLIS = "com.bellaro.elephantsoundsringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.bellaro.elephantsoundsringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.bellaro.elephantsoundsringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bellaro.elephantsoundsringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCS_RES_ID = "com.bellaro.elephantsoundsringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_RES_ID= "com.bellaro.elephantsoundsringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bellaro.elephantsoundsringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.bellaro.elephantsoundsringtones.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.bellaro.elephantsoundsringtones.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Actions of the local broadcasts sent back to receivers; ERROR_ACTION carries the failing
     * status in EXTRA_STATUS plus a filename or playlist id when known.
     */
    public static final String PLAYLIST_LOADED_ACTION = "com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_SAVED_ACTION = "com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_ACTION = "com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = "com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR_ACTION = "com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.broadcast.ERROR";

    /**
     * The loader and builder are written on the worker thread but read from onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status =
        PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so the playlist outlives a single service instance for as long as the process lives;
     * expand and save read it as their input.
     */
    private static Playlist currentPlaylist;

    public Audio218382_PlaylistManager() {
        super("Audio218382_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra the load
     * handler would default to one day.
     */
    static Intent createLoadIntent(
        Context context, String filename) {
        Intent intent =
            new Intent(ACTION_LOAD_PLAYLIST, null,
                context,
                Audio218382_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,
            filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS,
            0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled or fails, when the file is older than maxAge or
     * timestamped in the future, when it is missing, or on an I/O error. Every outcome except a
     * cancelled or failed read sets a matching status; those two leave the status as it was.
     * Example: maxAge one day and a file written 25 hours ago give an age above maxAge, so STALE
     * and null.
     */
    private Playlist loadPlaylist(
        String filename, long maxAge) {
        playlistLoader =
            new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistLoader != null) {
            PlaylistStatus failure;
            try {
                // The time is taken before reading so that a slow read does not add to the file's
                // computed age.
                final long now =
                    System.currentTimeMillis();
                playlistLoader.read(this,
                        filename);
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()) {
                    long age =
                        now - playlistLoader.timestamp;
                    // A negative age means a timestamp later than now, which is also treated as
                    // stale.
                    if (maxAge > 0 &&
                            (age < 0 || age > maxAge)) {
                        setStatus(
                            PlaylistStatus.STALE);
                        return playlist;
                    }
                    // We found a playlist.
                    playlist =
                        playlistLoader.toPlaylist(this);
                    setStatus(
                        PlaylistStatus.FRESH);
                    // AudioService is notified here, before the caller stores the playlist and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(failure);
        }

        return playlist;
    }

    /**
     * Yields UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus readStatus(
        final ContextWrapper wrapper) {
        PlaylistStatus status =
            PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
            PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status =
                    PlaylistStatus.valueOf(prefs
                        .getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefsKeyPrefix() {
        return PREFS_KEY + ".";
    }

    static void setCurrentPlaylist(
        Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success the status goes SAVING then SAVED and PLAYLIST_SAVED is broadcast with the
     * filename. A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING
     * and an error broadcast carrying the filename.
     */
    private void savePlaylist(
        Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader =
                new Playlist.PlaylistFile(
                    playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this,
                    filename);
                setStatus(
                    PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory copy, which broadcasts report, in step with the persisted copy read by
     * readStatus.
     */
    private void setStatus(
        PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(
        String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // localBroadcastManager is assigned in onCreate, so every broadcast helper relies on
        // onCreate having run first.
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key,
            PlaylistStatus value) {
        SharedPreferences prefs =
            this.getSharedPreferences(PREFS_KEY,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is on disk
                // before the next step of the job runs.
                editor.commit();
            }
        }
    }

    private void broadcastError(
        String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers set the failure status before calling this.
        intent.putExtra(EXTRA_STATUS,
            status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME,
                filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(
        final ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isLoading(
        final ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading as well as its own state.
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSaving(
        final ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING also counts as saving, because an expand job can end by calling savePlaylist.
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active read or write is marked cancelled unless a save is in progress, which is left
        // to finish; the builder is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isReading() ||
                        playlistLoader.isWriting()) {
                    playlistLoader.state =
                        Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() ||
                    playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(
        Intent intent) {
        if (intent != null) {
            final String action =
                intent.getAction();
            boolean sendError = false;

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                String filename = null;

                // LOADING is persisted before the filename is even checked, so isLoading reports
                // true as soon as the job starts.
                setStatus(PlaylistStatus.LOADING);
                filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent always puts 0, which
                // disables the check.
                long maxAge =
                    intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
                if (filename == null ||
                        "".equals(filename)) {
                    sendError = true;
                } else {
                    Playlist playlist =
                        loadPlaylist(filename,
                            maxAge);
                    // Cancellation is checked first, so a cancelled job reports CANCELLED_LOADING
                    // even when a playlist came back.
                    if (cancelRequested ||
                            (playlistLoader != null &&
                                    playlistLoader.isCancelled()) ||
                            (playlistBuilder != null &&
                                    playlistBuilder.isCancelled())) {
                        setStatus(
                            PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent =
                                new Intent();
                            loadedIntent
                                .setAction(PLAYLIST_LOADED_ACTION);
                            loadedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep the playlist in
                            // the static field.
                            currentPlaylist =
                                playlist;
                            loadedIntent.putExtra(
                                EXTRA_FILENAME,
                                filename);
                            loadedIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id);
                            localBroadcastManager
                                .sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached with no cancel and no playlist; EXTRA_STATUS then holds STALE,
                        // NOT_FOUND or ERROR_LOADING from loadPlaylist, or LOADING after a read
                        // that was cancelled or failed.
                        Intent notLoadedIntent =
                            new Intent();
                        notLoadedIntent
                            .setAction(PLAYLIST_NOT_LOADED_ACTION);
                        notLoadedIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(
                            EXTRA_STATUS,
                            status.name());
                        notLoadedIntent.putExtra(
                            EXTRA_FILENAME,
                            filename);
                        localBroadcastManager
                            .sendBroadcast(notLoadedIntent);
                    }
                }

                // Only a null or empty filename sets sendError.
                if (sendError) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                String filename = null;
                Playlist expanded = null;
                boolean saveAfterExpanding = false;

                // Expansion rebuilds the current playlist with tracks taken from string-array
                // resources named by the intent extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist =
                    currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId =
                        sourcePlaylist.id;
                    // A missing extra yields id 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId =
                        intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                        intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descsResId =
                        intent.getIntExtra(
                            EXTRA_DESCS_RES_ID, 0);
                    int typesResId =
                        intent.getIntExtra(
                            EXTRA_TYPES_RES_ID, 0);
                    filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag counts only with a non-empty filename; a null filename still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding =
                        (!""
                            .equals(filename)) &&
                            intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    // A cancel seen before building returns at once with CANCELLED_EXPANDING and
                    // the source playlist's id.
                    if (cancelRequested) {
                        setStatus(
                            PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                            sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res =
                            this
                                .getResources();
                        if (res != null) {
                            playlistBuilder =
                                new Playlist.PlaylistBuilder(
                                    sourcePlaylist.id,
                                    sourcePlaylist.name);
                            if (playlistBuilder != null) {
                                String[] files =
                                    res.getStringArray(filesResId);
                                String[] titles =
                                    res.getStringArray(titlesResId);
                                String[] descs =
                                    res.getStringArray(descsResId);
                                String[] types =
                                    res.getStringArray(typesResId);
                                // Metadata is copied from the source playlist; only the tracks
                                // come from the resource arrays.
                                playlistBuilder.description =
                                        sourcePlaylist.description;
                                playlistBuilder.imageUrl =
                                        sourcePlaylist.imageUrl;
                                playlistBuilder.category =
                                        sourcePlaylist.category;
                                playlistBuilder.language =
                                        sourcePlaylist.language;
                                expanded =
                                    playlistBuilder
                                        .addTracks(files, titles, descs,
                                            types)
                                        .build();
                            }
                        }
                    }

                    // A cancelled builder wins over any playlist it produced.
                    if (playlistBuilder != null &&
                            playlistBuilder.isCancelled()) {
                        setStatus(
                            PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                            playlistId);
                    } else if (expanded != null) {
                        // The expanded playlist replaces currentPlaylist before PLAYLIST_EXPANDED
                        // is sent, so a receiver calling getCurrentPlaylist gets the new one.
                        setStatus(
                            PlaylistStatus.EXPANDED);
                        AudioService
                            .onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent expandedIntent =
                                new Intent();
                            expandedIntent
                                .setAction(
                                    PLAYLIST_EXPANDED_ACTION);
                            expandedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep the playlist
                            // in the static field.
                            currentPlaylist =
                                expanded;
                            expandedIntent
                                .putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expanded.id);
                            localBroadcastManager
                                .sendBroadcast(expandedIntent);
                        }

                        // Saving runs within the same worker call, so SAVING and then SAVED or
                        // ERROR_SAVING follow EXPANDED in the persisted status.
                        if (saveAfterExpanding) {
                            savePlaylist(
                                expanded,
                                filename);
                        }
                    } else {
                        setStatus(
                            PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                            playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(
                        PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and reports
                // its own success or failure.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist,
                    filename);

            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Runs on the main thread for each intent before IntentService queues it, so a cancel reaches
     * the job that is running instead of waiting behind it. The cancel intent is still passed to
     * super and later reaches onHandleIntent, where its branch does nothing. stopSelf then asks
     * the system to stop the service, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent,
            int flags, int startId) {
        if (intent != null) {
            final String action =
                intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state =
                        Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags,
            startId);
    }
}
