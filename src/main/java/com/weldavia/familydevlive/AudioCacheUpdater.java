/*
 * Records one finished download in a cache file that may not be loaded. It takes the registered
 * map for the file name extra, else the one saved in that file, else a new empty one. It marks the
 * KEY extra as downloaded under the PATH extra's file name, writes the map back, and broadcasts
 * SAVED or ERROR.
 */
package com.weldavia.familydevlive;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file that is not the current one: the KEY is marked
 * downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in its
 * file, else a new one) and that map is saved. Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String BROADCAST_PREFIX = "com.weldavia.familydevlive.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.weldavia.familydevlive.extra.KEY");
        String path = intent.getStringExtra("com.weldavia.familydevlive.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readCache(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new map with the configured capacity. Any other read
                    // failure reaches the outer catch and gives ERROR.
                    map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                }
            }
            // Only the last element of PATH is stored, because AudioCacheMap resolves file names
            // against its own directory.
            map.setFileName(key, new File(path).getName());
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeCache(this, fileName, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.result(BROADCAST_PREFIX + result, intent));
    }
}
