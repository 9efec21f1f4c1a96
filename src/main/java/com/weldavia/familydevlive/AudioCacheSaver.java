/*
 * Writes an in-memory cache map to app-private storage from a background IntentService.
 * onHandleIntent gets the map from AudioCacheService.getCache by the file name extra, and
 * writeCache streams it in AudioCacheMap's format. One local broadcast, SAVED or ERROR, reports
 * the outcome. The service enters the foreground in onCreate, before any intent is handled.
 */
package com.weldavia.familydevlive;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to that file in the app's files dir, then
 * broadcasts SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_PREFIX = "com.weldavia.familydevlive.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService must enter the foreground at once. */
    static void enterForeground(Service service) {
        // R.id.audio_cache_notification serves as the notification id. The notification uses
        // channel id audio_cache and the platform's stock download icon.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    static void writeCache(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the whole file on each write. AudioCacheUpdater writes through
        // this method as well.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            map.write(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // Starts as ERROR, so a missing map and a failed write both end in the error broadcast.
        String result = "ERROR";
        if (map != null) {
            try {
                writeCache(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.result(BROADCAST_PREFIX + result, intent));
    }
}
