/*
 * Runs an Android service that owns the current audio download cache map and mirrors it in a
 * static table keyed by filename. It drives downloads, saves and loads by starting helper services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) and listening for their
 * local broadcasts. Four inner receivers, registered in onCreate, take those results and update
 * item status, the pending-download set and the active-download counter, then send service-level
 * broadcasts to clients. enqueueDownload raises a foreground notification and counts the download;
 * when the counter falls back to zero, the notification is removed and the cache is saved if any
 * status changed since the last save. Download requests carry currentFilename, so late results go
 * either to the current map or, through AudioCacheUpdater, to the cache file they were requested
 * for.
 */
package com.bellaro.elephantsoundsringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients can start it with the ACTION_* intents handled in onStartCommand or bind through onBind
 * and call the public methods directly. Both paths work on the same cache field.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Static, so every instance of the service and the helper code that calls getCache see the
     * same filename-to-map table. It is created lazily by registerCache and is a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;
	/**
	 * Name of the cache file whose map is held in cache. It stays empty until selectCache runs,
	 * and it is copied into every download and cancel intent so returning broadcasts can be
	 * matched against it.
	 */
	private String currentFilename = "";
	/**
	 * Filename to load once the save in flight finishes. The saver receiver loads it on any
	 * outcome, and loadCache or a matching LOADED broadcast clears it.
	 */
	private String pendingFilename = "";
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Filename of the save in flight, or "" when none. startSaver ignores a second request for the
	 * same name, and the saver receiver only acts on broadcasts whose filename equals this.
	 */
	private String savingFilename;
	/**
	 * Filename of the load in flight, or "" when none. loadCache uses it to drop duplicate
	 * requests, and the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR broadcasts
	 * against it.
	 */
	private String loadingFilename;
	/**
	 * Millisecond timestamps. The map counts as unsaved while lastChangedTime is later: with a
	 * change at 2000 and a save at 1500, hasUnsavedChanges is true until the next SAVED broadcast
	 * stamps a newer save time.
	 */
	private long lastSavedTime;
	private long lastChangedTime;
	/**
	 * Keys of downloads this service is tracking. Every removal site sets the field back to null
	 * once the set is empty, so readers test for null rather than for isEmpty.
	 */
	private Set<String> pendingDownloads;
	
	/**
	 * When non-null, it receives each item status change after the service has broadcast it.
	 */
	private AudioCacheListener.StatusListener listener;

	/**
	 * Handles AudioCacheUpdater results for downloads that were recorded into a cache file other
	 * than the current one. SAVED fires the autoplay intent and re-broadcasts the download. All
	 * three outcomes release the download slot if the key is still tracked here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.bellaro.elephantsoundsringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (null != key && key.length() > 0) {
					final String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
					// The download's autoplay PendingIntent travels in the extras, so the
					// updater's broadcast can play the file once it is recorded. A cancelled
					// PendingIntent is ignored.
					boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent
								.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
						if (null != autoplayIntent) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignore) {}
						}
					}
					// A tracked key releases its slot: it leaves the set, and the counter drops by
					// one. At zero, the cache is saved if dirty and the foreground notification is
					// removed. An untracked key only gets the client broadcast.
					if (isDownloading(key)) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						// The <= 0 test together with the reset to 0 keeps the counter from going
						// negative when more completions arrive than downloads were counted.
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
    					broadcastDownloaded(key, path);
					}
				}
            } else if ("com.bellaro.elephantsoundsringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (null != key && key.length() > 0) {
					if (isDownloading(key)) {
						if (null != pendingDownloads) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

            } else if ("com.bellaro.elephantsoundsringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (null != key && key.length() > 0) {
					if (isDownloading(key)) {
						if (null != pendingDownloads) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
            }
		}
	}

	/**
	 * Handles AudioCacheSaver results. Matching the filename against savingFilename ignores
	 * broadcasts for saves this instance did not start or has already finished.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.bellaro.elephantsoundsringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (null != filename && filename.equals(savingFilename)) {
					// Recording the save time makes hasUnsavedChanges false until statusListener
					// stamps a later change.
					lastSavedTime = System.currentTimeMillis();
					broadcastSaved(filename);
					// Clearing savingFilename first lets loadCache, or a later save of the same
					// file, go ahead.
					savingFilename = "";
					if (null != pendingFilename && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
            } else if ("com.bellaro.elephantsoundsringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (null != filename && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (null != pendingFilename && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
            } else if ("com.bellaro.elephantsoundsringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (null != filename && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (null != pendingFilename && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
            }
		}
	}

	/**
	 * Handles AudioCacheLoader results, both for the normal load of the current file and for
	 * mergeAndDelete requests, which carry EXTRA_MERGE_AND_DELETE.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.bellaro.elephantsoundsringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (null == filename || filename.length() <= 0) {
				    return;
                }
                // Merge mode folds another cache file into the current one. It needs a map
                // registered under that filename in the static table and a filename different from
                // currentFilename. Otherwise nothing changes and no LOADED broadcast is sent.
                final boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                if (merge) {
                    // Merge the loaded cache into the current one, then delete its file.
                    boolean deleted = false;
                    if (null != filename && filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap map = getCache(filename);
                        if (null != map) {
                            if (null != map) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                // merge is called on the loaded map with the current map as
                                // argument. The loaded map then becomes the current cache and is
                                // registered under currentFilename, so the table's entry for the
                                // current file points at the merged result.
                                if (map != cache && null != cache) {
                                    map.merge(cache);
                                }
                                cache = map;
                                registerCache(currentFilename, cache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. FileDeleter is given a callback that does nothing, so the
                            // outcome of the delete is not reported.
                            final File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleter deleter = new FileDeleter(
                                        new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean deleted) {
                                            }
                                        }
                                );
                                deleter.execute(path);
                            }

                            // Flagging the file as not found makes later mergeAndDelete calls skip
                            // it. Removing it from the table stops getCache from returning the
                            // merged-away map.
                            markNotFound(AudioCacheService.this, filename);
                            if (null != filename && filename.length() > 0 && caches != null) {
                                caches.remove(filename);
                            }
                            deleted = true;
                        }
                    }
                    if (deleted) {
                        // Stamping a change makes the next saveIfChanged write the merged map to
                        // the current file.
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }

				// A normal load only matters for the current file. selectCache with load true
				// adopts the map registered under that name and merges the in-memory map into it
				// when they differ.
				if (filename.equals(currentFilename)) {
				    selectCache(filename, true);
				    if (filename.equals(pendingFilename)) {
				        pendingFilename = "";
                    }
					// Marking the map changed means the next saveIfChanged writes it, including
					// anything merged from the previous in-memory map.
					lastChangedTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFilename = "";
				}
            } else if ("com.bellaro.elephantsoundsringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (null != filename && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
            } else if ("com.bellaro.elephantsoundsringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                final boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // In merge mode, a missing file is remembered in preferences so mergeAndDelete
                // will not request it again.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (null != filename && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
            } else if ("com.bellaro.elephantsoundsringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                final boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // Merge-mode errors are dropped silently and leave no flag, so the merge may be
                // requested again.
                if (merge) {
                    return;
                }
                if (null != filename && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
            }
		}
	}

	/**
	 * Puts or removes a table entry: registerCache("a", map) stores it, and registerCache("a",
	 * null) removes "a". An empty or null filename is ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
	    if (null == filename || filename.length() <= 0) {
	        return;
        }
        if (null == caches) {
            caches = new ConcurrentHashMap<>();
        }
        if (null != caches) {
            if (null != cache) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }
    /**
     * Returns null for an empty or null filename, for an unknown name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (null != filename && filename.length() > 0) {
            if (null != caches) {
                return caches.get(filename);
            }
        }
        return null;
    }

    /**
     * Every call counts one download. Calling startForeground again with the same id replaces the
     * single notification rather than adding another. The receivers undo the count with their
     * decrements.
     */
    private void startForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}
    /**
     * Number of downloads counted by startForegroundNotification that have not yet reported a
     * result. It is never below zero after a decrement because of the clamp at each release site.
     */
    private int activeDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

    /**
     * Reads the boolean "notfound_" + filename from the private preferences file
     * "AudioCacheService". For "cache2" the key is "notfound_cache2". An empty or missing name, or
     * an absent key, yields false.
     */
    private static boolean isNotFound(Context context, String filename) {
		boolean result = false;
		if (null == filename || filename.length() <= 0) {
			return result;
		}
		final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
			Context.MODE_PRIVATE);
		if (null != preferences) {
			result = preferences.getBoolean("notfound_" + filename, false);
		}
		return result;
	}
	/**
	 * Sets the same preference key to true. apply() writes to disk asynchronously, but isNotFound
	 * sees the new value at once through the same preferences object.
	 */
	private static void markNotFound(Context context, String filename) {
		if (null == filename || filename.length() <= 0) {
			return;
		}
		final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
			Context.MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * The intent carries only the filename, so the map is published in the static table before the
	 * saver starts. savingFilename is set before the start so that the saver's broadcasts can be
	 * matched.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (null == filename || filename.length() <= 0 || null == cache) return;
		if (filename.equals(savingFilename)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCache(filename, cache);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * filename must be non-null, and an empty name is ignored. The same file does nothing. With no
	 * current file yet, the named map is adopted with the in-memory items merged in. Otherwise the
	 * current map is saved first and the new one is selected without merging. A null cache skips
	 * straight to selecting without merge.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() <= 0) {
			return;
		}
		if (null != cache) {
			if (filename.equals(currentFilename)) {
				return;
			}
			if (null == currentFilename || currentFilename.length() <= 0) {
				selectCache(filename, true);
				return;
			}
			saveCurrent();
		}
		selectCache(filename, false);
	}
	/**
	 * Registering before the save keeps the table entry for currentFilename pointing at the map
	 * being written.
	 */
	private void saveCurrent() {
		registerCache(currentFilename, cache);
		saveCache(currentFilename);
	}
	private void saveCache(String filename) {
		startSaver(filename, cache);
	}
	/**
	 * Used wherever the last download slot is released, and in onDestroy, so a dirty map is
	 * written without a caller asking.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, cache);
		}
	}
	private boolean hasUnsavedChanges() {
		return lastChangedTime > lastSavedTime;
	}
	/**
	 * Starts AudioCacheLoader with a plain startService, unlike the saver, which starts as a
	 * foreground service. A repeat request for the file already loading is dropped until the
	 * loader receiver clears loadingFilename.
	 */
	final void loadCache(String filename) {
		if (null == filename || filename.length() <= 0) return;
		if (filename.equals(loadingFilename)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		loadingFilename = filename;
		startService(intent);
		// Loading the pending file now makes the queued entry unnecessary.
		if (filename.equals(pendingFilename)) {
			pendingFilename = "";
		}
	}
	/**
	 * With no registered map, a fresh empty map is created, registered and loaded from disk, and
	 * the loader's LOADED broadcast later comes back here with load true. With a registered map,
	 * its listeners are re-pointed at this service, and when load is true the current map is
	 * merged into it before it is adopted.
	 */
	private void selectCache(String filename, boolean load) {
		AudioCacheMap result = getCache(filename);
		if (null == result) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cache.statusListener = statusListener;
			registerCache(filename, cache);
    		loadCache(filename);
		} else {
			result.deleteListener = deleteListener;
			result.statusListener = statusListener;
			if (load) {
				if (null != cache && result != cache) {
					result.merge(cache);
				}
			}
			cache = result;
		}
		currentFilename = filename;
    }
	
    /**
     * Converts each per-item delete result from the map into a client broadcast. A failure sends
     * an error message built from a string resource with the file path.
     */
    private AudioCacheMap.ItemDeleteListener deleteListener =
            new AudioCacheMap.ItemDeleteListener() {
                @Override
                public void onItemDeleted(String key, String file, boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(key, file);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
                    }
                }
            };
	/**
	 * deleteListener is declared above, so it already holds its listener when this initializer
	 * runs. statusListener, declared below, is still null here, which is why onCreate attaches it.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Every status change stamps lastChangedTime, which is what hasUnsavedChanges compares
     * against, then broadcasts the change and forwards it to listener.
     */
    private AudioCacheListener.StatusListener statusListener =
            new AudioCacheListener.StatusListener() {
				@Override
				public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
					lastChangedTime = System.currentTimeMillis();
					broadcastStatusChanged(key, status);
					if (null != listener) {
						listener.onStatusChanged(key, status);
					}
				}
			};
    /**
     * Each action string runs one branch. START_NOT_STICKY means the system does not restart the
     * service after killing it unless another start arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals(AudioCacheService.ACTION_START)) {
			// Starting the service is all this action does.
		} else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // An empty or missing filename falls back to the current file. When both are empty,
            // saveCache gets the empty name and startSaver does nothing.
            if ((null == filename || filename.length() == 0) && null != currentFilename && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless the map is dirty: a change at
            // 100 against a save at 200 skips it.
            boolean changed = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!changed || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((null == filename || filename.length() == 0) && null != currentFilename && currentFilename.length() > 0) {
                filename = currentFilename;
            }
    		loadCache(filename);

		} else if (action.equals(ACTION_SET_ITEM)) {
			// Not handled.
		} else if (action.equals(ACTION_DOWNLOAD)) {
        	String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        	boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			// Download requests go through the same path as the public enqueueDownload, with
			// autoplay data taken from the extras.
			enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        	deleteCached(fromUri);
		}
		return START_NOT_STICKY;
    }

    /**
     * Returns true when the URI is already tracked, when its file is already on disk, or once a
     * download has been started. It returns false for a missing cache, an empty URI, or no
     * network. isDownloading runs first because it tolerates a null URI.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay,
                                 PendingIntent autoplayIntent) {
        if (isDownloading(fromUri)) {
        	return true;
        }
		if (null == cache || null == fromUri || fromUri.length() <= 0) {
			return false;
		}
		// An item marked cached whose file still exists is reused. Its status resets to READY and
		// clients get ALREADY_IN_CACHE. An item marked cached whose file is gone falls through and
		// is downloaded again.
		if (!overwrite && cache.isCached(fromUri)) {
			final String toFile = cache.getPath(fromUri);
			File file = new File(toFile);
			if (file.exists()) {
				cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
				broadcastAlreadyInCache(fromUri, toFile);
				return true;
			}
		}
		if (!NetworkUtils.isAvailable()) {
			return false;
		}
		// The notification is raised and the counter incremented before the download starts. Each
		// DOWNLOADED, CANCELLED or ERROR broadcast for a tracked key later decrements it.
		startForegroundNotification(getNotificationBuilder()
			.setContentText("")
			.build());
		cache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
		File dir = new File(cache.getDirectory());
		dir.mkdirs();
		// A new file name is assigned in the map before the intent is built, so getPath below
		// returns the destination for this download.
		String toFile = cache.newFileName(fromUri);
		cache.setFileName(fromUri, toFile);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getPath(fromUri));
		intent.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
		// The current cache filename travels with the request. FileDownloaderReceiver compares it
		// with currentFilename to decide whether the result belongs to this map or to another
		// cache file.
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
		intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
		if (null != autoplayIntent) {
			intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		// The downloader always receives overwrite false. The caller's overwrite flag only decides
		// whether the existing-file check above is skipped.
		intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
		ArrayList<String> dodgies = new ArrayList<String>();
		dodgies.add("text/html");
		intent.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, dodgies);
		startService(intent);
		markDownloading(fromUri);
		return true;
    }
    /**
     * False when nothing is tracked, because the set is null, or when the URI is null.
     */
    final boolean isDownloading(String fromUri) {
    	boolean result = false;
    	if (null != pendingDownloads) {
    		if (null != fromUri) {
    			result = pendingDownloads.contains(fromUri);
			}
		}
    	return result;
    }
    /**
     * Creates the set on first use. Adding a key that is already tracked changes nothing.
     */
    private void markDownloading(String fromUri) {
    	if (null == pendingDownloads) {
    		pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
    }
    
	/**
	 * Same as enqueueDownload without overwrite, autoplay or an autoplay intent.
	 */
	public final boolean requestDownload(String fromUri) {
        return enqueueDownload(fromUri, false,
            false, null);
    }
	/**
	 * A cancel is only sent for items that are QUEUED or DOWNLOADING. The download slot is not
	 * released here but by the CANCELLED broadcast that FileDownloaderReceiver handles.
	 */
	public final void cancelDownload(String fromUri) {
		if (null == cache || null == fromUri || fromUri.length() <= 0) {
			return;
		}
		CacheItem.CacheItemStatus status = cache.getStatus(fromUri);
		if (status == CacheItem.CacheItemStatus.QUEUED ||
			status == CacheItem.CacheItemStatus.DOWNLOADING) {
			Intent intent = new Intent(AudioCacheService.ACTION_CANCEL, null,
				getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
			intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
			startService(intent);
		}
	}
	/**
	 * Returns false when there is no cache, the URI is empty, the network is unavailable, or the
	 * item is not marked cached. Otherwise it returns true as soon as the delete is started,
	 * before the asynchronous result. A missing file is reset immediately, and an empty path
	 * changes nothing.
	 */
	public final boolean deleteCached(String fromUri) {
		if (null == cache || null == fromUri || fromUri.length() <= 0 ||
			!NetworkUtils.isAvailable() ||
			!cache.isCached(fromUri)) {
			return false;
		}
		final String path = cache.getPath(fromUri);
		if (null != path && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				FileDeleter deleter = new FileDeleter(
						new FileDeleter.DeleteCallback() {
							@Override
							public void onDeleted(boolean deleted) {
								// After a successful delete, the item is unmarked and set to READY
								// so a later enqueueDownload will fetch it again.
								if (deleted) {
									cache.setCached(fromUri, false);
									cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
									broadcastDeleted(fromUri, path);
								} else {
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						}
				);
				deleter.execute(path);
			} else {
				cache.setCached(fromUri, false);
				cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
			}
		}
		return true;
	}
	/**
	 * These setters write through to the current map. They do nothing after onDestroy has set
	 * cache to null.
	 */
	public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
		if (null != cache) {
			cache.setStatus(key, status);
		}
	}
	public final void setItemStatusAndProgress(String key, int progress,
										 CacheItem.CacheItemStatus status) {
		if (null != cache) {
			cache.setProgressAndStatus(key, progress, status);
		}
	}
	public final void setItemProgress(String key, int progress) {
		if (null != cache) {
			cache.setProgress(key, progress);
		}
	}
	public final void setItemFlag(String key, boolean flagged) {
		if (null != cache) {
			cache.setCached(key, flagged);
		}
	}

	/**
	 * The getters fall back to CacheItem.empty(), false or "" when there is no map, so callers see
	 * no item rather than a null.
	 */
	public final CacheItem getItem(String key) {
		if (null != cache) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}
	public final boolean hasItem(String key) {
		boolean result = false;
		if (null != cache) {
			result = cache.contains(key);
		}
		return result;
	}
	public final boolean isItemReady(String key) {
		boolean result = false;
		if (null != cache) {
			result = cache.isCached(key);
		}
		return result;
	}
	public final String getItemPath(String key) {
		String result = "";
		if (null != cache) {
			result = cache.getPath(key);
		}
		return result;
	}
	public final String getItemFileName(String key) {
		String result = "";
		if (null != cache) {
			result = cache.getFileName(key);
		}
		return result;
	}
	/**
	 * Skips an empty name, a file already flagged as not found, and the current file itself. The
	 * loader's result comes back to the merge branch of AudioCacheLoaderReceiver.
	 */
	public final void mergeAndDelete(String filename) {
		if (filename.length() <= 0) return;
		if (isNotFound(this, filename)) return;
		if (filename.equals(currentFilename)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
		startService(intent);
    }
	public final String getCacheDirectory() {
		String result = "";
		if (null != cache) {
			result = cache.getDirectory();
		}
		return result;
	}
	
	/**
	    * Called when a client binds to the service with bindService().
	    *
	    * @param intent The Intent that was used to bind to this service.
	    * @return Return an IBinder through which clients can call on to the
	    *         service.
	*/
	@Override
	public IBinder onBind(Intent intent) {
		// The binder wraps this instance, so bound clients call its public methods directly.
		return new LocalBinder<>(this);
	}

	/**
	 * All client broadcasts go out through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers in this app process get them.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
    final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	
	/**
	 * Handles FileDownloader results. A result counts as belonging to the current map when it was
	 * requested for currentFilename or when the current map already holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // The download was requested for the cache file currently in use.
            boolean active = null != filename && filename.equals(currentFilename);
            if ("com.bellaro.elephantsoundsringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	        	String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
	        	if (null != fromUri && fromUri.length() > 0) {
                    // Re-adding the key is a no-op when enqueueDownload already tracked it, and
                    // otherwise starts tracking a download this instance did not enqueue.
                    boolean inCache = active || cache.contains(fromUri);
		        	if (inCache) {
				        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
						markDownloading(fromUri);
				        broadcastDownloading(fromUri, toPath);
		        	}
		        }
            }
            // This is a separate if rather than an else-if, but an intent has one action, so at
            // most one branch runs.
            if ("com.bellaro.elephantsoundsringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
	            if (null != fromUri && fromUri.length() > 0) {
                    boolean inCache = active || cache.contains(fromUri);
                    if (inCache) {
                    	String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                    		PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {}
                            }
						}
						// Whether the slot must be released is decided before the key is removed
						// from the set, since removal would make isDownloading false.
						boolean markedDownloading = active || isDownloading(fromUri);
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    	broadcastDownloaded(fromUri, toPath);
                    	if (markedDownloading) {
                    		if (--activeDownloads <= 0) {
                    			activeDownloads = 0;
                    			saveIfChanged();
                    			stopForeground(true);
							}
						}
					}
					// The download belongs to another cache file: let the updater record it there.
					if (!active) {
                    	String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        if (null != filename && filename.length() > 0 && null != fromUri && fromUri.length() > 0 &&
                                null != toPath && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.bellaro.elephantsoundsringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) {
                                // All the downloader's extras, autoplay data included, are copied
                                // so the updater's SAVED broadcast can fire autoplay. Key, path
                                // and cache filename are then set explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updaterIntent.putExtra(AudioCacheService.EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(AudioCacheService.EXTRA_PATH, toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
	            }
            }
            else if ("com.bellaro.elephantsoundsringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
	            if (null != fromUri && fromUri.length() > 0) {
	                boolean inCache = active || cache.contains(fromUri);
                    if (inCache) {
                        long progress = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0);
	        			String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
	        			// Takes the last path segment for the notification text: "/data/a/b.mp3"
	        			// gives "b.mp3", "C:\x\y.mp3" gives "y.mp3", and a path with no separator
	        			// is shown whole.
	        			String file = "";
						if (null != toPath) {
							String sep = "/";
							int pos = toPath.lastIndexOf(sep);
							if (pos < 0) {
								sep = "\\";
								pos = toPath.lastIndexOf(sep);
							}
							file = toPath;
							if (pos >= 0) {
								file = toPath.substring(pos + 1);
							}
						}
						// Notifying with the foreground notification's id updates that one
						// notification in place with the file name and byte progress.
						Notification notification = getNotificationBuilder()
								.setContentText(file)
								.setProgress((int)total, (int)progress, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
	            	}
            	}
            }
            else if ("com.bellaro.elephantsoundsringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
	            if (null != fromUri && fromUri.length() > 0) {
	            	boolean inCache = active || cache.contains(fromUri);
                	if (inCache) {
                    	cache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
						boolean markedDownloading = active || isDownloading(fromUri);
                    	if (markedDownloading) {
	                        if (null != pendingDownloads) {
	                            pendingDownloads.remove(fromUri);
	                            if (pendingDownloads.isEmpty()) {
	                                pendingDownloads = null;
	                            }
	                        }
	                		if (--activeDownloads <= 0) {
	                			activeDownloads = 0;
	                			saveIfChanged();
	                			stopForeground(true);
	                		}
                    	}
                	}
            	}
            }
            else if ("com.bellaro.elephantsoundsringtones.FileDownloader.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
	            if (null != fromUri && fromUri.length() > 0) {
                    boolean inCache = active || cache.contains(fromUri);
                    if (inCache) {
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
        				String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
						if (null != message && message.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
							errorIntent.putExtra(EXTRA_FILE, fromUri);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
                    	    broadcastError();
						}
						boolean markedDownloading = active || isDownloading(fromUri);
                    	if (markedDownloading) {
	                        if (null != pendingDownloads) {
	                            pendingDownloads.remove(fromUri);
	                            if (pendingDownloads.isEmpty()) {
	                                pendingDownloads = null;
	                            }
	                        }
	                		if (--activeDownloads <= 0) {
	                			activeDownloads = 0;
	                			saveIfChanged();
	                			stopForeground(true);
	                		}
                    	}
                	}
            	}
            }
        }
    }
    
	
	/**
	    * Called by the system when the service is first created.  Do not call this method directly.
	*/
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        final NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        this.notificationManager = nm;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            nm.createNotificationChannel(channel);
        }

		// Replaces a missing cache or the shared EMPTY map with a fresh one, so setters never
		// write into the shared instance. statusListener is attached here because the field
		// initializer ran before it was assigned.
		if (null == cache || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		cache.statusListener = statusListener;
		// Each receiver is created and registered only when its field is null, which keeps
		// onCreate from registering the same receiver twice.
		if (null == downloaderReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.bellaro.elephantsoundsringtones.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (null == saverReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.bellaro.elephantsoundsringtones.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFilename = "";
			}
		}
		if (null == loaderReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.bellaro.elephantsoundsringtones.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}
		if (null == updaterReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.bellaro.elephantsoundsringtones.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (null != downloaderReceiver) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (null != saverReceiver) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (null != loaderReceiver) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (null != updaterReceiver) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (null != cache) {
			// Detaching both listeners stops the map, which stays reachable through the static
			// table, from calling back into this destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
	    super.onDestroy();
	}

	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
	    super.onTaskRemoved(rootIntent);
	}
	
	/**
	    * Called when all clients have unbound with unbindService(ServiceConnection).
	    *
	    * @return Return true if you would like to have the service's
	    *         onRebind(Intent) method later called when new clients bind to it.
	    *
	    * @param intent The Intent that was used to bind to this service.
	*/
	@Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
    private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
    final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
    final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastStatusChanged(String key, CacheItem.CacheItemStatus status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(intent);
	}
    final void broadcastErrorMessage(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, file);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Built once and reused, so each notification starts from the same builder. Its channel id
	 * must match the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
		return notificationBuilder;
	}
    
    /**
     * Capacity argument passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
	}

    /**
     * Actions accepted by onStartCommand. ACTION_CANCEL uses the FileDownloader namespace because
     * cancelDownload sends it to that service.
     */
    static final String ACTION_START = "com.bellaro.elephantsoundsringtones.AudioCache.action.START";
    static final String ACTION_SAVE_CACHE = "com.bellaro.elephantsoundsringtones.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "com.bellaro.elephantsoundsringtones.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SET_ITEM = "com.bellaro.elephantsoundsringtones.AudioCache.action.SET_ITEM";
    static final String ACTION_DOWNLOAD = "com.bellaro.elephantsoundsringtones.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.bellaro.elephantsoundsringtones.AudioCache.action.DELETE";
    static final String ACTION_CANCEL = "com.bellaro.elephantsoundsringtones.FileDownloader.action.CANCEL";

    /**
     * Actions of the broadcasts this service sends to clients through LocalBroadcastManager.
     */
    static final String BROADCAST_STATUS_CHANGE = "com.bellaro.elephantsoundsringtones.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_ALREADY_IN_CACHE = "com.bellaro.elephantsoundsringtones.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_DOWNLOADING = "com.bellaro.elephantsoundsringtones.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.bellaro.elephantsoundsringtones.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_DELETED = "com.bellaro.elephantsoundsringtones.AudioCache.broadcast.DELETED";
    static final String BROADCAST_ERROR = "com.bellaro.elephantsoundsringtones.AudioCache.broadcast.ERROR";
    static final String BROADCAST_LOADED = "com.bellaro.elephantsoundsringtones.AudioCache.broadcast.LOADED";
    static final String BROADCAST_CANCELLED = "com.bellaro.elephantsoundsringtones.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_SAVED = "com.bellaro.elephantsoundsringtones.AudioCache.broadcast.SAVED";

    /**
     * Extra keys shared by this service, its helper services and the broadcasts both directions.
     */
    static final String EXTRA_FILENAME = "com.bellaro.elephantsoundsringtones.extra.FILENAME";
    static final String EXTRA_FROM_URI = "com.bellaro.elephantsoundsringtones.extra.FROM_URI";
    static final String EXTRA_ACCEPT_HEADER = "com.bellaro.elephantsoundsringtones.extra.ACCEPT_HEADER";
    static final String EXTRA_TO_PATH = "com.bellaro.elephantsoundsringtones.extra.TO_PATH";
    static final String EXTRA_OVERWRITE = "com.bellaro.elephantsoundsringtones.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bellaro.elephantsoundsringtones.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.bellaro.elephantsoundsringtones.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.bellaro.elephantsoundsringtones.extra.TOTAL_BYTES";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.bellaro.elephantsoundsringtones.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_ERROR_MESSAGE = "com.bellaro.elephantsoundsringtones.extra.ERROR_MESSAGE";

    /**
     * EXTRA_KEY and EXTRA_PATH carry the URI and local path between this service and
     * AudioCacheUpdater.
     */
    static final String EXTRA_TIMESTAMP = "com.bellaro.elephantsoundsringtones.extra.TIMESTAMP";
    static final String EXTRA_KEY = "com.bellaro.elephantsoundsringtones.extra.KEY";
    static final String EXTRA_PATH = "com.bellaro.elephantsoundsringtones.extra.PATH";
    static final String EXTRA_AUTOPLAY = "com.bellaro.elephantsoundsringtones.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.bellaro.elephantsoundsringtones.extra.AUTOPLAY_INTENT";
    static final String EXTRA_STATUS = "com.bellaro.elephantsoundsringtones.extra.STATUS";
    static final String EXTRA_ONLY_IF_CHANGED = "com.bellaro.elephantsoundsringtones.extra.ONLY_IF_CHANGED";
    static final String EXTRA_FILE = "com.bellaro.elephantsoundsringtones.extra.FILE";
    static final String EXTRA_MERGE_AND_DELETE = "com.bellaro.elephantsoundsringtones.extra.MERGE_AND_DELETE";
}
