/*
 * Binding that lets Dagger build JavaLocalChrono through its no-argument constructor; the true
 * flag makes it a singleton, matching the class's @Singleton.
 */
package com.melvarix.common;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class JavaLocalChrono$$InjectAdapter extends Binding<JavaLocalChrono> implements Provider<JavaLocalChrono> {

  public JavaLocalChrono$$InjectAdapter() {
    super("com.melvarix.common.JavaLocalChrono", "members/com.melvarix.common.JavaLocalChrono", true, JavaLocalChrono.class);
  }

  @Override 
    public JavaLocalChrono get() {
    return new JavaLocalChrono();
  }
}
