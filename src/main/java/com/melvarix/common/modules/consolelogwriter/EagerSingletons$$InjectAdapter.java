package com.melvarix.common.modules.consolelogwriter;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code EagerSingletons}.
 */
public final class EagerSingletons$$InjectAdapter extends Binding<EagerSingletons> implements Provider<EagerSingletons> {

  public EagerSingletons$$InjectAdapter() {
    // False means this is not a singleton. The class only carries a static field, so its instances
    // hold no state.
    super("com.melvarix.common.modules.consolelogwriter.EagerSingletons", "members/com.melvarix.common.modules.consolelogwriter.EagerSingletons", false, EagerSingletons.class);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for {@code Provider<EagerSingletons>}.
   */
  @Override 
  public EagerSingletons get() {
    // There are no members to inject here; EagerSingletons$$StaticInjection fills the static field
    // instead.
    EagerSingletons result = new EagerSingletons();
    return result;
  }

}
