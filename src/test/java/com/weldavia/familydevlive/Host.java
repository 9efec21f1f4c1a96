package com.weldavia.familydevlive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Android's part, under Robolectric: binds the cache service and runs the services the app
 * starts, as the system would.
 */
final class Host {
    private Host() {
    }

    private static AudioCacheService cacheService;

    /** Creates the cache service and lets the next bindService to it connect. */
    static AudioCacheService bindCacheService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        cacheService = service;
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    /** Delivers what is posted to the main thread (local broadcasts among it). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every service started so far, and those they start, until none is left. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        idle();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                if (intent.getAction() != null) {   // else it is the bindService's record
                    cacheService.onStartCommand(intent, 0, 1);
                }
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        }
    }
}
