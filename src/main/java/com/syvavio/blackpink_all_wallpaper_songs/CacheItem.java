package com.syvavio.blackpink_all_wallpaper_songs;

/**
 * One tracked uri: the path of its file, its flag (the file is downloaded), its number and its
 * status.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * An empty path means no file. Eviction and getPath rely on this.
     */
    String path = "";
    boolean flag;
    int number;
    /**
     * A new or untracked item reads as READY.
     */
    Status status = Status.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
