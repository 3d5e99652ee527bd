/*
 * Runs downloads end to end against a local HTTP server that serves fixed audio bytes, a 404 and
 * an HTML page: a fresh download with notification progress and autoplay, a cache hit that makes
 * no request, a refused content type, and FileDownloader's own failures on a bad status and an
 * existing file.
 */
package com.syvavio.blackpink_all_wallpaper_songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloadTest extends HostTest {
    /**
     * Only the length matters: 100000 bytes give the expected final progress of 100000/100000.
     */
    private static final byte[] AUDIO = new byte[100000];

    private HttpServer server;
    /**
     * Counts every request the server receives, to prove when none were made.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void serve() throws Exception {
        // Port 0 takes any free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            // With a charset parameter the type reaches FileDownloader's check as text/html only
            // after its split on the semicolon.
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // A fixed length gives the downloader a known TOTAL_BYTES.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent download(String uri) {
        // Only FROM_URI is given; the service chooses the target path.
        return new Intent(PACKAGE + "AudioCache.action.DOWNLOAD").putExtra(PACKAGE + "extra.FROM_URI", uri);
    }

    @Test
    public void downloadCachesTheFile() throws Exception {
        final List<String> shown = new ArrayList<String>();
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // At each PROGRESS broadcast, records the download notification's text and progress so the
        // final state can be checked.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
                shown.add(notification.extras.getString(Notification.EXTRA_TEXT) + " "
                        + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                        + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, new IntentFilter(PACKAGE + "FileDownloader.broadcast.PROGRESS") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        // Sent by the service once the download finishes, because AUTOPLAY is set.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        command(download(url("song.mp3")).putExtra(PACKAGE + "extra.AUTOPLAY", true)
                .putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", autoplay));
        await("AudioCache.broadcast.DOWNLOADING");
        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");

        String path = downloaded.getStringExtra(PACKAGE + "extra.TO_PATH");
        assertEquals(url("song.mp3"), downloaded.getStringExtra(PACKAGE + "extra.FROM_URI"));
        // The target is the uri's last segment in the Music directory, as reservePath picks it
        // when nothing clashes.
        assertEquals(new File(service.getDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url("song.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url("song.mp3")).status);
        assertEquals(path, service.getPath(url("song.mp3")));
        // The last progress shows the file name and bytes received against TOTAL_BYTES.
        assertEquals("song.mp3 100000/100000", shown.get(shown.size() - 1));
        // The service leaves the foreground once the download ends.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cacheHitFetchesNothing() throws Exception {
        File file = new File(service.getDirectory(), "hit.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.cacheMap.setPathFor(url("hit.mp3"), file.getPath());
        // A flagged record whose file exists counts as a cache hit.
        service.setFlag(url("hit.mp3"), true);

        command(download(url("hit.mp3")));
        // A hit broadcasts ALREADY_IN_CACHE with the stored path, leaves the status READY, starts
        // no downloader and sends no request.
        assertEquals(file.getPath(), await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem(url("hit.mp3")).status);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlIsRefused() throws Exception {
        command(download(url("page.html")));
        await("AudioCache.broadcast.ERROR");

        // A refused type marks the record ERROR, and no file remains at its reserved path.
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("page.html")).status);
        assertFalse(new File(service.getPath(url("page.html"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloaderFailsOnBadStatusAndExistingFile() throws Exception {
        File missing = new File(app.getFilesDir(), "missing.mp3");
        // FileDownloader is started directly, without the cache service.
        app.startService(new Intent(app, FileDownloader.class).putExtra(PACKAGE + "extra.FROM_URI", url("missing"))
                .putExtra(PACKAGE + "extra.TO_PATH", missing.getPath()));
        // The message holds HTTP 404 from the status check, and no file is left.
        assertTrue(await("FileDownloader.broadcast.ERROR").getStringExtra(PACKAGE + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(missing.exists());

        File existing = new File(app.getFilesDir(), "existing.mp3");
        Files.write(existing.toPath(), new byte[] {1});
        app.startService(new Intent(app, FileDownloader.class).putExtra(PACKAGE + "extra.FROM_URI", url("song.mp3"))
                .putExtra(PACKAGE + "extra.TO_PATH", existing.getPath()));
        await("FileDownloader.broadcast.ERROR");
        // An existing target without OVERWRITE stays untouched, and the request count is still
        // one, the 404 alone.
        assertEquals(1, existing.length());
        assertEquals(1, requests.get());
    }
}
