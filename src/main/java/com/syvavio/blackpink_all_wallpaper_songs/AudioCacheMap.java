/*
 * Keeps per-uri download records in an access-ordered map with a fixed capacity, evicting the
 * least recently used record and deleting its file when one too many is added. Status setters
 * report through statusCallback; write and read turn the map into a cache file and back in recency
 * order.
 */
package com.syvavio.blackpink_all_wallpaper_songs;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by uri, at most size of them. One more drops the least recently used item and
 * deletes its file. The map is shared with the saver and the updater threads, so every access
 * holds its lock.
 */
public class AudioCacheMap {
    /**
     * With capacity 0, each record put in is evicted right after insertion, so this map stays
     * empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called after an evicted record's file delete, but never when its path names no regular file.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Null means no reports; when set, it runs while the map's lock is held.
     */
    CacheStatusCallback statusCallback;
    DeleteListener deleteListener;
    /**
     * Access order: get and put move a key to the end, so iteration runs least recently used
     * first.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion, which adds one key at most, so dropping one record
                // restores the cap. With capacity 2, put a, put b, get a, put c evicts b.
                if (size() <= capacity) {
                    return false;
                }
                File file = new File(eldest.getValue().path);
                if (file.isFile()) {
                    boolean success = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Inserting a new record can evict another; finding an existing one marks it most recently
     * used.
     */
    private CacheItem obtain(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    private void statusChanged(String key, CacheItem.Status status) {
        if (this.statusCallback != null) {
            this.statusCallback.onStatusChanged(key, status);
        }
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        obtain(key).status = status;
        statusChanged(key, status);
    }

    public synchronized void setNumber(String key, int number) {
        obtain(key).number = number;
    }

    public synchronized void setFlag(String key, boolean flag) {
        obtain(key).flag = flag;
    }

    public synchronized void setNumberAndStatus(String key, int number, CacheItem.Status status) {
        CacheItem item = obtain(key);
        item.number = number;
        item.status = status;
        statusChanged(key, status);
    }

    public synchronized void setPathFor(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * containsKey leaves the order alone, whereas isCached, getPath and getItem use get and so
     * mark the record recently used.
     */
    public synchronized boolean isTracked(String key) {
        return this.items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.flag;
    }

    public synchronized String getPath(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * A tracked key yields the stored record itself; an untracked one yields a detached default
     * and adds nothing.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Same keys take the other map's records, and overflow beyond this map's capacity evicts and
     * deletes files as usual.
     */
    public void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                this.items.putAll(other.items);
            }
        }
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * A path in the cache folder named after the uri's last segment, that neither a file nor
     * another item uses.
     */
    public synchronized String reservePath(String uri) {
        return freePath(AudioCacheService.fileNameOf(uri));
    }

    /**
     * .tmp becomes the extension in freePath, so a clash on a.mp3.tmp gives a.mp3-1.tmp.
     */
    public synchronized String createTempPath(String name) {
        return freePath(AudioCacheService.fileNameOf(name) + ".tmp");
    }

    /**
     * Tries the name, then base-1.ext, base-2.ext and onward past existing files and record paths:
     * with a.mp3 on disk the result is a-1.mp3. Nothing is held until the caller stores the path
     * via setPathFor; two calls before that return the same path.
     */
    private String freePath(String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getDirectory();
        File file = new File(directory, name);
        for (int i = 1; file.exists() || usesPath(file.getPath()); i++) {
            file = new File(directory, base + "-" + i + extension);
        }
        return file.getPath();
    }

    private boolean usesPath(String path) {
        for (CacheItem item : this.items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cache file: the number of items, then each item's key, path, flag, number and status,
     * least recently used first.
     */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.flag);
            out.writeInt(item.number);
            // read parses this name with valueOf, so renaming a constant makes older files fail
            // with IllegalArgumentException.
            out.writeUTF(item.status.name());
        }
        out.flush();
    }

    /**
     * A new map of the default size with the items of the given cache file.
     */
    static AudioCacheMap read(File file) throws IOException {
        // Uses the default capacity, not the written count, so surplus oldest records are evicted
        // while reading, deleting any files they name. File order is least recent first, so
        // inserting in that order restores recency.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.flag = in.readBoolean();
                item.number = in.readInt();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                map.items.put(key, item);
            }
        }
        return map;
    }
}
