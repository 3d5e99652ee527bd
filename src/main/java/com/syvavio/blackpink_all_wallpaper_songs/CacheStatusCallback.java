/*
 * Receives a record's key and new status from AudioCacheMap's status setters.
 */
package com.syvavio.blackpink_all_wallpaper_songs;

public interface CacheStatusCallback {
    void onStatusChanged(String uri, CacheItem.Status status);
}
