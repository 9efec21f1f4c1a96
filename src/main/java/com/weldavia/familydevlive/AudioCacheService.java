/*
 * Keeps the audio cache map for the current cache file in memory and drives the separate services
 * that download, load, save and update cache files, talking to them through local broadcasts.
 * Callers send action intents to onStartCommand or bind and call the CacheOperations methods.
 * download() starts FileDownloader and counts the download as active. The downloader's result
 * broadcasts update entry statuses, report to listeners and, once the count falls to zero, save
 * the map if it changed and leave the foreground. Loads and saves run in AudioCacheLoader and
 * AudioCacheSaver; loadingFileName and savingFileName stop a repeat request for the name already
 * in flight. Finished downloads that belong to a cache file other than the current one are passed
 * to AudioCacheUpdater.
 */
package com.weldavia.familydevlive;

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

public class AudioCacheService extends Service implements CacheOperations {
    /**
     * Actions accepted by onStartCommand. START and SET_ITEM match a branch but run no code, so
     * they only start the service.
     */
    public static final String ACTION_START = "com.weldavia.familydevlive.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.weldavia.familydevlive.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.weldavia.familydevlive.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.weldavia.familydevlive.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.weldavia.familydevlive.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.weldavia.familydevlive.AudioCache.action.DELETE";

    /**
     * Extras read from or written to the intents exchanged with the downloader, loader, saver and
     * updater services, and with this service's own broadcasts.
     */
    public static final String EXTRA_FROM_URI       = "com.weldavia.familydevlive.extra.FROM_URI";
    public static final String EXTRA_TO_PATH        = "com.weldavia.familydevlive.extra.TO_PATH";
    public static final String EXTRA_MERGE_AND_DELETE = "com.weldavia.familydevlive.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ERROR_MESSAGE = "com.weldavia.familydevlive.extra.ERROR_MESSAGE";

    public static final String EXTRA_FILENAME = "com.weldavia.familydevlive.extra.FILENAME";
    public static final String EXTRA_FILE = "com.weldavia.familydevlive.extra.FILE";
    public static final String EXTRA_STATUS = "com.weldavia.familydevlive.extra.STATUS";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.weldavia.familydevlive.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUTOPLAY = "com.weldavia.familydevlive.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.weldavia.familydevlive.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.weldavia.familydevlive.extra.OVERWRITE";

    /**
     * Every broadcast this service sends goes through LocalBroadcastManager with one of these
     * actions plus CATEGORY_DEFAULT. A receiver's filter must include that category to match.
     */
    public static final String BROADCAST_PREFIX = "com.weldavia.familydevlive.AudioCache.broadcast.";

    public static final String BROADCAST_STATUS_CHANGED = BROADCAST_PREFIX + "STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    public static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int cacheSize() {
        return 1024;
    }

    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Registry of cache maps keyed by cache file name. It is static, so all instances share it,
     * and putCache creates it lazily. A ConcurrentHashMap rejects null keys and values, so
     * putCache checks the name and removes the entry when the map is null.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * Cache file that cacheMap belongs to. It stays empty until setCurrent or a load picks one.
     * download() attaches it to each download so results can be tied back to the right map.
     */
    private String currentFileName = "";
    /**
     * Name being saved right now. startSave sets it, and the saver's SAVED, CANCELLED or ERROR
     * result for that name clears it. While it is set, a second save of the same name is skipped.
     */
    private String savingFileName;
    /**
     * Start time of the running save. On success it is copied into lastSaved instead of the finish
     * time, so changes made during the save still count as unsaved.
     */
    private long saveStarted;
    private long lastSaved;
    private long lastChanged;
    /**
     * Name being loaded. A LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast for it clears it.
     * While it matches, loadFile skips a repeat request.
     */
    private String loadingFileName;
    /**
     * Load to start once the running save ends; each of the three saver results checks it. It is
     * cleared once used, or when loadFile starts that same name.
     */
    private String pendingLoadName = "";
    /**
     * URIs whose downloads this service started or saw begin. The set is created on the first add
     * and set back to null when it empties, so null means there are none.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification. The result handlers reset it to
     * zero whenever it would drop below zero.
     */
    private int activeDownloads;

    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    private CacheOperations.StatusListener listener;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Reports a delete the map carried out. Success broadcasts DELETED with the key and path.
     * Failure broadcasts ERROR with a localised message naming the path. Every map that becomes
     * current is given this listener.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Working map for currentFileName. Switches and merges replace it, and onDestroy sets it to
     * null, so every forwarding method checks it for null first.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(cacheSize(),deleteListener);

    /**
     * Handles the loader's results. A LOADED broadcast with the merge flag folds the current map
     * into the loaded one and discards the loaded file. A plain LOADED for the current name makes
     * the loaded map current. The other results clear loadingFileName for the name in flight and
     * report to listeners.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.weldavia.familydevlive.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Broadcasts without a name are ignored. An empty name would otherwise match the
                // initial empty currentFileName and loadingFileName.
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false)) {
                        // Merge the loaded cache into the current one, then drop its file
                        boolean merged = false;
                        // Merging the current file into itself is skipped, and no LOADED broadcast
                        // follows.
                        if (!fileName.equals(currentFileName)) {
                            // Only a map registered under this name is merged. If none is
                            // registered, nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap map = getCache(fileName);
                            if (map != null) {
                                // The loaded map takes over this service's listeners before it
                                // becomes current, so its later status changes and deletes are
                                // reported here.
                                map.deleteListener = deleteListener;
                                map.statusListener = statusCallback;

                                if (map != cacheMap && cacheMap != null) {
                                    // merge is called on the loaded map with the current map. The
                                    // loaded map then replaces cacheMap and is registered under
                                    // the current name, not under the merged file's name.
                                    map.merge(cacheMap);
                                }

                                cacheMap = map;
                                putCache(currentFileName,cacheMap);

                                // The merged file is deleted on a background task whose result is
                                // ignored. The name is then flagged not found and dropped from the
                                // registry, so a later mergeAndDelete of the same name does
                                // nothing.
                                File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    }).execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (caches != null) {
                                    caches.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping lastChanged makes isChanged true, so the next
                            // saveCurrentCache writes out the merged map.
                            lastChanged = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Plain loads of any name other than the current one only end the load.
                        // checkMemory is true, so if the loaded map is a different object, entries
                        // added to the in-memory map while loading are merged into it.
                        switchCurrent(fileName,true);

                        // A queued load of this same name is no longer needed once it has arrived.
                        if (fileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }

                        lastChanged = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // This is cleared only after switchCurrent. If no map is registered for
                        // the name, the loadFile call inside switchCurrent is skipped rather than
                        // starting the same load again.
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.weldavia.familydevlive.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Cancellations for any name other than the one being loaded are ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.weldavia.familydevlive.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge source is flagged so mergeAndDelete will not try it again. A
                // missing plain load sends a bare error instead.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false)) {
                    markNotFound(AudioCacheService.this,fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.weldavia.familydevlive.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors while loading a merge source are ignored and set no flag, so the same
                // merge can be requested again.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles the saver's results for the name in savingFileName. SAVED stamps lastSaved and
     * broadcasts SAVED; CANCELLED and ERROR broadcast their own result. All three clear
     * savingFileName and then start any load queued in pendingLoadName. Results for other names
     * are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.weldavia.familydevlive.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stores the start time. Worked example: a save starts at 100, a status change
                    // comes at 150 and SAVED arrives at 200. lastSaved becomes 100, which is still
                    // below lastChanged at 150, so isChanged stays true.
                    lastSaved = saveStarted;

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME,fileName);
                    broadcastManager.sendBroadcast(broadcast);

                    // Cleared before the queued load starts, so a new save of this name is no
                    // longer blocked.
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        // loadFile clears pendingLoadName itself when it starts that name. The
                        // reset after the call also covers a load skipped because the name was
                        // already loading.
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.weldavia.familydevlive.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.weldavia.familydevlive.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;


    /**
     * Given to every map that becomes current. Each status change stamps lastChanged, broadcasts
     * STATUS_CHANGE with the status name and URI, and then tells the listener if one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChanged = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS,status.name());
            intent.putExtra(EXTRA_FILE,fromUri);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(fromUri,status);
            }
        }
    };

    /**
     * Follows the downloader's broadcasts for each URI. A result is applied when it carries the
     * current cache file name or the current map reports the URI available. A final DOWNLOADED,
     * CANCELLED or ERROR result for a counted download removes it from pendingDownloads and lowers
     * activeDownloads. When the count reaches zero, the map is saved if changed and the foreground
     * ends.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean current = false;
            // This is the cache file name download() attached. It ties each result to the map that
            // was current when the download began.
            String fileName = intent.getStringExtra("com.weldavia.familydevlive.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentFileName)) {
                current = true;
            }
            if ("com.weldavia.familydevlive.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isAvailable(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // A download started elsewhere, or before a cache switch, is added to
                        // pendingDownloads here. Adding a URI already in the set changes nothing.
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPending(fromUri);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_DOWNLOADING);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcast.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }

            }
            if ("com.weldavia.familydevlive.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isAvailable(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The autoplay intent is sent only after the entry is flagged and marked
                        // DOWNLOADED. A cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }
                        // Whether the download counts is decided before the URI is removed from
                        // pendingDownloads below, because isPending would return false afterwards.
                        boolean pending = false;
                        if (current || isPending(fromUri)) {
                            pending = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // When the last counted download ends, the map is saved if it
                                // changed. stopForeground(true) then ends the foreground state and
                                // removes its notification.
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whenever the name is not the current file, even if the current map
                    // already took the result above. It hands the download to AudioCacheUpdater
                    // with all the original extras plus the cache name, key and path. The
                    // updater's broadcasts are handled in AudioCacheUpdaterReceiver.
                    if (!current) {
                        // Downloaded for another cache file: let the updater record it there
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent update = new Intent("com.weldavia.familydevlive.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            update.putExtras(intent.getExtras());
                            update.putExtra("com.weldavia.familydevlive.extra.AUDIO_CACHE_FILENAME", fileName);
                            update.putExtra("com.weldavia.familydevlive.extra.KEY", fromUri);
                            update.putExtra("com.weldavia.familydevlive.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }

                    }
                }
            } else if ("com.weldavia.familydevlive.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isAvailable(fromUri)) {
                        // Byte counts default to 0 when missing and are cast to int for
                        // setProgress.
                        long downloaded = intent.getLongExtra("com.weldavia.familydevlive.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.weldavia.familydevlive.extra.TOTAL_BYTES", 0);

                        String name = "";
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The notification shows only the last path segment. For example,
                        // /data/cache/track.mp3 gives track.mp3, and C:\a\b.mp3, with no forward
                        // slash, gives b.mp3. A bare track.mp3 with no separator is shown whole.
                        if (toPath != null) {
                            int lastSlash = toPath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = toPath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                name = toPath.substring(lastSlash + 1);
                            } else {
                                name = toPath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)total, (int)downloaded, false)
                                .build();
                        // Posts under the same id the foreground notification uses, so this
                        // replaces it. The builder is shared, so the text and progress set here
                        // stay on it until download() resets the text.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.weldavia.familydevlive.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isAvailable(fromUri)) {
                        // Cancelled and error results are counted the same way as DOWNLOADED: only
                        // when the name is current or the URI is pending.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.weldavia.familydevlive.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isAvailable(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        // A message from the downloader is broadcast in the EXTRA_FILE extra.
                        // Without one, the bare error with an empty EXTRA_FILE is sent.
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_FILE, message);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles results for downloads that AudioCacheUpdater recorded in a cache file other than the
     * current one. Each result for a pending URI removes it and lowers activeDownloads, saving and
     * leaving the foreground at zero. SAVED also sends the autoplay intent and broadcasts
     * DOWNLOADED whether or not the URI was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.weldavia.familydevlive.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.weldavia.familydevlive.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.weldavia.familydevlive.extra.PATH");
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.weldavia.familydevlive.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.weldavia.familydevlive.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.weldavia.familydevlive.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.weldavia.familydevlive.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Registers map under fileName, or removes the entry when map is null. A null or empty name is
     * ignored, and the registry is created on first use.
     */
    public static void putCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (map != null) {
                caches.put(fileName, map);
            } else {
                caches.remove(fileName);
            }
        }
    }

    /**
     * Returns the map registered under fileName. Returns null for a null or empty name, an unknown
     * name, or before anything has been registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                return caches.get(fileName);
            }
        }
        return null;
    }

    /**
     * Stores a notfound_ flag for fileName in this service's private preferences. apply writes it
     * asynchronously. mergeAndDelete reads the flag to skip that name. A null or empty name is
     * ignored.
     */
    private static void markNotFound(Context context,String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each download() call that starts a download adds one and enters the foreground with the
     * shared notification id. DOWNLOADED, CANCELLED and ERROR results subtract one. When the
     * count reaches zero, the cache is saved and the foreground notification is removed.
     */
    private void startDownloadNotification(Notification notification) {
        // startForeground runs on every started download, not only the first. Because the id is
        // the same each time, it keeps updating one notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification,notification);
    }
    /**
     * Registers map under fileName in the static registry, records the name and start time, then
     * starts AudioCacheSaver as a foreground service with the name. It does nothing for an empty
     * name, a null map, or a name already being saved. A save of a different name replaces
     * savingFileName, so only the latest save's result is acted on.
     */
    private void startSave(String fileName,AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCache(fileName,map);
                    intent.putExtra(EXTRA_FILENAME, fileName);

                    savingFileName = fileName;
                    saveStarted = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Saves the current map under fileName, which may differ from currentFileName, whether or not
     * anything changed.
     */
    private void saveCache(String fileName) {
        startSave(fileName,cacheMap);
    }

    /**
     * Saves under the current name only when a change came after the last completed save.
     */
    private void saveCurrentCache() {
        if (isChanged()) {
            startSave(currentFileName,cacheMap);
        }
    }

    /**
     * Error broadcast without details; EXTRA_FILE is empty.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE,"");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Tells listeners that a download was skipped because the file is already on disk, giving its
     * URI and path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Status changes and loads stamp lastChanged, and a finished save stamps lastSaved with the
     * time it started. The cache counts as changed only when a change follows the last save.
     */
    private boolean isChanged() {
        return lastChanged > lastSaved;
    }

    /**
     * Builds the shared builder once, on the audio_cache channel that onCreate creates on Android
     * O and later. The notification is ongoing, alerts only once and shows no timestamp. Callers
     * change its text and progress in place, so each build carries the last values set.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * If no map is registered under fileName, an empty one (with checkMemory, the map in memory)
     * is registered and an asynchronous load is started. Its LOADED broadcast calls this again
     * with checkMemory true. A registered map gets this service's listeners, and with checkMemory
     * the map being left is merged into it.
     */
    private void switchCurrent(String fileName,boolean checkMemory) {
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            // With checkMemory false, or no map at all, the switch starts from a new empty map.
            // With checkMemory true, the map in memory is kept and registered under the new name,
            // so its entries are the starting point until the load completes.
            if (!checkMemory || cacheMap == null) {
                cacheMap = new AudioCacheMap(cacheSize(),deleteListener);
            }
            cacheMap.statusListener = statusCallback;
            putCache(fileName,cacheMap);

            // Starts the load unless that name is already loading. Its LOADED result comes back
            // through AudioCacheLoaderReceiver.
            loadFile(fileName);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusCallback;

            if (checkMemory && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * Starts AudioCacheLoader for fileName and marks it as loading. It does nothing for an empty
     * name or when that name is already loading. A queued load of the same name is cleared, since
     * it is now running.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                startService(intent);

                if (fileName.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Announces a finished load or merge, giving the cache file name.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Error tied to a key. The key goes in EXTRA_FILE, and the second argument, a message in every
     * shown caller, goes in EXTRA_ERROR_MESSAGE.
     */
    final void broadcastError(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, toPath);
        broadcast.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel and the four local receivers before
     * any command runs. Each receiver is registered only if it is not already, and the saver and
     * loader receivers also reset their in-flight names.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Creates the audio_cache channel that notifications need on Android O and later. It has
        // low importance, with no lights, vibration, badge or lock-screen display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map, but onDestroy sets it to null. The shared
        // EMPTY map is replaced rather than used as the working map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusCallback;


        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weldavia.familydevlive.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.weldavia.familydevlive.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.weldavia.familydevlive.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.weldavia.familydevlive.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.weldavia.familydevlive.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weldavia.familydevlive.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.weldavia.familydevlive.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.weldavia.familydevlive.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weldavia.familydevlive.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.weldavia.familydevlive.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.weldavia.familydevlive.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.weldavia.familydevlive.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weldavia.familydevlive.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.weldavia.familydevlive.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.weldavia.familydevlive.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    /**
     * Receivers are removed first, so no results arrive during teardown. saveCurrentCache then
     * starts a saver if anything changed. Finally the map's listeners are detached so it no longer
     * calls into this instance, and the field is cleared.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Dispatches the action of a start intent and needs a non-null intent with a non-null action.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to the current cache file. If both are empty,
            // saveCache and loadFile ignore the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED, the save is skipped when isChanged is false; without it, the
            // save always starts.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Overwrite and autoplay default to false, and the autoplay PendingIntent may be
            // absent.
            download(fromUri, intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            delete(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * True only when fromUri is non-null and in pendingDownloads. It is false when the set is
     * null, which is how an empty set is stored.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Creates the set on first use. It is an ArraySet, so adding a URI twice keeps a single entry.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Forwards to the current map and does nothing once onDestroy has cleared it. The setters
     * below follow the same pattern.
     */
    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri,status);
        }
    }

    @Override
    public final void setSize(String fromUri, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(fromUri,size);
        }
    }

    @Override
    public final void setSize(String fromUri, int size, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setSize(fromUri,size,status);
        }
    }

    @Override
    public final void setFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri,flag);
        }
    }

    /**
     * Makes fileName the current cache file. A null name throws on length(); an empty or already
     * current name does nothing. With no current name yet, the map in memory is carried into
     * fileName. Otherwise the old map is registered and saved under the old name, and the switch
     * starts without its entries. With no map at all, it switches directly.
     */
    @Override
    public final void setCurrent(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCurrent(fileName,true);
                    return;
                }
                putCache(currentFileName,cacheMap);
                saveCache(currentFileName);
            }
            switchCurrent(fileName,false);
        }
    }

    /**
     * Asks AudioCacheLoader to load fileName with the merge flag; the loader receiver then does
     * the merge and removes the file. The request is skipped when the name is current or was
     * flagged by markNotFound. A null name throws on length(), and an empty one does nothing.
     */
    @Override
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notfound = false;

            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                notfound = prefs.getBoolean("notfound_" + fileName, false);
            }
            if (!notfound) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Starts a download without overwrite or autoplay.
     */
    @Override
    public final boolean download(String fromUri) {
        return download(fromUri,false,false,null);
    }

    /**
     * Returns true with no other effect when the URI is already pending. Returns false with no
     * map, an empty URI or no network. Returns true when the file is already on disk and
     * overwrite is false, or when the download was started; only a started download counts as
     * active and enters the foreground.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Without overwrite, an entry whose file still exists is marked READY and reported
                // as ALREADY_IN_CACHE. An entry whose file is gone falls through to a fresh
                // download.
                if (!overwrite && cacheMap.exists(fromUri)) {
                    String toPath = cacheMap.getPath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
                if (NetworkUtils.isNetworkAvailable()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                    // Creates the cache directory if it is missing; the return value of mkdirs is
                    // ignored.
                    File dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();

                    // A new file name is generated and stored on the entry before the entry's path
                    // is read into the destination extra.
                    String path = cacheMap.makeFileName(fromUri);

                    cacheMap.setFileName(fromUri, path);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                    intent.putExtra("com.weldavia.familydevlive.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Tags the download with the current cache file name so the receivers can tell
                    // current results from those for a file the service has since switched away
                    // from.
                    intent.putExtra("com.weldavia.familydevlive.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.weldavia.familydevlive.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    // The downloader is always sent false here. The overwrite argument only
                    // decides whether the on-disk check above is skipped.
                    intent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    // Responses of type text/html are listed as unacceptable to the downloader.
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.weldavia.familydevlive.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                    // Each started download raises activeDownloads and enters the foreground with
                    // the shared notification, its text reset to empty. The URI is then added to
                    // pendingDownloads so the result handlers count it back down.
                    startDownloadNotification(getNotificationBuilder().setContentText("").build());
                    startService(intent);
                    addPending(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends FileDownloader a CANCEL for fromUri when its entry is QUEUED or DOWNLOADING. Any other
     * status, an empty URI or a missing map does nothing. The count drops when the downloader's
     * CANCELLED broadcast arrives, not here.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.Status status = cacheMap.getStatus(fromUri);

                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent intent = new Intent("com.weldavia.familydevlive.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra("com.weldavia.familydevlive.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.weldavia.familydevlive.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Deletes the cached file for key and resets the entry's flag and its status to READY. It
     * returns true whenever the map exists, the network is up and the key has an entry, even if
     * the path is empty and nothing changes. Otherwise it returns false.
     */
    @Override
    public final boolean delete(final String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (NetworkUtils.isNetworkAvailable()) {
                    if (cacheMap.exists(key)) {
                        final String path = cacheMap.getPath(key);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // The map is captured so the background result updates the map the
                                // delete was issued against, even if setCurrent has replaced
                                // cacheMap by then.
                                final AudioCacheMap map = cacheMap;
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean deleted) {
                                        if (deleted) {
                                            map.setFlag(key,false);
                                            map.setStatus(key,CacheItem.Status.READY);
                                            broadcastDeleted(key,path);
                                        } else {
                                            broadcastError(key,getString(R.string.unable_to_delete_file,path));
                                        }
                                    }
                                }).execute(path);
                            } else {
                                // If the file is already gone, only the entry is reset and no
                                // DELETED broadcast is sent.
                                cacheMap.setFlag(key,false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * This and the read-only methods below forward to the current map. When the map is null, they
     * return an empty string, CacheItem.empty() or false.
     */
    @Override
    public final String getDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isAvailable(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isAvailable(fromUri);
        }
        return false;
    }

    @Override
    public final boolean hasCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.exists(fromUri);
        }
        return false;
    }

    @Override
    public final String getPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    @Override
    public final String getName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getName(fromUri);
        }
        return "";
    }
}
