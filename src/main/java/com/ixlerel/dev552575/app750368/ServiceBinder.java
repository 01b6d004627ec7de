package com.ixlerel.dev552575.app750368;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands to its clients. It holds its service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; serviceRef.get() gives the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
