/*
 * Drives the real screen and AudioService together: setUp launches through Host, and idle() does
 * the system's part by flushing the main looper and feeding every intent started for AudioService
 * back into its onStartCommand. Clicks, menu items and row taps each end with idle(), so
 * assertions see the settled state; timed effects such as a track's end, a preparation delay and
 * blinking are reached by advancing the looper clock with idleFor. Rows 0, 1 and 2 are Elephant
 * Trumpet, Elephant Rumble and Elephant Call.
 */
package com.bellaro.elephantsoundsringtones;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen's controls against a real AudioService: the screen binds it and its started intents
 * are handed to it; MediaPlayer "plays" every source for 3 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Application app;
    private AudioService service;
    private ActivityController<Audio218382> controller;
    private Audio218382 activity;

    @Before
    public void setUp() {
        // Duration 3000 ms and no preparation delay for any source, so a started track reaches
        // playing in one idle and ends after 3 s of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        app = RuntimeEnvironment.getApplication();
        controller = Host.launch();
        service = Host.audio;
        activity = controller.get();
        // Delivers the intents the screen started while launching.
        idle();
    }

    /** Runs the main looper and delivers the intents started for AudioService. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // The loop keeps taking from the queue, so intents started while one is handled are
        // delivered too; intents for other services are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private void tapRow(int position) {
        // The row must be laid out; a row with no view holder makes this throw.
        activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Checks the service's state and title together with the screen's title and the play and pause
     * swap.
     */
    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(title, service.getTrackTitle());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
    }

    @Test
    public void tappingARowPlaysThatSound() {
        tapRow(1);
        assertPlaying("Elephant Rumble");
        // 3000 ms formats as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, service.getDuration());
    }

    @Test
    public void pauseAndPlayResume() {
        tapRow(0);
        // Moves the looper clock 1 s into the track so a resume can be told from a restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        click(R.id.play);
        assertPlaying("Elephant Trumpet");
        // Resumed where it paused, not restarted.
        assertTrue(service.getCurrentPosition() >= 1000);
    }

    @Test
    public void pauseWhilePreparingStaysPaused() {
        // A 200 ms preparation delay keeps the player preparing after the tap's idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 200));
        tapRow(0);
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        click(R.id.pause);
        // Well past the 200 ms delay, so preparation has completed, yet the state stays paused at
        // position 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(0, service.getCurrentPosition());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertPlaying("Elephant Trumpet");
    }

    @Test
    public void timeBlinksWhilePaused() {
        tapRow(0);
        click(R.id.pause);
        // While paused, the current time hides for 500 ms and shows for 500 ms in turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(R.id.play);
        // One second of playing must leave it visible, so the blink has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void nextAndPrevious() {
        tapRow(0);
        click(R.id.next);
        assertPlaying("Elephant Rumble");
        click(R.id.prev);
        // Starting from Elephant Rumble, the second press steps back past Elephant Trumpet to
        // Elephant Call.
        click(R.id.prev);
        assertPlaying("Elephant Call");
    }

    @Test
    public void menuStopStops() {
        tapRow(0);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        // Calls the listener as a drag would, with fromUser true; 2000 ms then formats as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsSurviveRecreate() {
        tapRow(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current sound", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // Recreate destroys and rebuilds the activity while the service keeps its modes.
        controller.recreate();
        activity = controller.get();
        idle();
        // The next press moves on from the kept modes.
        click(R.id.indicator_shuffle);
        // Shuffle toggles, and repeat moves from ONE_TRACK to ALL_TRACKS.
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all sounds", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void shuffleAndRepeatMenus() {
        // The menu items set the modes directly, with no track playing.
        menu(R.id.shuffle_mode_on);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals("Repeating all sounds", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void menuShareSendsListeningTo() {
        // Row 2 is Elephant Call, whose title the share text uses.
        tapRow(2);
        menu(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Elephant Call", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackEndAdvancesByRepeatMode() {
        tapRow(2);
        // 3000 ms is the whole track, so its end fires; idle then delivers what that end started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        idle();
        // Repeat off: the last track's end stops.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the end of the last row wraps to the first, Elephant Trumpet.
        tapRow(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        idle();
        assertPlaying("Elephant Trumpet");

        // ONE_TRACK replays the same track at its end.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        idle();
        assertPlaying("Elephant Trumpet");
    }

    @Test
    public void playForAnUnheldListLoadsItThenPlays() {
        // A PendingIntent to Audio218382_PlaylistManager with action load, which the service
        // starts because the requested playlist id, other, is not the one it holds.
        Intent load = new Intent("load", null, app, Audio218382_PlaylistManager.class);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.bellaro.elephantsoundsringtones.extra.TRACK_INDEX", 1)
                .putExtra("com.bellaro.elephantsoundsringtones.extra.PLAYLIST_ID", "other")
                .putExtra("com.bellaro.elephantsoundsringtones.extra.TITLE", "Elephant Rumble")
                .putExtra("com.bellaro.elephantsoundsringtones.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 2);
        // The service fires the load intent instead of playing, so the play waits for the list.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());

        Playlist other = new Playlist.PlaylistBuilder("other", "Other").addTracks(app,
                R.array.Audio218382_track_files, R.array.Audio218382_track_titles,
                R.array.Audio218382_track_descriptions, R.array.Audio218382_track_types).build();
        // The static callback hands the loaded list to the service, which then plays index 1.
        AudioService.onPlaylistLoaded(other);
        idle();
        assertSame(other, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Elephant Rumble", service.getTrackTitle());
    }
}
