/*
 * Keeps an in-memory audio cache map for the app, downloads, deletes, loads and saves its entries
 * through helper services, and turns those helpers' local broadcasts into its own AudioCache
 * broadcasts. Requests arrive as start intents in onStartCommand or as direct calls through the
 * binder. download starts FileDownloader, and FileDownloaderReceiver then moves each uri through
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR while the foreground notification shows progress.
 * Loads and saves run in AudioCacheLoader and AudioCacheSaver, and loaderFilename and
 * savingFilename stop a second request for the same file while one is in flight. Maps are shared
 * by filename in a static registry, onCreate must run before any send, and onDestroy unregisters
 * the receivers and then starts a last save.
 */
package com.syvavio.blackpink_all_wallpaper_songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
extends Service
implements CacheStatusListener {

    /**
     * Registry of cache maps by cache filename, shared by every instance of the service. It stays
     * null until the first registerCacheMap call creates it as a ConcurrentHashMap, so each reader
     * checks it for null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Assigned in onCreate and used by every send method and receiver registration, so nothing
     * that broadcasts may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Optional second listener for status changes, called after the STATUS_CHANGE broadcast
     * whenever it is non-null.
     */
    private CacheStatusCallback callback;
    /**
     * Name of the file AudioCacheSaver is writing, or empty when no save is running. startSaver
     * refuses a second save of the same name, and AudioCacheSaverReceiver only acts on replies
     * that carry this name.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file AudioCacheLoader is reading, or empty when no load is running. loadCache
     * skips a repeat request for this name, and loader replies are matched against it.
     */
    private String loaderFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    /**
     * One builder is reused for every download, so the progress updates in FileDownloaderReceiver
     * change the same notification that showForeground posted.
     */
    private NotificationCompat.Builder downloadNotification;
    // Number of running downloads that keep the service in the foreground
    private int foregroundCount;
    /**
     * Wall-clock milliseconds of the last status change or load, compared with lastSaveTime. Both
     * start at 0, so a new service reports no unsaved changes until something changes.
     */
    private long lastChangeTime;
    /**
     * Set only when AudioCacheSaverReceiver receives SAVED for the file being saved, not when the
     * save is started.
     */
    private long lastSaveTime;
    /**
     * Uris of downloads this service is following and has not yet finished. Set to null again once
     * the last one is removed, so null means none are pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Cache file that backs cacheMap, or empty when none is active. It goes out with each download
     * so that download broadcasts can be matched back to the active cache.
     */
    String currentFilename = "";
    /**
     * Load to start once the running save ends. Each saver reply clears it after starting that
     * load, and a direct load of the same name clears it too.
     */
    private String pendingFilename = "";
    /**
     * Turns the map's deletion results into a DELETED broadcast, or into an ERROR broadcast whose
     * message holds the path that could not be deleted.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.sendDeleted(key, path);
                return;
            }
            AudioCacheService.this.sendErrorMessage(
                    key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path)
            );
        }
    };
    /**
     * Built when the service object is created, with the default size and the delete listener. The
     * status callback is only attached later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(
            AudioCacheService.defaultCacheSize(), this.deleteListener
    );
    /**
     * Each change stamps lastChangeTime, which is what makes hasUnsavedChanges true. It then
     * broadcasts STATUS_CHANGE with the enum name and uri, so receivers must parse the name back
     * into the enum.
     */
    private CacheStatusCallback statusCallback = new CacheStatusCallback() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.syvavio.blackpink_all_wallpaper_songs.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.STATUS", status.name());
            i.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILE", uri);
            AudioCacheService.this.broadcastManager.sendBroadcast(i);
            if (AudioCacheService.this.callback != null) {
                AudioCacheService.this.callback.onStatusChanged(uri, status);
            }
        }
    };

/**
 * Sets up the broadcast manager, the notification channel and the cache map, then registers the
 * four local receivers. Each receiver is only created while its field is null, so repeated calls
 * never register a receiver twice.
 */
@Override
public void onCreate() {
    super.onCreate();

    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    this.notificationManager = (NotificationManager) getSystemService(
            Context.NOTIFICATION_SERVICE
    );

    // From API 26 on, a notification needs a channel. notificationBuilder uses the id
    // "audio_cache", so this channel must exist before the first download shows its notification.
    // Low importance, hidden on the lock screen, no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET
        );
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);
        this.notificationManager.createNotificationChannel(
                channel
        );
    }

    // Swaps a null map, or the shared EMPTY map, for a fresh one, so the status callback below is
    // never attached to the shared EMPTY instance.
    if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY
    ) {
        this.cacheMap = new AudioCacheMap(
                AudioCacheService.defaultCacheSize(), this.deleteListener
        );
    }
    // Attached only here, after the map is guaranteed to exist. Until now the map built in the
    // field initializer reports status changes to nobody.
    this.cacheMap.statusCallback = this.statusCallback;

    if (this.downloaderReceiver == null) {
        // Listens for all five FileDownloader results. Because the filter lists the DEFAULT
        // category, intents that carry that category still match.
        IntentFilter intentFilter = new IntentFilter(
                "com.syvavio.blackpink_all_wallpaper_songs.FileDownloader.broadcast.DOWNLOADED"
        );
        intentFilter.addAction("com.syvavio.blackpink_all_wallpaper_songs.FileDownloader.broadcast.DOWNLOADING");
        intentFilter.addAction("com.syvavio.blackpink_all_wallpaper_songs.FileDownloader.broadcast.PROGRESS");
        intentFilter.addAction("com.syvavio.blackpink_all_wallpaper_songs.FileDownloader.broadcast.CANCELLED");
        intentFilter.addAction("com.syvavio.blackpink_all_wallpaper_songs.FileDownloader.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        this.downloaderReceiver = new FileDownloaderReceiver();
        this.broadcastManager.registerReceiver(
                this.downloaderReceiver, intentFilter
        );
    }
    if (this.saverReceiver == null) {
        IntentFilter intentFilter = new IntentFilter(
                "com.syvavio.blackpink_all_wallpaper_songs.AudioCacheSaver.broadcast.SAVED"
        );
        intentFilter.addAction("com.syvavio.blackpink_all_wallpaper_songs.AudioCacheSaver.broadcast.CANCELLED");
        intentFilter.addAction("com.syvavio.blackpink_all_wallpaper_songs.AudioCacheSaver.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        this.saverReceiver = new AudioCacheSaverReceiver();
        this.broadcastManager.registerReceiver(
                this.saverReceiver, intentFilter
        );
        // Starts with no save marked in progress, so the first startSaver call is not blocked by a
        // stale name.
        this.savingFilename = "";
    }
    if (this.loaderReceiver == null) {
        IntentFilter intentFilter = new IntentFilter(
                "com.syvavio.blackpink_all_wallpaper_songs.AudioCacheLoader.broadcast.LOADED"
        );
        intentFilter.addAction("com.syvavio.blackpink_all_wallpaper_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        intentFilter.addAction("com.syvavio.blackpink_all_wallpaper_songs.AudioCacheLoader.broadcast.CANCELLED");
        intentFilter.addAction("com.syvavio.blackpink_all_wallpaper_songs.AudioCacheLoader.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        this.loaderReceiver = new AudioCacheLoaderReceiver();
        this.broadcastManager.registerReceiver(
                this.loaderReceiver, intentFilter
        );
        // Starts with no load marked in progress, so the first loadCache call for any name goes
        // through.
        this.loaderFilename = "";
    }
    // Updater replies report downloads that were recorded into a cache file other than the active
    // one; see AudioCacheUpdaterReceiver.
    if (this.updaterReceiver == null) {
        IntentFilter intentFilter = new IntentFilter(
                "com.syvavio.blackpink_all_wallpaper_songs.AudioCacheUpdater.broadcast.SAVED"
        );
        intentFilter.addAction("com.syvavio.blackpink_all_wallpaper_songs.AudioCacheUpdater.broadcast.CANCELLED");
        intentFilter.addAction("com.syvavio.blackpink_all_wallpaper_songs.AudioCacheUpdater.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        this.updaterReceiver = new AudioCacheUpdaterReceiver();
        this.broadcastManager.registerReceiver(
                this.updaterReceiver, intentFilter
        );
    }
}

    /**
     * Unregisters the receivers first, so no late helper reply reaches a service that is going
     * away. Clearing savingFilename before saveIfChanged means a save of the current file still
     * starts even if one was already running. The saver's SAVED reply is no longer received after
     * this, so lastSaveTime is not updated. Finally it detaches both callbacks from the map, which
     * may live on in the static registry, so the map does not call back into this destroyed
     * service.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(
                    this.downloaderReceiver
            );
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loaderFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusCallback = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only make sure the service is running,
     * and unknown actions are ignored. START_NOT_STICKY means the system does not restart the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.syvavio.blackpink_all_wallpaper_songs.AudioCache.action.START")) {
            if (action.equals("com.syvavio.blackpink_all_wallpaper_songs.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFilename. For example, with
                // currentFilename "a.cache" a bare SAVE_CACHE saves "a.cache"; if both are empty,
                // startSaver ignores the empty name.
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                // Saves unless ONLY_IF_CHANGED is true and nothing has changed since the last
                // confirmed save.
                if (!intent.getBooleanExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
                    this.saveCache(filename);
                }
            } else if (action.equals("com.syvavio.blackpink_all_wallpaper_songs.AudioCache.action.LOAD_CACHE")) {
                String requested = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILENAME");
                // Uses the same fallback as SAVE_CACHE, and loadCache drops an empty result.
                String filename = (requested == null || requested.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0 ? this.currentFilename : requested;
                this.loadCache(filename);
            } else if (!action.equals("com.syvavio.blackpink_all_wallpaper_songs.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.syvavio.blackpink_all_wallpaper_songs.AudioCache.action.DOWNLOAD")) {
                    // The boolean result of download is not used here; the outcome is reported
                    // through broadcasts.
                    this.download(intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FROM_URI"), intent.getBooleanExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.OVERWRITE", false), intent.getBooleanExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.AUTOPLAY", false), intent.getParcelableExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.syvavio.blackpink_all_wallpaper_songs.AudioCache.action.DELETE")) {
                    // Removes the cached file for FROM_URI; the result again reaches clients only
                    // through DELETED or ERROR broadcasts.
                    this.delete(intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance, through which clients call
        // the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    static int defaultCacheSize() {
        // Capacity argument passed to every AudioCacheMap the service creates.
        return 1024;
    }

    /**
     * Counts one more running download. Every call uses the same notification id, so concurrent
     * downloads share one foreground notification; each call must be matched by one
     * finishDownload.
     */
    private void showForeground(Notification notification) {
        this.foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Created lazily on first use and then reused, so later calls only change the text and
     * progress. It is ongoing and alerts only once, so progress updates do not sound again.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (this.downloadNotification == null) {
            this.downloadNotification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return this.downloadNotification;
    }

    /**
     * For example, a change at 5000 ms and a confirmed save at 4000 ms gives true; a SAVED reply
     * at 6000 ms makes it false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            // Saves into currentFilename; startSaver ignores the call if that name is empty or is
            // already being saved.
            this.startSaver(this.currentFilename, this.cacheMap);
        }
    }

    private void addPending(String uri) {
        // The set is created lazily and removePending sets it back to null, so an empty set is
        // never kept.
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(uri);
    }

    private void removePending(String uri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(uri);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    final boolean isPending(String uri) {
        // A null uri or a null set both count as not pending.
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    /**
     * Balances showForeground. When the count reaches zero, the cache is saved if it changed and
     * the notification is removed, because stopForeground(true) removes it. Clamping to zero means
     * an extra call cannot leave the count negative, which would otherwise keep a later download's
     * foreground alive too long.
     */
    private void finishDownload() {
        this.foregroundCount--;
        if (this.foregroundCount <= 0) {
            this.foregroundCount = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }

    // Returns the last path segment, accepting either slash as separator
    static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        // The forward slash is tried first, and a backslash only when there is no forward slash.
        // So "x/y.mp3" gives "y.mp3", "C:\dir\y.mp3" gives "y.mp3", "a\b/c" gives "c", a name
        // without separators comes back unchanged and a trailing separator gives "".
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            index++;
            path = path.substring(index);
        }
        return path;
    }

    /**
     * Used when a finished download belongs to a cache file other than the active one.
     * AudioCacheUpdater is started to record it into that file, and its reply arrives at
     * AudioCacheUpdaterReceiver. All three strings must be non-empty, otherwise nothing is sent.
     */
    private void sendUpdateRequest(String audioCacheFilename, String key, String path, Intent source) {
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.syvavio.blackpink_all_wallpaper_songs.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                // Copies the downloader's extras, such as AUTOPLAY and the autoplay intent, so the
                // updater's reply can still trigger autoplay. The three puts below then override
                // the cache filename, key and path.
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            intent.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.KEY", key);
            intent.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.PATH", path);
            // ContextCompat starts a foreground service on API 26 and later and falls back to
            // startService before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Adopts a cache map loaded from another file, then deletes that file
    private boolean mergeAndDelete(String filename) {
        // Only a non-empty name other than the active cache file is merged. It must already be in
        // the static registry, otherwise nothing changes and false is returned.
        if (filename != null && filename.length() > 0 && !filename.equals(this.currentFilename)) {
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map != null) {
                map.deleteListener = this.deleteListener;
                map.statusCallback = this.statusCallback;
                // Copies the active entries into the loaded map, so entries from both files
                // survive once the loaded map becomes the active one.
                if (map != this.cacheMap && this.cacheMap != null) {
                    map.mergeFrom(this.cacheMap);
                }
                this.cacheMap = map;
                // The merged map is registered under currentFilename, not under the loaded name,
                // so the next save writes it into the active file.
                AudioCacheService.registerCacheMap(this.currentFilename, this.cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs as a task whose result is ignored.
                File file = getFileStreamPath(filename);
                String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(
                            new FileDeleteTask.DeleteResultCallback() {
                                @Override
                                public final void onResult(boolean success) {
                                }
                            }
                    ).execute(absolutePath);
                }
                // The merged file is recorded as not found and its registry entry is removed, so a
                // later lookup by that name no longer finds the merged map.
                AudioCacheService.markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the boolean "notfound_" plus the filename into the private "AudioCacheService"
     * preferences. apply writes to disk in the background, and an empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the file unless that same file is already loading; the result
     * arrives in AudioCacheLoaderReceiver, which clears loaderFilename. A load for a different
     * name replaces loaderFilename, so replies for the earlier name no longer match.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loaderFilename)
        ) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILENAME", filename);
            this.loaderFilename = filename;
            this.startService(intent);
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * Saves the active map under the given name; the map itself is registered under that name in
     * startSaver.
     */
    final void saveCache(String filename) {
        this.startSaver(filename, this.cacheMap);
    }

    /**
     * Makes filename the active cache. If no map is registered for it, a fresh empty map is
     * created, registered and loaded from disk. Otherwise the registered map is rewired to this
     * service and, when replace is true, the current entries are merged into it. currentFilename
     * is updated in both cases.
     */
    final void activateCache(String filename, boolean replace) {
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        if (map == null) {
            this.cacheMap = new AudioCacheMap(
                    AudioCacheService.defaultCacheSize(), this.deleteListener
            );
            this.cacheMap.statusCallback = this.statusCallback;
            AudioCacheService.registerCacheMap(filename, this.cacheMap);
            this.loadCache(filename);
        } else {
            map.deleteListener = this.deleteListener;
            map.statusCallback = this.statusCallback;
            if (replace && this.cacheMap != null && map != this.cacheMap) {
                map.mergeFrom(this.cacheMap);
            }
            this.cacheMap = map;
        }
        this.currentFilename = filename;
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        // These setters do nothing once onDestroy has cleared the map. Each change that reaches
        // the map goes through statusCallback and so marks the cache as changed.
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(uri, status);
        }
    }

    public final void setNumber(String uri, int number) {
        if (this.cacheMap != null) {
            this.cacheMap.setNumber(uri, number);
        }
    }

    public final void setFlag(String uri, boolean flag) {
        if (this.cacheMap != null) {
            this.cacheMap.setFlag(uri, flag);
        }
    }

    public final void setNumberAndStatus(String uri, int number, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setNumberAndStatus(uri, number, status);
        }
    }

    /**
     * Returns true when the uri is already pending, already cached on disk or handed to
     * FileDownloader, and false for no map, no uri or no network. The foreground notification is
     * shown before any check, so every early return calls finishDownload to balance the count. The
     * pending check comes first, so a repeated request for a running download adds no foreground
     * count.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent onFinish) {
        if (this.isPending(uri)) {
            return true;
        }
        this.showForeground(this.notificationBuilder().setContentText("").build());
        if (this.cacheMap == null || uri == null || uri.length() <= 0) {
            this.finishDownload();
            return false;
        }
        // Without overwrite, a cached entry whose file still exists is reported as READY and
        // ALREADY_IN_CACHE. An entry whose file has gone falls through and is downloaded again.
        if (!overwrite && this.cacheMap.isCached(uri)) {
            String path = this.cacheMap.getPath(uri);
            if (new File(path).exists()
            ) {
                this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                this.sendAlreadyInCache(uri, path);
                this.finishDownload();
                return true;
            }
        }
        if (!NetworkChecker.isAvailable()
        ) {
            this.finishDownload();
            return false;
        }
        // The entry is QUEUED before the directory and path are prepared. mkdirs also returns
        // false when the directory already exists, so its result is not checked.
        this.cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
        new File(this.cacheMap.getDirectory()).mkdirs();
        // The reserved path is stored on the entry, and TO_PATH then reads it back through
        // getPath.
        String path = this.cacheMap.reservePath(uri);
        this.cacheMap.setPathFor(uri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FROM_URI", uri);
        intent.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.TO_PATH", this.cacheMap.getPath(uri));
        intent.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.AUTOPLAY", autoplay);
        // Echoed back by the downloader's broadcasts, so FileDownloaderReceiver can tell whether a
        // result belongs to the active cache file.
        intent.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.TIMESTAMP", System.currentTimeMillis());
        if (onFinish != null) {
            intent.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.AUTOPLAY_INTENT", onFinish);
        }
        // The downloader always gets OVERWRITE false; the caller's overwrite flag only decides
        // whether the cached-file check above is skipped.
        intent.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<String>();
        // Audio types are accepted, but an HTML response is listed as unacceptable to the
        // downloader.
        unacceptable.add("text/html");
        intent.putStringArrayListExtra(
                "com.syvavio.blackpink_all_wallpaper_songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable
        );
        this.startService(intent);
        // Marked pending after the downloader is started. The DOWNLOADING broadcast adds the uri
        // again, which a set ignores.
        this.addPending(uri);
        return true;
    }

    public final boolean download(String uri) {
        // Plain download: no overwrite, no autoplay, no completion intent.
        return this.download(uri, false, false, null);
    }

    /**
     * Returns false when there is no map, no uri, no network or no cached entry. Returns true
     * once the deletion has been handled or started, even though the file removal finishes later
     * on the task.
     */
    public final boolean delete(final String uri) {
        if (this.cacheMap == null || uri == null || uri.length() <= 0 || !NetworkChecker.isAvailable() || !this.cacheMap.isCached(uri)
        ) {
            return false;
        }
        // An entry that is cached but has no path counts as handled, with nothing deleted and no
        // broadcast.
        final String path = this.cacheMap.getPath(uri);
        if (path == null || path.length() <= 0
        ) {
            return true;
        }
        if (new File(path).exists()
        ) {
            // The file is removed by a FileDeleteTask. The callback goes through the service
            // setters, so it does nothing to the map if the service has been destroyed in the
            // meantime. On success the entry is unflagged, set READY and a DELETED broadcast goes
            // out; on failure an ERROR message names the path.
            new FileDeleteTask(
                    new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                AudioCacheService.this.setFlag(uri, false);
                                AudioCacheService.this.setStatus(
                                        uri, CacheItem.Status.READY
                                );
                                AudioCacheService.this.sendDeleted(uri, path);
                            } else {
                                AudioCacheService.this.sendErrorMessage(
                                        uri,
                                        AudioCacheService.this.getString(
                                                R.string.unable_to_delete_file, path
                                        )
                                );
                            }
                        }
                    }
            ).execute(path);
        } else {
            // The file is already gone, so the entry is only reset, with no DELETED broadcast.
            this.cacheMap.setFlag(uri, false);
            this.cacheMap.setStatus(uri, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * A null map removes the entry for that name, and an empty or null name is ignored without
     * creating the registry.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0
        ) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a registry not yet created, or for a name with no
     * map.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0
        ) {
            if (cacheMaps != null
            ) {
                map = cacheMaps.get(filename);
            }
        }
        return map;
    }

    /**
     * The intent carries only the filename, so the map is first placed in the static registry
     * under that name. A save is skipped for an empty name, a null map, or a name that is already
     * being saved.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFilename)
        ) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(filename, map);
            intent.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILENAME", filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Sent when download finds an existing file, so clients can use the path without waiting for a
     * download.
     */
    private void sendAlreadyInCache(String uri, String path) {
        Intent i = new Intent();
        i.setAction("com.syvavio.blackpink_all_wallpaper_songs.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FROM_URI", uri);
        i.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent when the downloader reports that a transfer has started.
     */
    private void sendDownloading(String uri, String path) {
        Intent i = new Intent();
        i.setAction("com.syvavio.blackpink_all_wallpaper_songs.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FROM_URI", uri);
        i.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent once a download is recorded, either directly for the active cache or after
     * AudioCacheUpdater has saved it into another cache file.
     */
    final void sendDownloaded(String uri, String path) {
        Intent i = new Intent();
        i.setAction("com.syvavio.blackpink_all_wallpaper_songs.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FROM_URI", uri);
        i.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(i);
    }

    final void sendDeleted(String uri, String path) {
        Intent i = new Intent();
        i.setAction("com.syvavio.blackpink_all_wallpaper_songs.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FROM_URI", uri);
        i.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Generic error broadcast with an empty FILE and no ERROR_MESSAGE, used when there is no text
     * to report.
     */
    final void sendError() {
        Intent i = new Intent();
        i.setAction("com.syvavio.blackpink_all_wallpaper_songs.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILE", "");
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Error broadcast that carries a message and the key or file it concerns.
     */
    final void sendErrorMessage(String file, String message) {
        Intent i = new Intent();
        i.setAction("com.syvavio.blackpink_all_wallpaper_songs.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.ERROR_MESSAGE", message);
        i.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILE", file);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Announces that a cache file has been loaded or merged and is now active.
     */
    final void sendLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.syvavio.blackpink_all_wallpaper_songs.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Reused for cancelled saves and cancelled loads; only the filename tells them apart.
     */
    final void sendCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.syvavio.blackpink_all_wallpaper_songs.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * These getters fall back to an empty item, false or "" when there is no map, as after
     * onDestroy.
     */
    public final CacheItem getItem(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isTracked(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(uri);
        }
        return false;
    }

    public final String getPath(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(uri);
        }
        return "";
    }

    public final String getDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        }
        return "";
    }

    public final String createTempPath(String filename) {
        if (this.cacheMap != null) {
            return this.cacheMap.createTempPath(filename);
        }
        return "";
    }

    /**
     * Handles replies from AudioCacheSaver and ignores those for any file other than
     * savingFilename. Only SAVED stamps lastSaveTime, so a cancelled or failed save leaves the
     * changes marked unsaved. Every outcome clears savingFilename and starts any queued load, so a
     * load waiting on the save cannot stay stuck.
     */
    public class AudioCacheSaverReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syvavio.blackpink_all_wallpaper_songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.syvavio.blackpink_all_wallpaper_songs.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(i);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0
                    ) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.syvavio.blackpink_all_wallpaper_songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.sendCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0
                    ) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.syvavio.blackpink_all_wallpaper_songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0
                    ) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. A LOADED reply with MERGE_AND_DELETE merges the
     * loaded map into the active cache. Otherwise the reply only counts when it names the current
     * file, which is then activated with its old entries merged in. Either path stamps
     * lastChangeTime, so the next saveIfChanged writes the result back.
     */
    public class AudioCacheLoaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syvavio.blackpink_all_wallpaper_songs.AudioCacheLoader.broadcast.LOADED".equals(action)
            ) {
                String filename = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILENAME");
                if (filename != null && filename.length() > 0
                ) {
                    if (intent.getBooleanExtra(
                            "com.syvavio.blackpink_all_wallpaper_songs.extra.MERGE_AND_DELETE", false
                    )) {
                        if (AudioCacheService.this.mergeAndDelete(filename)
                        ) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.sendLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)
                    ) {
                        AudioCacheService.this.activateCache(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFilename)) {
                            AudioCacheService.this.pendingFilename = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.sendLoaded(filename);
                        AudioCacheService.this.loaderFilename = "";
                    }
                    // Clears loaderFilename for a LOADED reply of the loading file even when
                    // neither branch above applied, such as a reply for a file that is no longer
                    // current.
                    if (filename.equals(AudioCacheService.this.loaderFilename)) {
                        AudioCacheService.this.loaderFilename = "";
                    }
                }
            } else if ("com.syvavio.blackpink_all_wallpaper_songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)
            ) {
                String filename = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loaderFilename)) {
                    // A cancelled load is only reported when it is the load this service is
                    // waiting for.
                    AudioCacheService.this.sendCancelled(filename);
                    AudioCacheService.this.loaderFilename = "";
                }
            } else if ("com.syvavio.blackpink_all_wallpaper_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)
            ) {
                String filename = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILENAME");
                // A missing file during a merge is only recorded in preferences and is not
                // reported as an error; for a normal load it becomes an error broadcast.
                if (intent.getBooleanExtra(
                        "com.syvavio.blackpink_all_wallpaper_songs.extra.MERGE_AND_DELETE",
                        false
                )) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loaderFilename)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loaderFilename = "";
                }
            } else if ("com.syvavio.blackpink_all_wallpaper_songs.AudioCacheLoader.broadcast.ERROR".equals(action)
            ) {
                String filename = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILENAME");
                // An error is reported only for a normal load that matches loaderFilename. Errors
                // during a merge are ignored and leave loaderFilename as it is.
                if (!(intent.getBooleanExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.MERGE_AND_DELETE", false)
                        || filename == null || !filename.equals(AudioCacheService.this.loaderFilename))) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loaderFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that were recorded into a non-active cache
     * file. SAVED fires the autoplay intent if there is one, and a cancelled intent is ignored. It
     * releases the uri's foreground slot when the uri is pending and always sends DOWNLOADED.
     * CANCELLED and ERROR only release the pending slot and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver
extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syvavio.blackpink_all_wallpaper_songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.PATH");
                    if (intent.getBooleanExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.AUTOPLAY", false)) {
                        PendingIntent onFinish = intent.getParcelableExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.AUTOPLAY_INTENT");
                        if (onFinish != null) {
                            try {
                                onFinish.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.sendDownloaded(key, path);
                        AudioCacheService.this.finishDownload();
                    } else {
                        AudioCacheService.this.sendDownloaded(key, path);
                    }

                }
            } else if ("com.syvavio.blackpink_all_wallpaper_songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.finishDownload();
                }
            } else if ("com.syvavio.blackpink_all_wallpaper_songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.finishDownload();
                }
            }
        }
    }

    public class FileDownloaderReceiver
extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast belongs to the active instance when its AUDIO_CACHE_FILENAME equals
            // currentFilename. Results for other cache files are still applied to the current map
            // when that map tracks the uri.
            String action = intent.getAction();
            String audioFilename = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.AUDIO_CACHE_FILENAME");
            boolean activeInstance = audioFilename != null && audioFilename.equals(AudioCacheService.this.currentFilename);
            if ("com.syvavio.blackpink_all_wallpaper_songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (activeInstance || AudioCacheService.this.cacheMap.isTracked(fromUri))
                ) {
                    String toPath = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.TO_PATH");
                    // Marks the entry DOWNLOADING and adds the uri to pending, so a download
                    // started outside download() also gets its finish handled. The progress
                    // notification itself is changed only by PROGRESS broadcasts.
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPending(fromUri);
                    AudioCacheService.this.sendDownloading(fromUri, toPath);
                }
            }
            if ("com.syvavio.blackpink_all_wallpaper_songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeInstance || AudioCacheService.this.cacheMap.isTracked(fromUri)
                    ) {
                        String toPath = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.TO_PATH");
                        // The finished file is flagged and set DOWNLOADED before autoplay fires,
                        // so anything the autoplay intent starts sees the entry as ready.
                        AudioCacheService.this.cacheMap.setFlag(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(
                                fromUri, CacheItem.Status.DOWNLOADED
                        );
                        boolean autoplay = intent.getBooleanExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent onFinish = intent.getParcelableExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.AUTOPLAY_INTENT");
                            if (onFinish != null) {
                                try {
                                    onFinish.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Only downloads for the active file, or ones this service follows,
                        // release a foreground slot. For example, with two pending downloads the
                        // first DOWNLOADED leaves the count at 1 and the notification stays up.
                        boolean mainInstance = activeInstance || AudioCacheService.this.isPending(
                                fromUri
                        );
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.sendDownloaded(fromUri, toPath);
                        if (mainInstance) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    // For another cache file the result is also handed to AudioCacheUpdater, even
                    // if the current map was updated above. That updater's SAVED reply then sends
                    // a second DOWNLOADED for the same uri.
                    if (!activeInstance) {
                        String toPath = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.TO_PATH");
                        AudioCacheService.this.sendUpdateRequest(
                                audioFilename, fromUri, toPath, intent
                        );
                    }
                }
            } else if ("com.syvavio.blackpink_all_wallpaper_songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (activeInstance || AudioCacheService.this.cacheMap.isTracked(fromUri))
                ) {
                    // Byte counts are narrowed to int for setProgress, so the bar is only accurate
                    // while both fit in an int. The text shows the target file's last path
                    // segment.
                    long progress = intent.getLongExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.TO_PATH");
                    String message = toPath != null ? AudioCacheService.fileNameOf(toPath) : "";
                    Notification notification = AudioCacheService.this.notificationBuilder().setContentText(
                            message
                    ).setProgress(
                            (int) total, (int) progress, false
                    ).build();
                    // Posting with the same id used by startForeground updates the foreground
                    // notification in place.
                    AudioCacheService.this.notificationManager.notify(
                            R.id.audio_download_notification, notification
                    );
                }
            } else if ("com.syvavio.blackpink_all_wallpaper_songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (activeInstance || AudioCacheService.this.cacheMap.isTracked(fromUri))
                ) {
                    // A cancelled entry is set CANCELLED, and its foreground slot is released only
                    // for the active file or a pending uri. Unlike ERROR, no broadcast is sent.
                    AudioCacheService.this.cacheMap.setStatus(
                            fromUri, CacheItem.Status.CANCELLED
                    );
                    if (activeInstance || AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            } else if ("com.syvavio.blackpink_all_wallpaper_songs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (activeInstance || AudioCacheService.this.cacheMap.isTracked(fromUri))
                ) {
                    AudioCacheService.this.cacheMap.setStatus(
                            fromUri, CacheItem.Status.ERROR
                    );
                    String message = intent.getStringExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is sent in the FILE extra of the ERROR
                    // broadcast; without one, sendError sends an empty FILE.
                    if (message != null && message.length() > 0
                    ) {
                        Intent i = new Intent();
                        i.setAction("com.syvavio.blackpink_all_wallpaper_songs.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.syvavio.blackpink_all_wallpaper_songs.extra.FILE", message);
                        AudioCacheService.this.broadcastManager.sendBroadcast(i);
                    } else {
                        AudioCacheService.this.sendError();
                    }
                    if (activeInstance || AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

}
