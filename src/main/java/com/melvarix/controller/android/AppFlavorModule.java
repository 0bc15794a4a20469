/*
 * Binds the AppManager interface to NullAppManager as a singleton for the whole graph; as a
 * library module, its unused bindings raise no error.
 */
package com.melvarix.controller.android;

import com.melvarix.controller.model.AppManager;
import com.melvarix.controller.model.NullAppManager;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module(
    library = true,
    injects = { NullAppManager.class })
public class AppFlavorModule {
    @Provides
    @Singleton
    public AppManager provideAppManager(NullAppManager nullAppManager) {
        return nullAppManager;
    }
}
