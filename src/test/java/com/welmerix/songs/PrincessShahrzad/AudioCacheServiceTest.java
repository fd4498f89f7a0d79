/*
 * Exercises AudioCacheService against a local HTTP server: downloads that succeed, fail or are
 * already cached, deletion, saving and loading the cache map under a playlist filename, merging
 * one cache into another, and a download that ends after the current playlist has changed. setUp
 * binds a freshly created service through its ServiceBinder and records the cache broadcasts in
 * received. start() hands an intent to onStartCommand and then runs the services it started, so
 * their work is done before the asserts. actions() turns the recorded broadcasts into their short
 * names.
 */
package com.welmerix.songs.PrincessShahrzad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These are the prefixes of the intent extras and of the cache's action and broadcast names,
     * which the tests put together with a suffix.
     */
    private static final String EXTRA = "com.example.songs.PrincessShahrzad.extra.";
    private static final String CACHE = "com.example.songs.PrincessShahrzad.AudioCache.";
    /**
     * The body is 200000 bytes, filled with 7 in setUp, so a downloaded file can be compared with
     * it byte for byte.
     */
    private static final byte[] SONG = new byte[200000];

    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> received;

    /**
     * Serves /song.mp3 as audio, /page.mp3 as a web page, and nothing else.
     */
    @Before
    public void setUp() throws IOException {
        Services.reset();
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system pick a free port, and url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.equals("/page.mp3");
            byte[] body = page ? "<html></html>".getBytes(StandardCharsets.UTF_8) : SONG;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // Only /song.mp3 and /page.mp3 get 200, and any other path gets a 404 that still
            // carries the song bytes. /page.mp3 answers 200 but as text/html, which the failure
            // test expects to end in ERROR.
            exchange.sendResponseHeaders(page || path.equals("/song.mp3") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bound(controller.get());
        received = Services.receive(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bound(AudioCacheService service) {
        // onBind returns a ServiceBinder, and the unchecked cast unwraps the service the way a
        // bound client would.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static Intent action(String name) {
        return new Intent(CACHE + "action." + name);
    }

    private void start(Intent intent) throws ClassNotFoundException {
        // startId is always 1 here. Services.runStarted() then runs the downloader or loader the
        // command started, so the broadcasts are in received when this returns.
        service.onStartCommand(intent, 0, 1);
        Services.runStarted();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Dropping CACHE + "broadcast." leaves short names such as DOWNLOADED.
            actions.add(intent.getAction().substring((CACHE + "broadcast.").length()));
        }
        return actions;
    }

    private void download(String url) throws ClassNotFoundException {
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
    }

    @Test
    public void downloadStoresTheTrackAndStartsPlayback() throws Exception {
        // The per-item status broadcasts are kept apart from received, so the two sequences can be
        // checked on their own.
        List<Intent> statusChanges = Services.receive(CACHE + "broadcast.STATUS_CHANGE");
        // The notification is read as each PROGRESS reaches the service: it is gone once the service leaves the foreground.
        NotificationManager notificationManager = (NotificationManager) Services.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        IntentFilter progressFilter = new IntentFilter("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.PROGRESS");
        // CATEGORY_DEFAULT is added so a PROGRESS intent that carries that category still matches
        // the filter.
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Services.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));
            }
        }, progressFilter);
        String url = url("song.mp3");
        // The "play" action is the first broadcast the app sends, which is how the assert below
        // shows that autoplay fired.
        PendingIntent play = PendingIntent.getBroadcast(Services.app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        // Only DOWNLOADING then DOWNLOADED come through the cache broadcasts, while the finer
        // steps arrive as STATUS_CHANGE.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions());
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertTrue(service.getItem(url).cached);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url).status);
        List<String> statuses = new ArrayList<>();
        for (Intent change : statusChanges) {
            assertEquals(url, change.getStringExtra(EXTRA + "FILE"));
            statuses.add(change.getStringExtra(EXTRA + "STATUS"));
        }
        // All three status changes name this url, in the order QUEUED, DOWNLOADING, DOWNLOADED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        Notification progress = shown.get(shown.size() - 1);
        // The last notification seen shows progress equal to its maximum, 200000, which is the
        // full body.
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("play", shadowOf(Services.app()).getBroadcastIntents().get(0).getAction());

        download(url);
        // The second request for the same url comes after the two earlier broadcasts, so it is at
        // index 2. It leaves the item READY and starts no download.
        assertEquals("ALREADY_IN_CACHE", actions().get(2));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(url).status);
        assertTrue("no download started, so the service stays out of the foreground", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // missing.mp3 gets a 404 and page.mp3 a web page. Both end in DOWNLOADING then ERROR and
        // are not marked cached.
        for (String url : new String[] {url("missing.mp3"), url("page.mp3")}) {
            received.clear();
            download(url);
            assertEquals(url, Arrays.asList("DOWNLOADING", "ERROR"), actions());
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url).status);
            assertFalse(service.getItem(url).cached);
        }
        // received is cleared on each pass, so it holds only the page.mp3 run, and index 1 is that
        // run's ERROR, whose message names the content type.
        assertTrue(received.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = url("song.mp3");
        download(url);
        File file = new File(service.getFilePath(url));

        // The DELETE broadcast is not relied on to be there once start() returns, so the test
        // polls until DELETED appears.
        start(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        Services.await(() -> actions().contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.getItem(url).cached);

        download(url);
        assertTrue(file.exists());
        received.clear();
        // Marking a downloaded url as not cached also removes its file. Because received was
        // cleared first, the first broadcast is the one whose TO_PATH names the deleted file.
        service.setCached(url, false);
        Services.await(() -> actions().contains("DELETED"));
        assertFalse(file.exists());
        assertEquals(file.getPath(), received.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        // The new service below passes true here, and running its started services ends in LOADED.
        service.setCurrentFile("tales", false);
        Services.runStarted();
        service.setCached("track", true);
        service.setStatus("track", CacheItem.CacheStatus.DOWNLOADED);

        start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "tales"));
        assertEquals("SAVED", actions().get(actions().size() - 1));
        // With ONLY_IF_CHANGED and nothing changed since the SAVE above, no service is started, so
        // getNextStartedService() returns null. The startId 2 sets it apart from the first
        // command.
        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull("nothing changed, nothing saved", shadowOf(Services.app()).getNextStartedService());

        controller.destroy();
        // The first service is destroyed and tales is registered as null before the new service
        // opens it. The item state the new service finds therefore arrives through its LOADED
        // step.
        AudioCacheService.registerCache("tales", null);
        AudioCacheService other = bound(Robolectric.buildService(AudioCacheService.class).create().get());
        other.setCurrentFile("tales", true);
        Services.runStarted();
        assertEquals("LOADED", actions().get(actions().size() - 1));
        assertTrue(other.getItem("track").cached);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getItem("track").status);
    }

    @Test
    public void loadOfAnUnsavedCacheIsAnError() throws Exception {
        // A filename that was never saved yields a single ERROR and no LOADED.
        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "never-saved"));
        assertEquals(Arrays.asList("ERROR"), actions());
    }

    @Test
    public void loadReplyAfterASwitchLeavesLaterLoadsOfItFree() throws Exception {
        // An empty map is written under tales so its load can succeed, and next is registered
        // directly. The tales load is queued and the current file switched to next before the
        // started services run, so the load's reply comes after the switch. A second load of tales
        // must still start a service.
        new AudioCacheMap(null).write(Services.app(), "tales");
        AudioCacheService.registerCache("next", new AudioCacheMap(null));
        service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "tales"), 0, 1);
        service.setCurrentFile("next", false);
        Services.runStarted();

        service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "tales"), 0, 2);
        assertNotNull(shadowOf(Services.app()).getNextStartedService());
    }

    @Test
    public void mergeFoldsAnotherPlaylistsCacheIntoTheCurrentOne() throws Exception {
        service.setCurrentFile("old", false);
        service.setCached("old track", true);
        // SAVE_CACHE without a FILENAME saves the current file, old, which the merge below reads
        // back.
        start(action("SAVE_CACHE"));
        service.setCurrentFile("new", false);
        Services.runStarted();
        service.setStatus("new track", CacheItem.CacheStatus.QUEUED);

        // AudioCacheLoader is run directly with MERGE_AND_DELETE. Old's cached item joins the
        // current map, new track keeps its QUEUED status, old is then reported not found, and its
        // file is awaited until it is gone.
        Services.run(new Intent(Services.app(), AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals("LOADED", actions().get(actions().size() - 1));
        assertTrue(service.getItem("old track").cached);
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem("new track").status);
        assertTrue(AudioCacheService.isNotFound(Services.app(), "old"));
        Services.await(() -> !Services.app().getFileStreamPath("old").exists());
    }

    @Test
    public void downloadForAnotherPlaylistIsRecordedInItsStoredCache() throws Exception {
        String url = url("song.mp3");
        service.setCurrentFile("other", false);
        Services.runStarted();
        // The downloader intent is taken but not run until the current file has moved to current,
        // so the download ends for a playlist that is no longer current.
        service.downloadIfAbsent(url);
        Intent downloaderRequest = shadowOf(Services.app()).getNextStartedService();
        service.setCurrentFile("current", false);
        received.clear();

        Services.run(downloaderRequest);
        Services.runStarted();

        assertTrue(actions().contains("DOWNLOADED"));
        // The current map does not show the url as cached. Loading other's stored map shows it
        // downloaded, with status DOWNLOADED and its file on disk.
        assertFalse(service.getItem(url).cached);
        AudioCacheService.registerCache("other", null);
        Services.run(new Intent(Services.app(), AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other"));
        AudioCacheMap stored = AudioCacheService.getCacheMap("other");
        assertTrue(stored.isDownloaded(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, stored.getItem(url).status);
        assertTrue(new File(stored.getFilePath(url)).exists());
    }
}
