package com.elneren.utilidades;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A handler on the main thread that knows the screen it serves, given by attach.
 */
public class ContextHandler extends Handler {
    private Context context;

    public ContextHandler() {
        super(Looper.getMainLooper());
    }

    public void attach(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
