/*
 * Binds the MdnsSubscriber and RelayLocator interfaces to their Android implementations by
 * returning the injected concrete objects, each cached as a singleton under the interface key. The
 * module is marked incomplete, so dependencies it does not provide must come from other modules in
 * the graph.
 */
package com.melvarix.controller.android.service;

import com.melvarix.common.mdns.MdnsSubscriber;
import com.melvarix.controller.ControllerLibraryModule;
import com.melvarix.controller.android.core.AndroidCoreModule;
import com.melvarix.controller.client.RelayLocator;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * Dagger module for the controller service.
 */
@Module(complete = false,
  includes = {
    AndroidCoreModule.class,
    ControllerLibraryModule.class
  },
  injects = {
    AndroidRelayLocator.class,
    AndroidWiFiUtils.class,
    AtsControllerService.class,
    PersistentMdnsSusbcriber.class
  },
  library = true)
public class AndroidControllerServiceModule {

  @Provides @Singleton
  public MdnsSubscriber provideMdnsSubscriber(PersistentMdnsSusbcriber subscriber) {
    return subscriber;
  }

  @Provides @Singleton
  public RelayLocator provideRelayLocator(AndroidRelayLocator androidRelayLocator) {
    return androidRelayLocator;
  }

}
