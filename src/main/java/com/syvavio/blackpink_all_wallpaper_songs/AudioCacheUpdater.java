package com.syvavio.blackpink_all_wallpaper_songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the active one: KEY is set downloaded
 * at PATH in the map of AUDIO_CACHE_FILENAME, and that file is written.
 */
public class AudioCacheUpdater
extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Id 2, so this does not replace the saver's notification, which uses 1.
        AudioCacheSaver.holdForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.KEY");
        String action = "com.syvavio.blackpink_all_wallpaper_songs.AudioCacheUpdater.broadcast.SAVED";
        try {
            // The registered map, else the one in the file, else a new one.
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map == null) {
                File file = getFileStreamPath(filename);
                // A failure to read the file, including an unknown status name, ends in ERROR
                // without writing.
                map = file.exists() ? AudioCacheMap.read(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // The status is set last, so any status callback sees the path and flag already in
            // place. Each setter takes the lock on its own.
            map.setPathFor(key, intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Rewrites the whole map. A map read from the file here is not registered with the
            // service.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException | IllegalArgumentException e) {
            action = "com.syvavio.blackpink_all_wallpaper_songs.AudioCacheUpdater.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
