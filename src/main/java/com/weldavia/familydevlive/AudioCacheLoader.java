/*
 * Loads one saved audio cache map in the background. onHandleIntent takes the file name from the
 * intent, readCache fills a new map from that private file, and AudioCacheService.putCache takes
 * the map under the same name. Each request ends in exactly one local broadcast, whose action is
 * BROADCAST_PREFIX plus LOADED, FILE_NOT_FOUND or ERROR, built by FileDownloader.result from the
 * request intent.
 */
package com.weldavia.familydevlive;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's files dir and registers its map
 * under that name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras
 * (the merge flag among them).
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_PREFIX = "com.weldavia.familydevlive.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * AudioCacheUpdater calls this too. The map gets no DeleteListener, and try-with-resources
     * closes the stream even when read throws.
     */
    static AudioCacheMap readCache(Context context, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
            map.read(in);
            return map;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.putCache(fileName, readCache(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.result(BROADCAST_PREFIX + result, intent));
    }
}
