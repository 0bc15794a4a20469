package com.melvarix.controller.android.core;

import android.app.Service;

/**
 * Service that injects itself from the application's graph when created.
 */
public abstract class DaggerService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        ((DaggerApplication) getApplication()).getObjectGraph().inject(this);
    }
}
