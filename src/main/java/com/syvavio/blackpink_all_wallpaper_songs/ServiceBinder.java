package com.syvavio.blackpink_all_wallpaper_songs;

import android.os.Binder;

/**
 * Gives a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients in the same process get this binder object itself, so they call the service
     * directly.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
