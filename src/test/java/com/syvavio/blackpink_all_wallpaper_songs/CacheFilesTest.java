/*
 * Checks the cache file round trip: saving on command and on destroy, skipping a save when nothing
 * changed, loading into the active map, merging and deleting an older file, and recording a
 * download in a cache file that is not active.
 */
package com.syvavio.blackpink_all_wallpaper_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

public class CacheFilesTest extends HostTest {

    /**
     * Reads a file back through AudioCacheMap.read, so it uses the default capacity.
     */
    private AudioCacheMap readFile(String filename) throws IOException {
        return AudioCacheMap.read(app.getFileStreamPath(filename));
    }

    @Test
    public void saveWritesOnlyWhatChanged() throws Exception {
        service.setNumberAndStatus("a", 7, CacheItem.Status.QUEUED);
        // SAVE_CACHE writes the active map to the named file and broadcasts SAVED with FILENAME.
        command(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE").putExtra(PACKAGE + "extra.FILENAME", "save.cache"));
        assertEquals("save.cache", await("AudioCache.broadcast.SAVED").getStringExtra(PACKAGE + "extra.FILENAME"));
        assertEquals(7, readFile("save.cache").getItem("a").number);

        command(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE").putExtra(PACKAGE + "extra.FILENAME", "save.cache")
                .putExtra(PACKAGE + "extra.ONLY_IF_CHANGED", true));
        // With ONLY_IF_CHANGED and no change since the save, no saver service is started.
        assertNull(shadowOf(app).getNextStartedService());

        // Makes save-on-destroy.cache the active file, so the save on destroy goes there.
        service.activateCache("save-on-destroy.cache", false);
        shadowOf(app).clearStartedServices();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1000);
        service.setStatus("b", CacheItem.Status.ERROR);
        broadcasts.clear();
        // Destroying the service saves the active map, including b, through AudioCacheSaver.
        controller.destroy();
        await("AudioCacheSaver.broadcast.SAVED");
        assertEquals(CacheItem.Status.ERROR, readFile("save-on-destroy.cache").getItem("b").status);
    }

    @Test
    public void activateLoadsTheSavedItems() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        saved.setPathFor("a", "/music/a.mp3");
        saved.setFlag("a", true);
        saved.setNumberAndStatus("a", 4, CacheItem.Status.DOWNLOADED);
        try (OutputStream out = app.openFileOutput("load.cache", Context.MODE_PRIVATE)) {
            // A file written straight by AudioCacheMap is what the loader reads.
            saved.write(out);
        }

        service.activateCache("load.cache", false);
        // activateCache loads the file through AudioCacheLoader and then broadcasts LOADED with
        // FILENAME.
        assertEquals("load.cache", await("AudioCache.broadcast.LOADED").getStringExtra(PACKAGE + "extra.FILENAME"));
        CacheItem item = service.getItem("a");
        assertEquals("/music/a.mp3", item.path);
        assertTrue(item.flag);
        assertEquals(4, item.number);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);

        // LOAD_CACHE without FILENAME starts the loader for the active file, here load.cache.
        command(new Intent(PACKAGE + "AudioCache.action.LOAD_CACHE"));
        assertEquals("load.cache", shadowOf(app).getNextStartedService().getStringExtra(PACKAGE + "extra.FILENAME"));

        // A file that does not exist ends in the service's ERROR broadcast.
        service.activateCache("missing.cache", false);
        await("AudioCache.broadcast.ERROR");
    }

    @Test
    public void mergeAndDeleteAdoptsAnOlderFile() throws Exception {
        AudioCacheMap older = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        older.setFlag("old", true);
        try (OutputStream out = app.openFileOutput("older.cache", Context.MODE_PRIVATE)) {
            older.write(out);
        }
        service.setFlag("new", true);

        // The loader is started directly with MERGE_AND_DELETE, so the older file's records join
        // the active map rather than replacing it.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(PACKAGE + "extra.FILENAME", "older.cache")
                .putExtra(PACKAGE + "extra.MERGE_AND_DELETE", true));
        await("AudioCache.broadcast.LOADED");

        assertTrue(service.isCached("old"));
        assertTrue(service.isCached("new"));
        // The service sets a notfound_ flag for older.cache in its preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_older.cache", false));
        // Deletion may lag the LOADED broadcast, so the test polls for up to 2000 times 5 ms,
        // about 10 seconds.
        for (int turn = 0; turn < 2000 && app.getFileStreamPath("older.cache").exists(); turn++) {
            Thread.sleep(5);
        }
        assertFalse(app.getFileStreamPath("older.cache").exists());
    }

    @Test
    public void downloadForAnotherFileUpdatesThatFile() throws Exception {
        // AUDIO_CACHE_FILENAME names a file other than the active one, so the record is written
        // into other.cache instead of the active map.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(PACKAGE + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(PACKAGE + "extra.FROM_URI", "http://host/a.mp3")
                        .putExtra(PACKAGE + "extra.TO_PATH", "/music/a.mp3")
                        .putExtra(PACKAGE + "extra.AUDIO_CACHE_FILENAME", "other.cache"));

        assertEquals("/music/a.mp3", await("AudioCache.broadcast.DOWNLOADED").getStringExtra(PACKAGE + "extra.TO_PATH"));
        // other.cache did not exist, so the updater built a new map and wrote it.
        CacheItem item = readFile("other.cache").getItem("http://host/a.mp3");
        assertEquals("/music/a.mp3", item.path);
        assertTrue(item.flag);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
    }
}
