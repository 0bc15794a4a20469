package com.melvarix.controller.android;

import com.melvarix.common.modules.javalogengine.JavaLogEngine;
import com.melvarix.controller.android.core.DaggerApplication;

import dagger.ObjectGraph;

/**
 * Provides the Android application context and {@link ObjectGraph} graph for
 * the Controller.
 */
public class AtsControllerApplication extends DaggerApplication {
    @Override
    protected ObjectGraph initObjectGraph() {
        // Static injections run first, and logging is initialised before the graph is returned, so
        // anything taken from the graph can log.
        ObjectGraph objectGraph = ObjectGraph.create(new AppModule());
        objectGraph.injectStatics();
        objectGraph.get(JavaLogEngine.class).init();
        return objectGraph;
    }
}
