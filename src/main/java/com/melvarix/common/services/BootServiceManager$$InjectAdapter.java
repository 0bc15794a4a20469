/*
 * Dagger binding that supplies BootServiceManager by calling its no-argument constructor, with no
 * dependencies to link.
 */
package com.melvarix.common.services;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BootServiceManager$$InjectAdapter extends Binding<BootServiceManager> implements Provider<BootServiceManager> {
  public BootServiceManager$$InjectAdapter() {
    // The true argument marks the binding singleton, as the class's @Singleton annotation asks.
    super("com.melvarix.common.services.BootServiceManager", "members/com.melvarix.common.services.BootServiceManager", true, BootServiceManager.class);
  }

  @Override
  public BootServiceManager get() {
    BootServiceManager result = new BootServiceManager();
    return result;
  }
}
