/*
 * Exercises the download cache under Robolectric. Each test sends AudioCacheService an action
 * intent straight through onStartCommand, then takes the IntentService it started (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater) off the shadow application's queue, runs
 * it and idles the main looper so its local broadcasts reach the recorder. A local HttpServer on a
 * free port plays the remote side, with a slow path held open by two latches for the cancel test.
 * Assertions check recorded statuses, cache items and files on disk. tearDown resets every cache
 * name used through AudioCacheService's static putCache, since those caches are not tied to one
 * service instance.
 */
package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The download cache driven by the intents AudioCacheService handles, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name; actions() strips it so checks use short names.
     */
    private static final String P = "net.mivorio.dev260045.app406940.";
    /**
     * Filled in setUp from Random(7), so every test and every run serves the same 5000 bytes.
     */
    private static final byte[] BYTES = new byte[5000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> events = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    /**
     * Teardown steps for every service controller a test created, run in tearDown.
     */
    private final List<Runnable> closers = new ArrayList<>();
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * The slow download's handshake: halfSent opens once the server has sent 2000 bytes, and the
     * handler waits on release, for at most 10 seconds, before sending the rest; tearDown opens
     * release so no handler stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Written by server threads and read by the test thread, hence volatile.
     */
    private volatile String accept;
    private AudioCacheService service;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
            String status = intent.getStringExtra(P + "extra.STATUS");
            // Setters that change no state still report the current one; repeats are dropped.
            if (status != null && (statuses.isEmpty() || !status.equals(statuses.get(statuses.size() - 1)))) {
                statuses.add(status);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(BYTES);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the calling thread, so their results exist when the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets other requests be served while a slow.mp3 handler waits on release.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            if (path.endsWith("/track.mp3")) {
                send(exchange, "audio/mpeg", BYTES);
            } else if (path.equals("/page.mp3")) {
                // An upper-case HTML type with a charset parameter, which the download must still
                // refuse as unacceptable content.
                send(exchange, "TEXT/HTML; charset=UTF-8", "<html></html>".getBytes());
            } else if (path.equals("/slow.mp3")) {
                // Announces the full 5000 bytes but sends only the first 2000 until release opens.
                exchange.sendResponseHeaders(200, BYTES.length);
                OutputStream body = exchange.getResponseBody();
                body.write(BYTES, 0, 2000);
                body.flush();
                halfSent.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                body.write(BYTES, 2000, BYTES.length - 2000);
                exchange.close();
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // A filter must list every category an intent carries, so broadcasts with the default
        // category would otherwise not be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Created after the receiver is registered, so broadcasts sent during its creation are
        // recorded too.
        service = startCacheService();
    }

    @After
    public void tearDown() {
        // Opened first so a waiting slow handler finishes before the server stops.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (Runnable closer : closers) {
            closer.run();
        }
        for (String name : new String[] {"audio_cache.dat", "Radio77590_cache.dat", "other.dat"}) {
            AudioCacheService.putCache(name, null);
        }
        server.stop(0);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private AudioCacheService startCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        closers.add(controller::destroy);
        return controller.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void command(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // Calls onStartCommand directly with startId 1; nothing idles the main looper here, so
        // broadcasts it posts arrive only when a test idles.
        service.onStartCommand(intent.putExtra(P + "extra.FROM_URI", uri), 0, 1);
    }

    /** Takes the next service started of that class, skipping others. */
    private Intent next(Class<?> type) {
        Intent intent;
        // Intents of other classes are taken off the queue and lost on the way; an empty queue
        // fails the test.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /** Runs the next request to an IntentService of that class, then delivers its broadcasts. */
    private <T extends android.app.IntentService> void run(Class<T> type) {
        closers.add(Robolectric.buildIntentService(type, next(type)).create().handleIntent()::destroy);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent event : events) {
            actions.add(event.getAction().substring(P.length()));
        }
        return actions;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent event : events) {
            // The latest matching event wins; null when none matched.
            found = event.getAction().equals(P + action) ? event : found;
        }
        return found;
    }

    private File download(String uri) {
        command("DOWNLOAD", uri);
        run(FileDownloader.class);
        // The path comes from the service's record after the download, so it reflects any numbered
        // name.
        return new File(service.getFilePath(uri));
    }

    @Test
    public void downloadStoresTheServersBytesInTheCacheAndRecordsThem() throws Exception {
        String uri = url("/a/track.mp3");
        File file = download(uri);

        // The recorder's dedupe leaves exactly these three states for one download.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals(new File(new AudioCacheMap(null).getDirectory(), "track.mp3"), file);
        assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        // The last progress report covers the whole body: 5000 of 5000 bytes.
        assertEquals(BYTES.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(BYTES.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(file.getPath(), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void cancelDuringADownloadLeavesNoPartialFile() throws Exception {
        String uri = url("/slow.mp3");
        command("DOWNLOAD", uri);
        // Delivered as Android does, so the download runs on the service's worker thread.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        // onStartCommand hands the request to the IntentService's worker thread and returns, so
        // the test thread can cancel while bytes are still arriving.
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 1);
        // Waits until 2000 bytes are out, so the download is mid-way.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));

        service.cancelDownload(uri);
        // cancelDownload started a second FileDownloader request; delivered with startId 2, it
        // must make the downloader stop itself.
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        // stopSelf ends the service, as Android would; the worker finishes the current request.
        downloader.destroy();
        release.countDown();
        // IntentService names its worker thread IntentService[FileDownloader]; joining it, for up
        // to 10 seconds, waits for the request it was running to end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("IntentService[FileDownloader]")) {
                thread.join(10000);
            }
        }
        // Delivers the broadcasts the worker posted before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();

        String path = service.getFilePath(uri);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file may be left.
        assertFalse(new File(path + ".part").exists());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(service.getItem(uri).downloaded);
        assertFalse(actions().contains("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void serverErrorsAndUnacceptableContentEndInError() {
        // A 404 and an HTML body both end in ERROR, each with its own message in the FILE extra.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            String uri = url(path);
            File file = download(uri);
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(file.exists());
            assertFalse(new File(file.getPath() + ".part").exists());
            String message = last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE");
            assertEquals(path.equals("/page.mp3") ? "Unacceptable content-type." : "HTTP 404 Not Found", message);
            // Cleared so last finds this path's error, not the previous one's.
            events.clear();
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = url("/a/track.mp3");
        File file = download(uri);
        assertTrue(file.exists());

        command("DELETE", uri);
        // DELETE is handled inside the service itself, with no IntentService to run; idling
        // delivers its broadcast.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        CacheItem item = service.getItem(uri);
        assertFalse(item.downloaded);
        // After a delete the item is back to READY, not NONE.
        assertEquals(CacheItem.CacheState.READY, item.state);
        assertEquals(file.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void savedMapLoadsAgainAndMergesAStationsCacheFile() throws Exception {
        // switchCache starts an AudioCacheLoader for the file, which run executes before the
        // download.
        service.switchCache("audio_cache.dat");
        run(AudioCacheLoader.class);
        String uri = url("/a/track.mp3");
        download(uri);
        run(AudioCacheSaver.class);
        assertTrue(actions().contains("AudioCache.broadcast.SAVED"));
        CacheItem saved = service.getItem(uri);

        // A station's own cache file, written through the saver.
        String other = url("/other.mp3");
        AudioCacheMap station = new AudioCacheMap(null);
        station.setStatus(other, CacheItem.CacheState.QUEUED);
        AudioCacheService.putCache("Radio77590_cache.dat", station);
        // Saves the station map under its own file name, passed through the FILENAME extra.
        closers.add(Robolectric.buildIntentService(AudioCacheSaver.class,
                new Intent().putExtra(P + "extra.FILENAME", "Radio77590_cache.dat")).create().handleIntent()::destroy);

        // The first closer destroys the service from setUp; the caches are then cleared, so the
        // new service's loader must read both maps back from disk.
        closers.remove(0).run();
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Radio77590_cache.dat", null);
        service = startCacheService();
        service.switchCache("audio_cache.dat");
        run(AudioCacheLoader.class);
        CacheItem loaded = service.getItem(uri);
        assertEquals(saved.state, loaded.state);
        assertEquals(saved.filePath, loaded.filePath);
        assertTrue(loaded.downloaded);

        // Merging keeps the item the loaded map already had, adds the station's QUEUED item and
        // then deletes the station's file.
        service.loadAndMerge("Radio77590_cache.dat");
        run(AudioCacheLoader.class);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(other).state);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertFalse(app.getFileStreamPath("Radio77590_cache.dat").exists());
        // A merged file is recorded as gone and not asked for again.
        service.loadAndMerge("Radio77590_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadAndDeleteRules() {
        String uri = url("/a/track.mp3");
        File file = download(uri);
        // Already on disk: no second download.
        command("DOWNLOAD", uri);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        // The repeated request leaves the item READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        assertEquals(file.getPath(), last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // Its download notification ends with the request.
        assertNull(shadowOf(service).getLastForegroundNotification());
        // The same name from another url gets a numbered path.
        assertEquals("track-1.mp3", download(url("/b/track.mp3")).getName());
        // A file gone from disk is downloaded again; a delete of it only clears the mark.
        assertTrue(file.delete());
        command("DELETE", uri);
        assertFalse(service.getItem(uri).downloaded);
        assertNull(last("AudioCache.broadcast.DELETED"));
        assertArrayEquals(BYTES, fileBytes(download(uri)));
        // Read-only storage: cached files count, but nothing is downloaded or deleted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Read-only storage still counts as available, so cached files stay usable.
        assertTrue(CachePrefs.isStorageAvailable());
        command("DELETE", uri);
        command("DOWNLOAD", url("/c/track.mp3"));
        // Neither the delete nor the new download started a service.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(file.exists());
        assertFalse(service.isCached(url("/c/track.mp3")));
        // Cancel reaches the downloader only for a queued or running download.
        service.cancelDownload(uri);
        // A DOWNLOADED item has no download for a cancel to reach.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedThere() throws Exception {
        service.switchCache("other.dat");
        run(AudioCacheLoader.class);
        String uri = url("/a/track.mp3");
        command("DOWNLOAD", uri);
        Intent request = next(FileDownloader.class);
        // Switching caches before the queued request runs shows the download is recorded in the
        // file it was queued under, not the active one.
        service.switchCache("audio_cache.dat");
        closers.add(Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent()::destroy);
        shadowOf(Looper.getMainLooper()).idle();
        // The active map holds no record of the download.
        assertFalse(service.isCached(uri));

        // An AudioCacheUpdater was started for the finished download; running it records the
        // result in other.dat.
        run(AudioCacheUpdater.class);
        assertNotNull(last("AudioCache.broadcast.DOWNLOADED"));
        // Cleared so the check below reads other.dat from disk.
        AudioCacheService.putCache("other.dat", null);
        try (java.io.InputStream in = app.openFileInput("other.dat")) {
            CacheItem item = AudioCacheMap.readFrom(in).getItem(uri);
            assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
            assertTrue(item.downloaded);
            // The stored filePath is resolved against the cache directory before the bytes are
            // compared.
            assertArrayEquals(BYTES, fileBytes(new File(new AudioCacheMap(null).getFilePath(item.filePath))));
        }
    }

    @Test
    public void mapResolvesPathsAndRestoresItems() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        String dir = map.getDirectory();
        map.setStatus("k", CacheItem.CacheState.DOWNLOADING);
        assertTrue(map.isCached("k"));
        // A status alone counts as cached but is not an entry until a path is set.
        assertFalse(map.hasEntry("k"));
        assertEquals("", map.getFilePath("k"));
        map.setPath("k", "song.mp3");
        assertTrue(map.hasEntry("k"));
        assertEquals(dir + "/song.mp3", map.getFilePath("k"));
        assertEquals(dir + "/song.mp3", map.getFilePath("song.mp3"));
        // A key or a bare file name resolves under the cache directory, while an absolute path is
        // returned as it is.
        assertEquals("/x/y.mp3", map.getFilePath("/x/y.mp3"));
        // An unknown key gives an item in state NONE, not null.
        assertEquals(CacheItem.CacheState.NONE, map.getItem("unknown").state);
        map.getItem("k").filePath = "changed";
        // Changing the item getItem returned does not change the map's own item.
        assertEquals("song.mp3", map.getItem("k").filePath);

        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        map.writeTo(out);
        AudioCacheMap read = AudioCacheMap.readFrom(new java.io.ByteArrayInputStream(out.toByteArray()));
        // No download outlives the process: a saved DOWNLOADING comes back QUEUED.
        assertEquals(CacheItem.CacheState.QUEUED, read.getStatus("k"));
        assertEquals("song.mp3", read.getItem("k").filePath);
    }

    private static byte[] fileBytes(File file) {
        try {
            // Wraps IOException so file reads can be used inside assertion expressions.
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
