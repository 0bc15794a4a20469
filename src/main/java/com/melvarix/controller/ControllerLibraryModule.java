/*
 * Dagger module that declares the controller's injectable entry points and pulls in CommonModule.
 * It provides one singleton Logger, a CoreLogger category logger named "ControllerClient".
 * complete=false lets its bindings depend on types bound outside it.
 */
package com.melvarix.controller;

import com.melvarix.common.CommonModule;
import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.logging.Logger;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module(
        library = true,
        complete = false,
        includes = CommonModule.class,
        injects = {
                ControllerManager.class,
                LiftUnitAdminSession.Factory.class,
                LiftUnitPingDiagnosticSession.class
        }
)
public class ControllerLibraryModule {
    // Served only to injection points qualified with ControllerClientLogger.
    @Provides
    @Singleton
    public Logger provideControllerClientLogger(CoreLogger coreLogger) {
        return coreLogger.createCategoryLogger("ControllerClient");
    }
}
