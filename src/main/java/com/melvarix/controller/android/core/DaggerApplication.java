package com.melvarix.controller.android.core;

import android.app.Application;

import dagger.ObjectGraph;

/**
 * Application that owns the object graph. Activities, services, dialogs and views take their
 * dependencies from it.
 */
public abstract class DaggerApplication extends Application {
    private static DaggerApplication instance;

    private ObjectGraph objectGraph;

    /**
     * Typed by the caller, so a subclass reads it as its own type.
     */
    @SuppressWarnings("unchecked")
    public static <T extends DaggerApplication> T getInstance() {
        return (T) instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the graph is built, since AndroidCoreModule reads the application from here.
        instance = this;
        objectGraph = initObjectGraph();
    }

    public ObjectGraph getObjectGraph() {
        return objectGraph;
    }

    protected abstract ObjectGraph initObjectGraph();
}
