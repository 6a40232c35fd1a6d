/*
 * Wraps any object in a Binder, so a client in the same process can cast the binder it gets and
 * call getService.
 */
package com.tormeren.camila_cabello_piano_music;

import android.os.Binder;

/**
 * Hands a bound service to its caller in the same process.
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
