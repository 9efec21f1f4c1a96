/*
 * A client in the same process casts the binder it gets to this type and calls getService to reach
 * the object directly.
 */
package com.weldavia.familydevlive;

import android.os.Binder;

/**
 * Hands a bound client the service itself (clients are in the same process).
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
