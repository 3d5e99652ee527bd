/*
 * Runs one download per intent on the service's worker thread: it refuses an existing target
 * unless OVERWRITE is set, checks the HTTP status and content type, streams the body to the file,
 * and sends DOWNLOADING, PROGRESS, DOWNLOADED or ERROR with the intent's extras, including any it
 * added.
 */
package com.syvavio.blackpink_all_wallpaper_songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH, one intent at a time, and reports each step with a broadcast
 * that carries the extras it was started with.
 */
public class FileDownloader
extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Copies every extra present at call time, so later broadcasts also carry TOTAL_BYTES,
     * PROGRESS_BYTES or ERROR_MESSAGE once added.
     */
    private void send(Intent intent, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.syvavio.blackpink_all_wallpaper_songs.FileDownloader.broadcast." + name)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Sent before any check, so a refused target still gets DOWNLOADING first.
        this.send(intent, "DOWNLOADING");
        File file = new File(intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.TO_PATH"));
        // Refused before any connection is opened, so no request reaches the server.
        if (file.exists() && !intent.getBooleanExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.OVERWRITE", false)) {
            intent.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.ERROR_MESSAGE", "File exists: " + file);
            this.send(intent, "ERROR");
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Thrown into the catch below, which deletes the target and reports ERROR.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }
            // Keeps the media type without parameters: text/html; charset=utf-8 becomes text/html.
            // A missing type becomes the string null.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.syvavio.blackpink_all_wallpaper_songs.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            // -1 when the server gives no length.
            intent.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.TOTAL_BYTES", connection.getContentLengthLong());
            // Both streams close before DOWNLOADED is sent, so receivers see the complete file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                long bytes = 0;
                // One PROGRESS per read, with the running total; the number of broadcasts depends
                // on how the data arrives.
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    intent.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.PROGRESS_BYTES", bytes);
                    this.send(intent, "PROGRESS");
                }
            }
            this.send(intent, "DOWNLOADED");
        } catch (IOException e) {
            // A failed download leaves no partial file.
            file.delete();
            // toString keeps the class name and message, e.g. java.io.IOException: HTTP 404.
            intent.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.ERROR_MESSAGE", e.toString());
            this.send(intent, "ERROR");
        }
    }
}
