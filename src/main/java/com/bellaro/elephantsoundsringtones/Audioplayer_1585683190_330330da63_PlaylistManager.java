/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through local broadcasts. onHandleIntent runs one queued intent at a time: LOAD reads a file
 * through Playlist.PlaylistFile and checks its age, EXPAND rebuilds the current playlist with
 * tracks taken from string-array resources through Playlist.PlaylistBuilder, and SAVE writes the
 * current playlist. The static currentPlaylist is shared by these actions and by callers, and
 * every status change is also written to SharedPreferences so readStatus works from any component.
 * CANCEL is acted on in onStartCommand on the main thread, so it can flag a task the worker is
 * still running.
 */
package com.bellaro.elephantsoundsringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585683190_330330da63_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.bellaro.elephantsoundsringtones.Audioplayer_1585683190_330330da63" + ".PlaylistManager.";

	public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String PREFS_NAME = "com.bellaro.elephantsoundsringtones.Audioplayer_1585683190_330330da63.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * 1000*60*60*24 = 86,400,000, which fits in an int, so the multiplication does not overflow
	 * before widening to long.
	 */
	public static final long PLAYLIST_DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24 * 1; // 1 day

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_PREFIX = "com.bellaro.elephantsoundsringtones.PlaylistManager.extra.";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Only createLoadIntent sets this; LOAD intents built without it fall back to
	 * PLAYLIST_DEFAULT_MAX_AGE_MILLISECS in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Read by EXPAND: when true and the filename extra is not empty, the expanded playlist is
	 * saved right after it is built.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by CANCEL and never reset, so later LOAD and EXPAND intents handled
	 * by this same service instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance; LOAD and EXPAND set it only on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can reach the task the
	 * worker is running.
	 */
	private volatile Playlist.PlaylistFile fileTask;

	private volatile Playlist.PlaylistBuilder expandTask;

	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1585683190_330330da63_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a saved playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1585683190_330330da63_PlaylistManager() {
		super("Audioplayer_1585683190_330330da63_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than the status field, so it can be asked without a
	 * running service instance.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the file task is left running, so a write in progress is not
		// flagged as cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Tell a file task that is still reading or writing to stop
			if ((fileTask != null) && (fileTask.isReading() || fileTask.isWriting())) {
				fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}

		if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// If there is a file task running, tell it to stop
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				// If there is an expand task running, tell it to stop
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still queued here, but onHandleIntent has no branch for it, so it
		// does nothing once it reaches the worker.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								Audioplayer_1585683190_330330da63_PlaylistManager.PLAYLIST_DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading and ends as ERROR_LOADING with an error
				// broadcast.
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just before a cancel is still dropped.
					if (cancelled
							|| (fileTask != null && fileTask.isCancelled())
							|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only when a load succeeds; failures leave
							// the previous playlist in place.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the file task failed.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				boolean saveNeeded = false;
				// Snapshot of the shared playlist, so the expansion works from one consistent
				// value even if another caller replaces currentPlaylist meanwhile.
				final Playlist oldPlaylist = currentPlaylist;
				String oldPlaylistId = null;

				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;

					// Callers must supply all four ids: a missing extra gives 0, which is not a
					// valid resource id, so getStringArray throws Resources.NotFoundException.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename still sets saveNeeded;
					// savePlaylist then rejects it and broadcasts ERROR_SAVING.
					saveNeeded =
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
									&& ("".equals(filename) == false);

					// A cancel that arrived before this point skips building entirely and returns
					// right after the error broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the old id, name and metadata, so the EXPANDED
							// broadcast carries the same playlist id.
							expandTask = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (expandTask != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandTask.description = oldPlaylist.description;
								expandTask.imageUrl = oldPlaylist.imageUrl;
								expandTask.category = oldPlaylist.category;
								expandTask.language = oldPlaylist.language;
								playlist = expandTask
										.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The builder may be cancelled from onStartCommand or onDestroy while
					// addTracks or build runs, so this is checked before the result is used.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist before currentPlaylist is replaced
						// and before receivers hear of the expansion.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving moves status on to SAVING and then to SAVED or ERROR_SAVING, so
						// EXPANDED is not the final persisted status in that case.
						if (saveNeeded) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so neither a filename
					// nor a playlist id goes into the error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds right now; a null playlist or an empty
				// filename ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Returns null on cancel, stale file or error, and leaves the reason in status. A cancel or
	 * failure leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stays null on every path except the fresh branch, which is how onHandleIntent tells
		// success from failure.
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistFile();
		if (fileTask != null) {
			try {
				// Taken before read, so the time spent reading does not count toward the age.
				final long now = System.currentTimeMillis();
				fileTask.read(this, filename);
				// Make sure it wasn't cancelled while loading ..
				if (fileTask.isCancelled() ||
						fileTask.hasFailed()) {
					// Async task cancelled
				} else {

					// See if the age of the playlist is within the valid range
					final long age = now - fileTask.timestamp;
					// A max age of 0 or less turns the age check off. Example: now 100,000,
					// timestamp 40,000 gives age 60,000, which is under 86,400,000, so the file is
					// fresh; a timestamp later than now gives a negative age and counts as stale.
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						setStatus(
								PlaylistStatus.STALE);
					} else {
						// Load it
						playlist = fileTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED
						// and sets currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(
			Playlist playlist, String filename) {
		// Starts as true and is cleared only after a successful write, so each early exit and each
		// IOException falls through to the error broadcast.
		boolean error = true;
		if (playlist != null) {
			if (filename != null && "".equals(filename) == false) {
				setStatus(PlaylistStatus.SAVING);
				fileTask = new Playlist.PlaylistFile(playlist);
				if (fileTask != null) {
					try {
						// fileTask is replaced here, so a CANCEL now flags the write task instead
						// of an earlier load task.
						fileTask.write(this, filename);

						setStatus(PlaylistStatus.SAVED);
						error = false;
						broadcastSaved(filename);

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (error) {
			// Send relevant error message to listener
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field used by broadcasts and onDestroy and also persists the value for
	 * readStatus; callers set status before broadcasting so the broadcast carries the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(Audioplayer_1585683190_330330da63_PlaylistManager.STATUS_KEY, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable here because this runs on the
				// worker thread, and it makes the status visible to readStatus before any
				// broadcast is sent.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the current status field, so the caller must call setStatus first;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
