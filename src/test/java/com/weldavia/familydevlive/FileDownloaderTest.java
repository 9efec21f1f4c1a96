/*
 * Runs real downloads through AudioCacheService and FileDownloader against an HTTP server on the
 * loopback address. The server answers every path with 16384 bytes, sent in two halves. setUp
 * starts the server, creates the service and points it at the "downloads" list before each test.
 * tearDown releases any held response before stopping both. Two tests let Host run the started
 * services on the test thread, while the cancel test drives FileDownloader by hand so its worker
 * thread can be caught in the middle of a body.
 */
package com.weldavia.familydevlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads into the audio cache from a small HTTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared with the server's handler thread: release holds /slow responses, and accepts gathers
     * each request's Accept header in arrival order.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> accepts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Points the JVM temp directory into the per-test folder, so anything created there is
        // removed after each test.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            // Only paths ending in .mp3 are served as audio/mpeg; any other path gets text/html,
            // which htmlAnswerIsRefused relies on.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // The declared length of 16384 is what the notification's progress maximum is later
            // checked against; the body is written as two 8192-byte halves to match it.
            exchange.sendResponseHeaders(200, 16384);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8192]);
                out.flush();
                // A /slow path stops after the first half until release counts down or 10 seconds
                // pass, leaving the download in progress for the cancel test.
                if (path.startsWith("/slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[8192]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // The test later checks that a file named "downloads" exists in the app's files directory
        // after a save.
        service.setCurrent("downloads");
        Host.runStartedServices();
    }

    @After
    public void tearDown() {
        // Frees a handler still held on /slow so it does not sit out its 10-second wait.
        release.countDown();
        controller.destroy();
        server.stop(0);
    }

    @Test
    public void downloadsAreCachedSavedAndAutoplayed() throws Exception {
        List<Intent> got = Host.capture(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        String first = base + "/first.mp3";
        String second = base + "/second.mp3";
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent(app, AudioplayerActivity.class), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.download(first));
        // The second download hands over a PendingIntent for AudioplayerActivity, which the test
        // expects to be started once that file is saved.
        assertTrue(service.download(second, false, true, play));
        Host.runStartedServices();

        assertEquals(16384, new File(service.getPath(first)).length());
        assertEquals(16384, new File(service.getPath(second)).length());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(first).status);
        assertTrue(service.isAvailable(second));
        assertEquals("audio/*", accepts.get(0));
        List<String> actions = new ArrayList<>();
        for (Intent intent : got) {
            actions.add(intent.getAction());
        }
        // Each download broadcasts DOWNLOADING then DOWNLOADED, and only the second, four-argument
        // call adds SAVED; no ALREADY_IN_CACHE is expected yet.
        assertEquals(List.of(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_SAVED), actions);
        assertTrue(app.getFileStreamPath("downloads").exists());
        assertEquals(AudioplayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Asking again for a cached URL still returns true, but its last broadcast is
        // ALREADY_IN_CACHE rather than a new download.
        assertTrue(service.download(first));
        Host.runStartedServices();
        assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, got.get(got.size() - 1).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        List<Intent> got = Host.capture(AudioCacheService.BROADCAST_ERROR);
        // No .mp3 suffix, so the server answers text/html and the error extra is expected to name
        // that type.
        String page = base + "/page";
        service.download(page);
        Host.runStartedServices();

        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertTrue(got.get(0).getStringExtra(AudioCacheService.EXTRA_FILE).contains("unacceptable type text/html"));
        assertFalse(new File(service.getPath(page)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String slow = base + "/slow.mp3";
        service.download(slow);
        // download only queues a FileDownloader start; taking the intent here keeps
        // runStartedServices from running it to completion on the test thread.
        Intent request = shadowOf(app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
        downloader.get().onStartCommand(request, 0, 1);   // its worker thread takes it
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress passes 0 once the first 8192 bytes arrive, while the server is still holding
        // the second half.
        Host.await(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(16384, shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(slow).status);

        service.cancelDownload(slow);
        // The cancel request goes to the same FileDownloader instance, with start id 2, while the
        // first download is still blocked.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the server finish the body so the blocked read returns and the worker can act on
        // the cancel.
        release.countDown();
        Host.await(() -> service.getItem(slow).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getPath(slow)).exists());
        downloader.destroy();
    }
}
