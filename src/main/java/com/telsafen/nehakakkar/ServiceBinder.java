package com.telsafen.nehakakkar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a service in this process hands to its clients: they reach the service itself
 * through serviceReference.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
