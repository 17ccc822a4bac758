/*
 * Test harness built on Robolectric's application shadow. The constructor builds AudioCacheService
 * and registers its binder, run drains the queue of started-service intents, and service builds
 * each other service on first use and keeps it in a map keyed by class. Every start goes through
 * onStartCommand with a rising start id, and IntentService work is finished before run moves on,
 * so when run returns the started services' queued work is done.
 */
package com.nordeto.snsdmusicalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the part of Android that Robolectric leaves out: it answers bindService with
 * AudioCacheService's binder and runs the services that the app starts, one instance per service
 * as Android keeps them, each IntentService on its own worker thread.
 */
final class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Intent bindIntent = new Intent(app, AudioCacheService.class);
    /**
     * Increased before each start, so the first start id is 1.
     */
    private int startId;

    AndroidHost() {
        // Built before the binding is registered so that onBind returns this instance's binder,
        // and put in the map so start intents reach the same instance.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioCacheService.class, cache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bindIntent,
                new ComponentName(app, AudioCacheService.class),
                cache.onBind(null));
    }

    // Delivers what is due on the main thread, then runs started services until none is left.
    void run() {
        idle();
        Intent intent;
        // Services started while an intent is handled join the queue and run in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists a bind among the starts; Android starts nothing for it.
            if (!intent.filterEquals(bindIntent)) {
                start(intent);
            }
            idle();
        }
    }

    // Runs one start intent through its service and waits for the service's worker, if it has one.
    void start(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            // Idling the worker's looper waits until it has handled every intent queued so far.
            shadowOf(workerLooper((IntentService) service)).idle();
        }
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(String className) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type).create().get();
                services.put(type, service);
            }
            return (S) service;
        } catch (ClassNotFoundException e) {
            // A class name that can't be found fails the test.
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Idles the main thread until work of other threads (a download's delete, a tag read) is in.
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep, about 5 seconds; it then returns without failing
        // and leaves the check to the caller's assertions.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // IntentService has no public accessor for its worker looper, so the private field is
            // read by reflection.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
