/*
 * Builds EagerSingletons instances for the graph. The class has no dependencies, so attach and
 * getDependencies are not overridden and get just calls the constructor.
 */
package com.melvarix.controller.android.modules.androidlogwriter;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link EagerSingletons}.
 */
public final class EagerSingletons$$InjectAdapter
  extends Binding<EagerSingletons> implements Provider<EagerSingletons> {

  public EagerSingletons$$InjectAdapter() {
    // The false third argument leaves this binding unscoped, so each get returns a new instance.
    super("com.melvarix.controller.android.modules.androidlogwriter.EagerSingletons", "members/com.melvarix.controller.android.modules.androidlogwriter.EagerSingletons", false, com.melvarix.controller.android.modules.androidlogwriter.EagerSingletons.class);
  }

  @Override
  public com.melvarix.controller.android.modules.androidlogwriter.EagerSingletons get() {
    return new com.melvarix.controller.android.modules.androidlogwriter.EagerSingletons();
  }

}
