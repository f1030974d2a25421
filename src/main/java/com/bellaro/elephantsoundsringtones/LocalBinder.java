/*
 * Lets a bound client reach its local service through serviceReference.get(), which returns null
 * once the service has been collected.
 */
package com.bellaro.elephantsoundsringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
