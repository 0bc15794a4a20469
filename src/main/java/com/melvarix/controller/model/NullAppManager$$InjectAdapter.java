/*
 * Dagger binding for NullAppManager. It has no dependencies, so there is no attach step, and get
 * builds a new instance on each call.
 */
package com.melvarix.controller.model;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class NullAppManager$$InjectAdapter extends Binding<NullAppManager> implements Provider<NullAppManager> {

  public NullAppManager$$InjectAdapter() {
    super("com.melvarix.controller.model.NullAppManager", "members/com.melvarix.controller.model.NullAppManager", false, NullAppManager.class);
  }

  @Override
  public NullAppManager get() {
    NullAppManager result = new NullAppManager();
    return result;
  }

}
