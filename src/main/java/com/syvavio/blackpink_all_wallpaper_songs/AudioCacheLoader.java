package com.syvavio.blackpink_all_wallpaper_songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService under
 * that name.
 */
public class AudioCacheLoader
extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String action = "com.syvavio.blackpink_all_wallpaper_songs.AudioCacheLoader.broadcast.LOADED";
        // A missing file registers nothing and answers FILE_NOT_FOUND instead of LOADED.
        if (!file.exists()) {
            action = "com.syvavio.blackpink_all_wallpaper_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // Status.valueOf in read throws IllegalArgumentException on an unknown status
                // name. It is caught with the IOExceptions, so a damaged file registers nothing
                // and answers ERROR.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(file));
            } catch (IOException | IllegalArgumentException e) {
                action = "com.syvavio.blackpink_all_wallpaper_songs.AudioCacheLoader.broadcast.ERROR";
            }
        }
        // The reply carries FILENAME and MERGE_AND_DELETE as they were given.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
