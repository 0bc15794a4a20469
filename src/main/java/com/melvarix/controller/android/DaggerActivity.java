package com.melvarix.controller.android;

import android.app.Activity;
import android.os.Bundle;

import com.melvarix.controller.android.core.DaggerApplication;

/**
 * Activity that injects itself from the application's graph when created.
 */
public abstract class DaggerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injected first, so fragments restored by super.onCreate already find the fields set.
        ((DaggerApplication) getApplication()).getObjectGraph().inject(this);
        super.onCreate(savedInstanceState);
    }
}
