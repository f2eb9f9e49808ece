/*
 * A service returns this from onBind; clients call serviceRef.get(), which returns null once the
 * service has been garbage collected.
 */
package com.ZALRERIA.DJdonal;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the weak reference does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
