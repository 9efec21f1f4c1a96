/*
 * Stands in for the Android system under Robolectric. It connects bindService calls to one
 * AudioCacheService, runs each started service on the test thread, delivers main-thread posts and
 * collects local broadcasts. bindCacheService must come before runStartedServices whenever a
 * started AudioCacheService intent carries an action, since such intents go to the bound instance.
 */
package com.weldavia.familydevlive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Android's part, under Robolectric: binds the cache service and runs the services the app
 * starts, as the system would.
 */
final class Host {
    private Host() {
    }

    /**
     * Set by bindCacheService; started AudioCacheService intents are delivered to this one
     * instance instead of a new one.
     */
    private static AudioCacheService cacheService;

    /** Creates the cache service and lets the next bindService to it connect. */
    static AudioCacheService bindCacheService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        cacheService = service;
        // Any later bindService for this component gets the service's own binder.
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
        // After each service is handled the main looper is idled, so its broadcasts reach
        // receivers and any service it started shows up in the next getNextStartedService.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                if (intent.getAction() != null) {   // else it is the bindService's record
                    cacheService.onStartCommand(intent, 0, 1);
                }
            } else if (IntentService.class.isAssignableFrom(type)) {
                // An IntentService handles its intent synchronously here and is then destroyed, so
                // its work is finished when the loop moves on.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Keeps every local broadcast of the given actions that is sent from now on. */
    static List<Intent> capture(String... actions) {
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries CATEGORY_DEFAULT only matches a filter that lists it, so the
        // filter includes it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /** Idles the main thread until the condition holds, for work done on other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 10 seconds, idling the main looper each round so broadcasts
        // posted from worker threads are delivered; a timeout fails with AssertionError.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }
}
