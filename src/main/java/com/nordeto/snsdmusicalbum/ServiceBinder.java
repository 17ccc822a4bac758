/*
 * Wraps one service instance in a Binder; getService returns that same object, typed by S, so
 * callers need no cast.
 */
package com.nordeto.snsdmusicalbum;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself, for calls within the app's process.
 */
final class ServiceBinder<S extends Service> extends Binder {

    private final S service;

    ServiceBinder(S service) {
        this.service = service;
    }

    S getService() {
        return service;
    }
}
