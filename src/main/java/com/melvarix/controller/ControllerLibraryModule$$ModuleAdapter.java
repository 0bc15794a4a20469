/*
 * Dagger 1 adapter that describes ControllerLibraryModule to the object graph. It lists the
 * member-injection entry points, includes CommonModule, and registers one provides binding for a
 * Logger carrying the ControllerClientLogger qualifier. That nested binding asks the linker for
 * CoreLogger in attach and reports it as a dependency. In get, it calls the module's provider
 * method with the resolved CoreLogger, so attach must run before get.
 */
package com.melvarix.controller;

import com.melvarix.common.CommonModule;
import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.logging.Logger;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

@SuppressWarnings("ALL")
public final class ControllerLibraryModule$$ModuleAdapter extends ModuleAdapter<ControllerLibraryModule> {
    /**
     * Keys that start with "members/" name types whose members this module may inject.
     */
    private static final String[] INJECTS = {
            "members/com.melvarix.controller.ControllerManager",
            "members/com.melvarix.controller.LiftUnitAdminSession$Factory",
            "members/com.melvarix.controller.LiftUnitPingDiagnosticSession",
    };

    private static final Class<?>[] STATIC_INJECTIONS = {
    };

    private static final Class<?>[] INCLUDES = {
            CommonModule.class,
    };

    public ControllerLibraryModule$$ModuleAdapter() {
        // The flags are overrides=false, complete=false and library=true, matching the annotation
        // on ControllerLibraryModule.
        super(ControllerLibraryModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
    }

    @Override public ControllerLibraryModule newModule() {
        return new ControllerLibraryModule();
    }

    @Override public void getBindings(BindingsGroup map, ControllerLibraryModule module) {
        // The key joins the qualifier annotation with the Logger type, so only injection points
        // with that qualifier get this logger.
        map.contributeProvidesBinding("@com.melvarix.controller.client.ControllerClientLogger()/com.melvarix.common.logging.Logger", new ProvideControllerClientLoggerProvidesAdapter(module));
    }

    public static final class ProvideControllerClientLoggerProvidesAdapter extends ProvidesBinding<Logger>
            implements Provider<Logger> {
        private final ControllerLibraryModule module;
        private Binding<CoreLogger> coreLogger;

        public ProvideControllerClientLoggerProvidesAdapter(ControllerLibraryModule module) {
            // The true argument makes this a singleton binding, matching @Singleton on the
            // provider method. setLibrary(true) stops the graph from flagging it if nothing uses
            // it.
            super("@com.melvarix.controller.client.ControllerClientLogger()/com.melvarix.common.logging.Logger", true, "com.melvarix.controller.ControllerLibraryModule", "provideControllerClientLogger");
            this.module = module;
            setLibrary(true);
        }

        @Override public void attach(Linker linker) {
            // Stays null until linking calls attach.
            coreLogger = (Binding<CoreLogger>) linker.requestBinding("com.melvarix.common.logging.CoreLogger", ControllerLibraryModule.class, getClass().getClassLoader());
        }

        @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            // Reporting CoreLogger lets the linker check that the graph can resolve it.
            getBindings.add(coreLogger);
        }

        @Override public Logger get() {
            // Delegates to the module instance that was passed in at construction.
            return module.provideControllerClientLogger(coreLogger.get());
        }
    }
}
