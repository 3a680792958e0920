/*
 * Exercises the audio cache end to end: each test writes a playlist of remote tracks, opens the
 * screen through AppHost and picks items from a row's context menu while an in-process HttpServer
 * serves the files. The release latch holds back the tail of slow.mp3 so a download can be seen
 * part-way. waitFor pumps the app until a cache item, notification or saved map reaches the
 * expected state, and tearDown releases the latch, shuts the screen and its services, then stops
 * the server.
 */
package com.belvotor.laguexolengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The audio cache, driven through the rows' context menu against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * SHARED names the saved map AudioCacheLoader reads back; OLD is the screen's former cache
     * file, which one test writes so the screen merges it in and deletes it.
     */
    private static final String SHARED = "audio_cache.dat", OLD = "Audio483026_cache.dat";
    /**
     * Served as the audio body; its 3000-byte length is also the progress maximum the download
     * notification must show.
     */
    private static final byte[] BODY = new byte[3000];

    /**
     * Counted down once, by the cancel test or by tearDown, so a blocked slow.mp3 handler can
     * finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private AppHost host;

    static {
        // A pattern rather than zeros lets the byte comparison tell offsets apart; the cast wraps,
        // so i = 40 gives 280 and stores 24.
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 7);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, read back below into base; backlog 0 asks for
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Released first so a handler still holding back slow.mp3 can finish before the server
        // stops.
        release.countDown();
        if (host != null) {
            stop();
        }
        server.stop(0);
    }

    /** a.wav: audio; slow.mp3: part of the audio, the rest once released; page.mp3: HTML; else 404. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean slow = path.equals("/slow.mp3"), html = path.equals("/page.mp3");
        // Any other path, gone.mp3 included, gets a 404 with no body (length -1).
        if (!slow && !html && !path.equals("/a.wav")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // page.mp3 is HTML under an .mp3 name, so its refusal can only come from the Content-Type
        // header set next.
        byte[] body = html ? "<html><body>Not here</body></html>".getBytes("UTF-8") : BODY;
        exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : slow ? "audio/mpeg" : "audio/wav");
        // Declares the full length up front, so for slow.mp3 the client knows 3000 bytes are due
        // while only 1000 have arrived.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // slow.mp3 sends its first 1000 bytes and flushes them, giving the downloader partial
            // progress to report.
            int first = slow ? 1000 : body.length;
            out.write(body, 0, first);
            out.flush();
            // If nothing releases it within 20 seconds the handler gives up; try-with-resources
            // still closes the body, cutting the response short.
            if (slow && !release.await(20, TimeUnit.SECONDS)) {
                return;
            }
            out.write(body, first, body.length - first);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        exchange.close();
    }

    /** Saves a playlist of these remote files as the app's own and opens the screen. */
    private void start(String... names) throws Exception {
        JSONArray items = new JSONArray();
        for (String name : names) {
            // Each track is a REMOTE item whose uri is base plus the name, the same key item() and
            // file() look up.
            items.put(new JSONObject().put("uri", base + name).put("title", name).put("type", "REMOTE"));
        }
        // ownerId and the playlist id tie the file to Audio483026, so the screen loads it as its
        // own playlist on start.
        String json = new JSONObject().put("playlistId", "Audio483026/playlist_0")
                .put("ownerId", Audio483026.class.getName()).put("expandTrigger", "AUTOMATIC")
                .put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF").put("currentIndex", -1)
                .put("shuffleOrder", new JSONArray()).put("items", items).toString();
        Files.write(app.getFileStreamPath("Audio483026_playlist.json").toPath(), json.getBytes("UTF-8"));
        host = AppHost.start(null);
        // Waits until the list has one row per name and row 0's menu offers Start over, so later
        // menu checks do not race the screen's first load.
        waitFor(() -> host.list().getAdapter() != null && host.list().getAdapter().getItemCount() == names.length
                && menu(0).contains("Start over"));
    }

    /** Closes the screen and ends its services, as Android does once the last client unbinds. */
    private void stop() {
        host.controller.pause().stop().destroy();
        // AppHost destroys only unbound services that stopped themselves, so the bound ones are
        // destroyed by hand here.
        for (Service service : host.services.values()) {
            service.onDestroy();
        }
        host.pump();
    }

    private void waitFor(Callable<Boolean> condition) {
        // Gives the app up to 10 seconds of real time; a timeout fails the test.
        assertTrue(host.pumpUntil(condition, 10000));
    }

    private List<String> menu(int row) {
        ContextMenu menu = host.rowMenu(row);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private AudioCacheService cache() {
        // The same instance AppHost created and bound for the screen, so its items are the ones
        // the screen acts on.
        return host.service(AudioCacheService.class);
    }

    private CacheItem item(String name) {
        return cache().getItem(base + name);
    }

    private File file(String name) {
        return new File(cache().getFilePath(base + name));
    }

    @Test
    public void downloadDeleteAndDownloadAndPlayFromTheRowMenu() throws Exception {
        start("a.wav");
        // Before anything is cached the row offers both download items and no delete.
        assertTrue(menu(0).containsAll(Arrays.asList("Download and play", "Download")));
        assertFalse(menu(0).contains("Delete download"));

        assertTrue(host.chooseFromRowMenu(0, "Download"));
        waitFor(() -> item("a.wav").status == CacheItem.Status.DOWNLOADED);
        File file = file("a.wav");
        // Downloads land in an audio_cache folder of the app's external files directory, which
        // needs the mounted storage AppHost sets.
        assertEquals(new File(app.getExternalFilesDir(null), "audio_cache"), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(menu(0).contains("Delete download"));
        assertFalse(menu(0).contains("Download"));

        assertTrue(host.chooseFromRowMenu(0, "Delete download"));
        // Deleting the download brings the item to READY rather than NONE.
        waitFor(() -> item("a.wav").status == CacheItem.Status.READY);
        assertFalse(file.exists());
        assertTrue(menu(0).contains("Download and play"));

        AudioService audio = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertTrue(host.chooseFromRowMenu(0, "Download and play"));
        // Any state past Stopped means playback began; by then the file must already be cached and
        // the current item must be this track.
        waitFor(() -> audio.getState() != AudioService.PlaybackState.Stopped);
        // Playback starts once the file is cached, with that track.
        assertTrue(file.exists());
        assertEquals(CacheItem.Status.DOWNLOADED, item("a.wav").status);
        assertEquals(base + "a.wav", audio.getCurrentItem().uri);
        waitFor(() -> audio.getState() == AudioService.PlaybackState.Playing);
    }

    @Test
    public void cancelWhileDownloadingShowsProgressAndKeepsNoFile() throws Exception {
        start("slow.mp3");
        host.advance(1000); // the downloader reports progress at most every 500 ms of device time
        assertTrue(host.chooseFromRowMenu(0, "Download"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress above zero can appear only because slow.mp3 has delivered 1000 of its 3000
        // bytes and is holding the rest.
        waitFor(() -> {
            Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return item("slow.mp3").status == CacheItem.Status.DOWNLOADING && n != null
                    && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        Notification progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertEquals(BODY.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("Downloading", progress.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(menu(0).contains("Cancel download"));
        assertFalse(menu(0).contains("Download"));

        // Cancelled while the server still holds back 2000 bytes; releasing only afterwards keeps
        // the download from completing first.
        assertTrue(host.chooseFromRowMenu(0, "Cancel download"));
        release.countDown();
        waitFor(() -> item("slow.mp3").status == CacheItem.Status.CANCELLED);
        File file = file("slow.mp3");
        assertFalse(file.exists());
        // Neither the finished file nor its .part sibling may be left after cancelling.
        assertFalse(new File(file.getPath() + ".part").exists());
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
        assertTrue(menu(0).contains("Download"));
    }

    @Test
    public void offlineRequestsHtmlAnswersAndHttpErrorsAreRefused() throws Exception {
        start("page.mp3", "gone.mp3");
        // Offline, Download queues nothing and leaves no downloading notification behind.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline check.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        assertTrue(host.chooseFromRowMenu(0, "Download"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
        assertTrue(menu(0).contains("Download"));
        shadowOf(network).setActiveNetworkInfo(online);

        List<String> errors = new ArrayList<>();
        // Adding CATEGORY_DEFAULT lets the filter match error broadcasts that carry that category.
        IntentFilter filter = new IntentFilter("com.belvotor.laguexolengkap.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects the text carried in the FILE extra, which the assertions below search
                // for each failure reason.
                errors.add(intent.getStringExtra("com.belvotor.laguexolengkap.extra.FILE"));
            }
        }, filter);
        assertTrue(host.chooseFromRowMenu(0, "Download"));
        assertTrue(host.chooseFromRowMenu(1, "Download"));
        // Both downloads run; the test waits for both ERROR statuses and both broadcasts before
        // reading the messages.
        waitFor(() -> item("page.mp3").status == CacheItem.Status.ERROR
                && item("gone.mp3").status == CacheItem.Status.ERROR && errors.size() == 2);
        String both = errors.toString();
        assertTrue(both, both.contains("the server sent text/html instead of audio"));
        assertTrue(both, both.contains("the server answered 404"));
        for (String name : new String[] {"page.mp3", "gone.mp3"}) {
            assertFalse(file(name).exists());
            assertFalse(new File(file(name).getPath() + ".part").exists());
            assertTrue(menu(name.equals("page.mp3") ? 0 : 1).contains("Download"));
        }
    }

    @Test
    public void cacheMapIsMergedSavedLoadedAndReconciled() throws Exception {
        String uri = base + "a.wav";
        AudioCacheMap old = new AudioCacheMap(8, null);
        // A stopped item with 4000 ms of progress, saved under the screen's old file name before
        // the screen opens.
        old.setProgress(uri, 4000, CacheItem.Status.STOPPED);
        AudioCacheSaver.write(app, OLD, old);
        File oldFile = app.getFileStreamPath(OLD);
        start("a.wav");
        // The screen's old cache file is merged into the shared map, then deleted.
        waitFor(() -> item("a.wav").progress == 4000 && !oldFile.exists());
        assertEquals(CacheItem.Status.STOPPED, item("a.wav").status);
        // Start over takes effect as soon as the menu item has run: progress is back to 0.
        assertTrue(host.chooseFromRowMenu(0, "Start over"));
        assertEquals(0, item("a.wav").progress);

        // A finished download saves the map on its own.
        assertTrue(host.chooseFromRowMenu(0, "Download"));
        // Polls the file on disk until its map shows the download, with no save requested by the
        // test.
        waitFor(() -> {
            AudioCacheMap saved = AudioCacheLoader.read(app, SHARED);
            return saved != null && saved.isDownloaded(uri);
        });
        CacheItem saved = AudioCacheLoader.read(app, SHARED).getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, saved.status);
        assertEquals(0, saved.progress);
        assertEquals(file("a.wav").getName(), saved.fileName);
        assertTrue(file("a.wav").exists());

        // A new process loads the saved map: the row offers to delete the download.
        stop();
        start("a.wav");
        waitFor(() -> menu(0).contains("Delete download"));
        assertEquals(CacheItem.Status.DOWNLOADED, item("a.wav").status);

        // The file deleted behind the cache's back: back on the screen, the sync finds it gone.
        assertTrue(file("a.wav").delete());
        // Leaving and returning to the screen runs the sync that checks files against the cache.
        host.controller.pause().stop().restart().start().resume();
        waitFor(() -> item("a.wav").status == CacheItem.Status.NONE);
        assertFalse(item("a.wav").downloaded);
        assertTrue(menu(0).contains("Download"));
        // The file on disk still says DOWNLOADED: the sync changed only the map in memory.
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheLoader.read(app, SHARED).getStatus(uri));

        // SAVE_CACHE writes the reconciled map.
        app.startService(new Intent("com.belvotor.laguexolengkap.AudioCache.action.SAVE_CACHE")
                .setClass(app, AudioCacheService.class));
        // The SAVE_CACHE start above carries an action, so AppHost delivers it to the cache
        // service rather than taking it for a bind.
        waitFor(() -> AudioCacheLoader.read(app, SHARED).getStatus(uri) == CacheItem.Status.NONE);
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAndResumesWhereItWasStopped() throws Exception {
        start("a.wav");
        assertTrue(host.chooseFromRowMenu(0, "Download"));
        waitFor(() -> item("a.wav").status == CacheItem.Status.DOWNLOADED);
        // With the server gone, only the cached file can be played.
        server.stop(0);
        DataSource cached = DataSource.toDataSource(file("a.wav").getPath());
        // Only the cached file's path gets media info; any other source, such as the unreachable
        // URL, gets none.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(cached)
                ? new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0) : null);
        AudioService audio = host.service(AudioService.class);
        host.tap(0);
        host.advance(3000);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertFalse(audio.isStreaming());

        assertTrue(host.chooseOption(R.id.stop));
        // Stopping after 3 seconds stores the position, 3000 ms give or take 100, as the item's
        // progress.
        assertEquals(3000, item("a.wav").progress, 100);
        host.tap(0);
        host.advance(1000);
        // Playback resumed at the stored 3000 ms, so another second puts it near 4000.
        assertEquals(4000, audio.getPosition(), 100);

        assertTrue(host.chooseOption(R.id.stop));
        assertTrue(host.chooseFromRowMenu(0, "Start over"));
        host.tap(0);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertTrue(audio.getPosition() < 100);
    }
}
