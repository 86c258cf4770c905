/*
 * Keeps one process-wide application context behind a singleton; entry points set it, and helpers
 * that receive no context read it.
 */
package ru.galtatra.util;

import android.content.Context;

/**
 * Holds the application context for code that has none of its own (Utils, FactoryCommunication,
 * Bluetooth, DownloadUpdate...). Every Android entry point sets it first; null until then.
 */
public class AndroidContextProvider {

    private static final AndroidContextProvider instance = new AndroidContextProvider();

    /**
     * Volatile, so a context set on one thread is seen by reads on any other thread without
     * locking.
     */
    private volatile Context context = null;

    private AndroidContextProvider() {}

    public static AndroidContextProvider getInstance() {
        return instance;
    }

    /**
     * Keeps the application context of the one given, so a receiver's restricted context is not
     * held.
     */
    public void setContext(Context context) {
        this.context = context != null ? context.getApplicationContext() : null;
    }

    public Context getContext() {
        return context;
    }
}
