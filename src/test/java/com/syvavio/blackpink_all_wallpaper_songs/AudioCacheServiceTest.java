/*
 * Exercises the running AudioCacheService: its notification channel, how it relays FileDownloader
 * broadcasts as its own, the record setters and getters reached through its binder, deletion,
 * eviction of the least recently used file, and reservation of free file paths.
 */
package com.syvavio.blackpink_all_wallpaper_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import org.junit.Test;

public class AudioCacheServiceTest extends HostTest {

    @Test
    public void startCreatesChannelAndListensToDownloader() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));

        service.setStatus("http://host/a.mp3", CacheItem.Status.QUEUED);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(PACKAGE + "FileDownloader.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(PACKAGE + "extra.FROM_URI", "http://host/a.mp3")
                        .putExtra(PACKAGE + "extra.TO_PATH", "/music/a.mp3"));

        // The service relays FileDownloader's DOWNLOADING as its own, with the same extras, and
        // marks the record DOWNLOADING.
        assertEquals("/music/a.mp3", await("AudioCache.broadcast.DOWNLOADING").getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem("http://host/a.mp3").status);
    }

    @Test
    public void boundClientSetsAndReadsItems() throws Exception {
        // onBind returns a ServiceBinder whose getService is the service itself.
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        bound.setStatus("a", CacheItem.Status.QUEUED);
        bound.setNumber("a", 3);
        bound.setFlag("a", true);
        bound.setNumberAndStatus("b", 5, CacheItem.Status.DOWNLOADING);

        assertEquals(3, bound.getItem("a").number);
        assertEquals(CacheItem.Status.QUEUED, bound.getItem("a").status);
        // a was flagged by setFlag; b, created by setNumberAndStatus, keeps the default false
        // flag.
        assertTrue(bound.isCached("a"));
        assertTrue(bound.isTracked("b"));
        assertFalse(bound.isCached("b"));
        assertFalse(bound.isTracked("c"));
        // An untracked key reads as a default record and is not added.
        assertEquals(CacheItem.Status.READY, bound.getItem("c").status);
        assertEquals("", bound.getPath("b"));
        // createTempPath keeps the file name and appends .tmp in the Music directory.
        assertEquals(new File(bound.getDirectory(), "a.mp3.tmp").getPath(), bound.createTempPath("a.mp3"));

        // Only the two status setters broadcast, so the first two STATUS_CHANGE intents are QUEUED
        // for a, then DOWNLOADING; setNumber and setFlag add none.
        Intent first = await("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", first.getStringExtra(PACKAGE + "extra.STATUS"));
        assertEquals("a", first.getStringExtra(PACKAGE + "extra.FILE"));
        assertEquals("DOWNLOADING", await("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(PACKAGE + "extra.STATUS"));
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItem() throws Exception {
        File file = new File(app.getFilesDir(), "a.mp3");
        assertTrue(file.createNewFile());
        service.cacheMap.setPathFor("http://host/a.mp3", file.getPath());
        service.setFlag("http://host/a.mp3", true);

        // DELETE names the record by FROM_URI; the service finds the path itself.
        command(new Intent(PACKAGE + "AudioCache.action.DELETE").putExtra(PACKAGE + "extra.FROM_URI", "http://host/a.mp3"));
        Intent deleted = await("AudioCache.broadcast.DELETED");

        assertEquals("http://host/a.mp3", deleted.getStringExtra(PACKAGE + "extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertFalse(file.exists());
        // Deletion removes the file but keeps the record, unflagged and back to READY.
        assertTrue(service.isTracked("http://host/a.mp3"));
        assertFalse(service.isCached("http://host/a.mp3"));
        assertEquals(CacheItem.Status.READY, service.getItem("http://host/a.mp3").status);

        // Deleting an untracked uri returns false and does not start tracking it.
        assertFalse(service.delete("http://host/b.mp3"));
        assertFalse(service.isTracked("http://host/b.mp3"));
    }

    @Test
    public void evictionDeletesTheLeastRecentlyUsedFile() throws Exception {
        File kept = new File(app.getFilesDir(), "kept.mp3");
        File dropped = new File(app.getFilesDir(), "dropped.mp3");
        assertTrue(kept.createNewFile() && dropped.createNewFile());
        service.cacheMap.setPathFor("kept", kept.getPath());
        service.cacheMap.setPathFor("dropped", dropped.getPath());
        // Touching kept leaves dropped as the least recently used record.
        service.getItem("kept");
        // Adds defaultCacheSize minus one new records, one more than the map holds alongside kept
        // and dropped: with a size of 10, two plus nine makes 11, so only dropped is evicted.
        // setFlag with false still creates each record.
        for (int i = 2; i <= AudioCacheService.defaultCacheSize(); i++) {
            service.setFlag("item" + i, false);
        }

        // The eviction's DELETED broadcast names the evicted key as FROM_URI.
        assertEquals("dropped", await("AudioCache.broadcast.DELETED").getStringExtra(PACKAGE + "extra.FROM_URI"));
        assertFalse(dropped.exists());
        assertTrue(kept.exists());
        assertFalse(service.isTracked("dropped"));
        assertTrue(service.isTracked("item2"));
    }

    @Test
    public void reservedPathsAvoidFilesAndOtherItems() throws Exception {
        File taken = new File(service.getDirectory(), "a.mp3");
        // mkdirs makes sure the Music directory exists before the file is created.
        taken.getParentFile().mkdirs();
        assertTrue(taken.createNewFile());

        String first = service.cacheMap.reservePath("http://host/x/a.mp3");
        service.cacheMap.setPathFor("http://host/x/a.mp3", first);
        // a.mp3 exists on disk, so the first reservation is a-1.mp3; stored as a record path, it
        // pushes the next uri with the same last segment to a-2.mp3.
        assertEquals(new File(service.getDirectory(), "a-1.mp3").getPath(), first);
        assertEquals(new File(service.getDirectory(), "a-2.mp3").getPath(), service.cacheMap.reservePath("http://host/y/a.mp3"));
    }
}
