package com.mivorio.dev540689.app529331;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the running service. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
