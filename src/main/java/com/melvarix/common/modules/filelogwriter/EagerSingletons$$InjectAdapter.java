package com.melvarix.common.modules.filelogwriter;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code EagerSingletons}.
 */
public final class EagerSingletons$$InjectAdapter extends Binding<EagerSingletons> implements Provider<EagerSingletons> {

  public EagerSingletons$$InjectAdapter() {
    // False means this is not a singleton. The object only carries a static field, so its
    // instances hold no state.
    super("com.melvarix.common.modules.filelogwriter.EagerSingletons", "members/com.melvarix.common.modules.filelogwriter.EagerSingletons", false, EagerSingletons.class);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for {@code Provider<EagerSingletons>}.
   */
  @Override 
  public EagerSingletons get() {
    // There is nothing to inject on the instance; EagerSingletons$$StaticInjection fills the
    // static field.
    EagerSingletons result = new EagerSingletons();
    return result;
  }

}
