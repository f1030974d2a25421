/*
 * Plays one playlist track at a time through a fresh MediaPlayer. The state moves Preparing, then
 * Playing or Paused, then Stopped; each change goes through setState, which mirrors it into the
 * playlist and broadcasts it. A PLAY for a playlist this service does not hold records what it
 * asked for, fires the request's load intent, and plays once onPlaylistLoaded brings that list. A
 * finished track asks Playlist.next for the following one, while errors and stops release the
 * player and stop the service.
 */
package com.bellaro.elephantsoundsringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screen binds it (LocalBinder) and starts it
 * with the audio actions; every change goes out as a local broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefix of every action, broadcast and extra name, so senders and receivers must build the
     * same strings.
     */
    private static final String P = "com.bellaro.elephantsoundsringtones.";
    /** The running service, which the playlist managers' hooks hand their lists to. */
    private static AudioService running;

    /** Where the next prepared track starts, in milliseconds. */
    public int startPosition;
    /** Set while a PLAY waits for its playlist to be loaded; setAutoPlay(false) drops it. */
    private boolean autoPlay;
    /**
     * The playlist id and track index a waiting PLAY asked for; they are only read while autoPlay
     * is set.
     */
    private String pendingId;
    private int pendingIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True from onPrepared until the next release; every player call that needs a prepared player
     * checks it.
     */
    private boolean prepared;
    private boolean streaming;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(P + "extra.TRACK_INDEX", 0);
            String id = intent.getStringExtra(P + "extra.PLAYLIST_ID");
            // A PLAY carrying another playlist's id, or arriving while no playlist is held, takes
            // this path; a PLAY without an id uses the held list.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                // No screen holds this list: have its manager load it, then play from the hook.
                pendingId = id;
                pendingIndex = index;
                autoPlay = true;
                broadcastText(intent.getStringExtra(P + "extra.TITLE"));
                PendingIntent load = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException ignore) {
                    }
                }
            } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrent(index)) {
                // Paused while still preparing: onPrepared starts it.
                if (prepared) {
                    player.start();
                }
                // A player still preparing gets Preparing back, and onPrepared then starts it
                // because the state is no longer Paused.
                setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
            } else {
                playTrack(index);
            }
        } else if (getPauseAction().equals(action)) {
            // An unprepared player is not paused directly; the Paused state alone keeps onPrepared
            // from starting it.
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                if (prepared) {
                    player.pause();
                }
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && getPreviousAction().equals(action)) {
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        } else if (playlist != null && getNextAction().equals(action)) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex());
        }
        // The system does not restart this service by itself after killing it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return P + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return P + "audio.action.NEXT";
    }

    /** A playlist manager loaded a list; the running service plays it if a PLAY waits for it. */
    public static void onPlaylistLoaded(final Playlist p) {
        // Copied to a local so the posted runnable keeps this instance even if running changes
        // before it runs.
        final AudioService service = running;
        if (service != null && p != null) {
            // Managers call from their worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The loaded list is used only when a PLAY still waits, the ids match and the
                    // asked index exists; otherwise it is ignored.
                    if (service.autoPlay && p.id.equals(service.pendingId) && p.isValidIndex(service.pendingIndex)) {
                        service.autoPlay = false;
                        service.playlist = p;
                        service.playTrack(service.pendingIndex);
                    }
                }
            });
        }
    }

    public static void onPlaylistExpanded(Playlist p) {
        // An expanded list is handled exactly like a newly loaded one.
        onPlaylistLoaded(p);
    }

    private void playTrack(int index) {
        // The previous player is freed first, even when the index turns out invalid and nothing
        // new plays.
        release();
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        // The playlist's current index is set before reading the item, so previous and next work
        // from this track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        String uri = currentItem.uri;
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "tracks" and uri "a.ogg" open "tracks/a.ogg"; with a null or
                // empty folder the uri is opened as is.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                // A downloaded copy is played instead of the uri.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                String path = cache != null && cache.isCached(uri) ? cache.getPath(uri) : uri;
                // True only for an http or https uri with no cached copy; a FILE uri or a cached
                // path gives false.
                streaming = currentItem.isOnline() && path.equals(uri);
                player.setDataSource(path);
            }
            // Preparation finishes in onPrepared, or in onError when it fails.
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened ends like a playback error: stopped, with an ERROR
            // broadcast; the return skips the track-changed broadcasts.
            onError(player, 0, 0);
            return;
        }
        // Listeners receive TRACK_CHANGED first, then the Preparing state, then the new title.
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        broadcastText(currentItem.title);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // startPosition applies to one track only, so later tracks start at 0.
        startPosition = 0;
        // A pause during preparation keeps it paused.
        if (state != PlaybackState.Paused) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** At a track's end the playlist picks the next one by its repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // next returns false when the playlist's modes allow no following track, and playback
        // stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_END)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Releases the player and sets Stopped before the ERROR broadcast goes out.
        stop();
        Intent intent = new Intent(P + "broadcast.ERROR");
        intent.putExtra(P + "extra.ERROR_MESSAGE", "Unable to play " + currentItem.title);
        broadcast(intent);
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // While a screen stays bound, stopSelf does not end the service; it only drops the started
        // state.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player, so position, duration and seek calls give -1 or do
        // nothing afterwards.
        prepared = false;
    }

    private void setState(PlaybackState s) {
        state = s;
        if (playlist != null) {
            // The playlist carries the state too, so anyone holding the list sees it without a
            // binding.
            playlist.playerState = s;
        }
        Intent intent = new Intent(P + "broadcast.STATE_CHANGED");
        intent.putExtra(P + "extra.STATE", s.name());
        broadcast(intent);
    }

    private void broadcastText(String text) {
        Intent intent = new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(P + "extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track plays from the network rather than an asset, file or cached copy. */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /** Milliseconds, or -1 before the track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Seeks before preparation are dropped; a starting point for the next prepared track goes
        // through startPosition instead.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(P + "broadcast.POSITION_CHANGED");
            intent.putExtra(P + "extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only swaps the list; the current player and track stay as they are until the next play.
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, repeat reads as OFF and shuffle as SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode is stored on the playlist, so it stays with that list; without a list the call
        // does nothing.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
