/*
 * Tests each test's AudioCacheService, created through Robolectric, by running the services it
 * starts (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) by hand: next()
 * takes their intents from the application's started-service queue and the test calls
 * onHandleIntent on its own thread. Main-looper work posted by those runs is flushed with idle(),
 * and results that arrive asynchronously are polled with until(). Broadcasts from the cache
 * service are collected in got, and setUp sets both cache names to null in the static registry and
 * replaces the LocalBroadcastManager so tests do not see each other's state.
 */
package com.bellaro.elephantsoundsringtones;

import static com.bellaro.elephantsoundsringtones.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The audio cache against a local HTTP server: "/x.html" answers text/html, any other path a few
 * audio/ogg bytes; "/slow..." holds its second half back until the latch opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Served as every non-html body, and compared byte for byte with a downloaded file.
     */
    static final byte[] OGG = "OggS-elephant".getBytes();
    /**
     * OLD is the second cache file name, which the screen and mergeAndDelete fold into CACHE.
     */
    static final String CACHE = "audio_cache.dat", OLD = "Audio218382_cache.dat";
    /**
     * Keeps slow responses from finishing; tearDown opens it so no handler thread is left waiting.
     */
    final CountDownLatch latch = new CountDownLatch(1);
    /**
     * Actions received by the local receiver, in arrival order.
     */
    final List<String> got = new ArrayList<>();
    Application app;
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which url() reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            x.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/ogg");
            // The declared length counts both halves, so the client keeps reading and blocks until
            // the second half arrives instead of seeing the body end early.
            x.sendResponseHeaders(200, slow ? 2 * OGG.length : OGG.length);
            OutputStream out = x.getResponseBody();
            out.write(OGG);
            out.flush();
            if (slow) {
                try {
                    latch.await();
                } catch (InterruptedException ignore) {}
                out.write(OGG);
            }
            out.close();
        });
        server.start();
        // The registry and the broadcast manager are static and outlive a test.
        AudioCacheService.registerCache(CACHE, null);
        AudioCacheService.registerCache(OLD, null);
        // Clearing the singleton field makes getInstance build a new manager, so receivers
        // registered by earlier tests no longer get these broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, filter(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_DOWNLOADED));
    }

    @After
    public void tearDown() {
        latch.countDown();
        server.stop(0);
    }

    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent carrying a category matches only a filter that lists it, so this lets
        // broadcasts with CATEGORY_DEFAULT reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The next started service of class c; others started before it are skipped. */
    Intent next(Class<?> c) {
        Intent intent;
        // Each call consumes the queue: intents of other classes taken while searching are gone
        // for later calls, and an empty queue returns null.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (c.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 s, running the main looper each time;
        // the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static ServiceController<AudioCacheService> cacheService() {
        // Only created, never started; every test uses CACHE as the current file.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.get().setCurrentFile(CACHE);
        return controller;
    }

    /** Runs the next FileDownloader request on this thread. */
    void download() {
        // Calling onHandleIntent directly runs the download synchronously instead of on the
        // IntentService worker; idle then delivers what it posted to the main thread.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(next(FileDownloader.class));
        idle();
    }

    @Test
    public void downloadIsSavedLoadedFoundAgainAndDeleted() throws Exception {
        ServiceController<AudioCacheService> controller = cacheService();
        AudioCacheService service = controller.get();
        String url = url("/a.ogg");
        controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)).startCommand(0, 1);
        // One request was started, so download() takes exactly that intent.
        download();

        File file = new File(service.getItemPath(url));
        assertEquals(DOWNLOADED, service.getItem(url).status);
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(OGG, Files.readAllBytes(file.toPath()));
        // Foreground ends once the only counted download is done, and its notification is removed
        // with it.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());

        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next(AudioCacheSaver.class));
        idle();
        controller.destroy();
        // Resets the entry for CACHE as setUp does, so the next service's map can only come from
        // the saved file.
        AudioCacheService.registerCache(CACHE, null);

        // A new service loads the saved map from the file.
        controller = cacheService();
        service = controller.get();
        // The load has been requested but not run yet.
        assertFalse(service.isItemReady(url));
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
        idle();
        assertTrue(service.isItemReady(url));
        assertEquals(file.getPath(), service.getItemPath(url));

        // An already cached url is accepted without a new download, while an empty url is refused.
        assertTrue(service.enqueueDownload(url, false, false, null));
        assertFalse(service.enqueueDownload("", false, false, null));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the request is refused; the network info is put back so later
        // requests go through.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(service.requestDownload(url("/offline.ogg")));
        shadowOf(cm).setActiveNetworkInfo(network);
        idle();
        assertTrue(got.contains(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
        assertNull(next(FileDownloader.class));
        // None of these is counted or shown: the next download ends with no notification, and is saved.
        assertNull(shadowOf(service).getLastForegroundNotification());
        String later = url("/f.ogg");
        service.requestDownload(later);
        download();
        assertTrue(shadowOf(service).isForegroundStopped());
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next(AudioCacheSaver.class));
        // Reads the file without the service, proving the later download was written to CACHE.
        assertEquals(DOWNLOADED, AudioCacheLoader.read(app, CACHE).getStatus(later));

        controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)).startCommand(0, 2);
        // Deletion finishes asynchronously, so the broadcast is polled before the file is checked.
        until(() -> got.contains(AudioCacheService.BROADCAST_DELETED));
        assertFalse(file.exists());
        assertFalse(service.isItemReady(url));
    }

    @Test
    public void downloadWithAutoplayPlaysTheCachedFile() throws Exception {
        String url = url("/e.ogg");
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(new Playlist.PlaylistBuilder("p", "p").addTracks(new String[]{url}, new String[]{"e"},
                new String[]{""}, new String[]{"URL"}).build());
        AudioCacheService service = cacheService().get();
        // The pending intent asks AudioService to play; once the download ends it is started, and
        // next(AudioService.class) below takes it from the queue.
        service.enqueueDownload(url, false, true, PendingIntent.getService(app, 0,
                new Intent(player.getPlayAction(), null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE));
        download();
        // Only the cached file is known to the player, not the url.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.getItemPath(url)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        player.onStartCommand(next(AudioService.class), 0, 1);
        idle();
        assertTrue(player.isPlaying());
    }

    @Test
    public void screenJoinsTheCacheAndSyncsItsTracks() throws Exception {
        ActivityController<Audio218382> screen = Host.launch();
        idle();
        // Launching the screen registers the cache under CACHE and requests two loads: the current
        // file's own, then OLD with the merge-and-delete flag.
        assertNotNull(AudioCacheService.getCache(CACHE));
        next(AudioCacheLoader.class);
        Intent merge = next(AudioCacheLoader.class);
        assertEquals(OLD, merge.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(merge.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));

        // A track marked DOWNLOADED without its file is reset by the sync of the next start.
        String uri = app.getResources().getStringArray(R.array.Audio218382_track_files)[0];
        Host.cache.setItemStatus(uri, DOWNLOADED);
        // Stopping and starting the screen runs the sync, which completes asynchronously, hence
        // the polling.
        screen.stop().start();
        until(() -> Host.cache.getItem(uri).status == NONE);
    }

    @Test
    public void cancelEndsCancelled() throws Exception {
        AudioCacheService service = cacheService().get();
        String url = url("/slow.ogg");
        // The slow path makes the server stop halfway, so the download stays in progress until the
        // latch opens.
        service.requestDownload(url);
        // The download runs on the downloader's own worker thread, held by the server.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
        // Polls until the worker has begun and the item is marked downloading.
        until(() -> service.getItem(url).status == DOWNLOADING);
        service.cancelDownload(url);
        // mServiceLooper is the IntentService field holding the worker's looper.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        // The cancel request is queued behind the download too; the worker ends once it is handled.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        // quitSafely lets the already queued download and cancel messages run before the loop
        // ends.
        worker.quitSafely();
        // Only now can the held download finish, after which the worker handles the cancel and
        // exits.
        latch.countDown();
        // Waits at most 5 s for the worker thread to end.
        worker.getThread().join(5000);
        downloader.destroy();
        idle();
        assertEquals(CANCELLED, service.getItem(url).status);
        assertFalse(service.isItemReady(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadIntoADirectoryTakesTheUrlsName() {
        File dir = app.getCacheDir();
        // No cache service is involved; the target path is a directory, so the file is named after
        // the url's last path segment.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(new Intent()
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url("/g.ogg"))
                .putExtra(AudioCacheService.EXTRA_TO_PATH, dir.getPath()));
        assertTrue(new File(dir, "g.ogg").exists());
    }

    @Test
    public void pendingKeysCountOnceAndHtmlEndsError() throws Exception {
        AudioCacheService service = cacheService().get();
        String ogg = url("/b.ogg"), html = url("/c.html");
        service.requestDownload(ogg);
        // The repeated url produces no second downloader request, so the second intent is the html
        // one.
        service.requestDownload(ogg);
        service.requestDownload(html);
        Intent first = next(FileDownloader.class), second = next(FileDownloader.class);
        assertEquals(html, second.getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(first);
        idle();
        assertEquals(DOWNLOADED, service.getItem(ogg).status);
        // The html download is still counted, so the service stays in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());
        // No save is started while a download is still counted.
        assertNull(next(AudioCacheSaver.class));

        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(second);
        idle();
        // The text/html content type makes this download end as an error, and no file is left at
        // its path.
        assertEquals(ERROR, service.getItem(html).status);
        assertFalse(new File(service.getItemPath(html)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The save starts only once the last counted download has ended.
        assertNotNull(next(AudioCacheSaver.class));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = cacheService().get();
        String url = url("/d.ogg");
        service.requestDownload(url);
        // Switching the current file before the download ends leaves the result outside the
        // service's current map.
        service.setCurrentFile("other.dat");
        download();
        assertFalse(service.hasItem(url));

        // The updater records the result in the file the download was requested for, CACHE.
        Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(next(AudioCacheUpdater.class));
        idle();
        assertTrue(got.contains(AudioCacheService.BROADCAST_DOWNLOADED));
        assertTrue(shadowOf(service).isForegroundStopped());
        AudioCacheMap saved = AudioCacheLoader.read(app, CACHE);
        assertEquals(DOWNLOADED, saved.getStatus(url));
        assertTrue(new File(saved.getPath(url)).exists());
    }

    @Test
    public void beyondCapacityTheOldestDownloadIsDeleted() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 1, with a callback that records each evicted key and its third argument.
        AudioCacheMap map = new AudioCacheMap(1, (key, file, ok) -> deleted.add(key + " " + ok));
        map.setFileName("a", "a.ogg");
        map.setCached("a", true);
        File file = new File(map.getPath("a"));
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Caching a second key goes over capacity and evicts the older entry a.
        map.setCached("b", true);
        assertFalse(map.contains("a"));
        // The eviction callback runs asynchronously, so it is polled.
        until(() -> !deleted.isEmpty());
        assertEquals("a true", deleted.get(0));
        assertFalse(file.exists());
    }

    @Test
    public void mergeAndDeleteTakesInTheOldFileOnce() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setCached("http://old/a.ogg", true);
        // Writes a one-entry map under OLD for the merge to read.
        AudioCacheSaver.write(app, OLD, old);
        AudioCacheService service = cacheService().get();
        // An item set before the merge, which the merge must keep.
        service.setItemStatus("http://new/b.ogg", QUEUED);
        next(AudioCacheLoader.class); // the current file's own load

        service.mergeAndDelete(OLD);
        Intent load = next(AudioCacheLoader.class);
        assertEquals(OLD, load.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(load);
        idle();
        assertTrue(service.isItemReady("http://old/a.ogg"));
        assertEquals(QUEUED, service.getItem("http://new/b.ogg").status);
        // After the merge OLD is no longer registered, and its file is deleted in the background.
        assertNull(AudioCacheService.getCache(OLD));
        until(() -> !app.getFileStreamPath(OLD).exists());

        service.mergeAndDelete(OLD);
        // A second merge of the same name starts no load.
        assertNull(next(AudioCacheLoader.class));
    }
}
