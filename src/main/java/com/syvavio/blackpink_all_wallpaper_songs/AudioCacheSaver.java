package com.syvavio.blackpink_all_wallpaper_songs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that cache file.
 */
public class AudioCacheSaver
extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started as foreground services, so each start is followed
     * by startForeground, with a plain notification on the service's channel.
     */
    static void holdForeground(Service service, int id) {
        // "audio_cache" is the channel the service creates.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground before the intent is queued for the worker thread. Id 1 here and 2 in
        // the updater keep the two notifications apart.
        AudioCacheSaver.holdForeground(this, 1);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        String action = "com.syvavio.blackpink_all_wallpaper_songs.AudioCacheSaver.broadcast.ERROR";
        // With no registered map, the file is left alone and the reply is ERROR.
        if (map != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                action = "com.syvavio.blackpink_all_wallpaper_songs.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
