/*
 * Supplies the application context, a dispatcher that runs tasks on the main thread, and a
 * configuration built from that context, each as one instance for the whole graph.
 */
package com.melvarix.controller.android.core;

import android.content.Context;
import android.os.Looper;

import com.melvarix.common.configuration.AtsConfiguration;
import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.dispatcher.MainDispatcher;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * Bindings every Android graph needs: the application context, the main-thread dispatcher and the
 * configuration.
 */
@Module(library = true)
public class AndroidCoreModule {

    @Provides
    @Singleton
    @AndroidApplicationContext
    public Context provideApplicationContext() {
        // Returns whatever DaggerApplication.onCreate stored; if that has not run yet, this is
        // null.
        return DaggerApplication.getInstance();
    }

    @Provides
    @Singleton
    @MainDispatcher
    public Dispatcher provideMainDispatcher() {
        // Bound to the main Looper, so posted tasks run on the UI thread whichever thread builds
        // the dispatcher.
        return new LooperDispatcher(Looper.getMainLooper());
    }

    @Provides
    @Singleton
    public AtsConfiguration provideAtsConfiguration(@AndroidApplicationContext Context context) {
        return new AndroidConfiguration(context);
    }
}
