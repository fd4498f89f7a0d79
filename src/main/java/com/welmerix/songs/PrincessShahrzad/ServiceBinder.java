package com.welmerix.songs.PrincessShahrzad;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind: it hands the service itself to the client.
 */
public final class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
