/*
 * Builds Dagger object graphs for tests by appending a hand-written module that binds
 * AtsConfiguration to a PropertyFileConfiguration of the given file. The caller's modules come
 * first and the configuration module comes last. The adapter also lists injectable classes as
 * entry points, so tests can get them from the graph.
 */
package com.melvarix.common;

import com.melvarix.common.concurrent.ThreadPool;
import com.melvarix.common.concurrent.Timer;
import com.melvarix.common.configuration.AtsConfiguration;
import com.melvarix.common.modules.propertyfileconfiguration.PropertyFileConfiguration;

import dagger.ObjectGraph;
import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

/**
 * Builds a graph the way the testers do, with the AtsConfiguration read from a given properties
 * file.
 */
public final class TestGraph {
    private TestGraph() { }

    public static ObjectGraph create(String propertiesFile, Object... modules) {
        // The array is one slot larger so the configuration module fits after the caller's
        // modules; with no modules it holds only that one.
        Object[] all = new Object[modules.length + 1];
        System.arraycopy(modules, 0, all, 0, modules.length);
        all[modules.length] = new Bindings(new PropertyFileConfiguration(propertiesFile));
        return ObjectGraph.create(all);
    }

    /** Dagger 1 loads modules only through their adapter, written here by hand. */
    public static final class Bindings {
        final AtsConfiguration configuration;

        Bindings(AtsConfiguration configuration) {
            this.configuration = configuration;
        }
    }

    public static final class Bindings$$ModuleAdapter extends ModuleAdapter<Bindings> {
        public Bindings$$ModuleAdapter() {
            // These entry-point keys let get build the listed classes. The complete flag is false
            // because their dependencies come from the other modules, and the library flag is
            // true.
            super(Bindings.class, new String[] {
                    "members/com.melvarix.common.JavaLocalChrono",
                    "members/" + ThreadPool.class.getName(),
                    "members/" + Timer.class.getName(),
                    "members/com.melvarix.common.dispatcher.ThreadedDispatcher",
                    "members/com.melvarix.common.net.multicast.ThreadedDatagramNode",
            }, new Class<?>[0], false, new Class<?>[0], false, true);
        }

        @Override
        public void getBindings(BindingsGroup map, final Bindings module) {
            map.contributeProvidesBinding(AtsConfiguration.class.getName(), new ProvidesBinding<AtsConfiguration>(
                    AtsConfiguration.class.getName(), true, Bindings.class.getName(), "configuration") {
                @Override
                public AtsConfiguration get() {
                    // Returns the same configuration object on every call, so everything in one
                    // test graph shares a single PropertyFileConfiguration.
                    return module.configuration;
                }
            });
        }
    }
}
