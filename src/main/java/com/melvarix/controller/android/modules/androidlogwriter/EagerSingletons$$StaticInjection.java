/*
 * Fills the static androidLogWriter field of EagerSingletons. attach resolves the AndroidLogWriter
 * binding, and inject, which must run after it, stores the instance; building that instance
 * registers the logcat observer with JavaLogEngine.
 */
package com.melvarix.controller.android.modules.androidlogwriter;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A static injection binding for {@link EagerSingletons}.
 */
public final class EagerSingletons$$StaticInjection extends
  StaticInjection {

  private Binding<AndroidLogWriter> androidLogWriter;

  @Override
  public void attach(Linker linker) {
    androidLogWriter = (Binding<AndroidLogWriter>) linker.requestBinding(
        "com.melvarix.controller.android.modules.androidlogwriter.AndroidLogWriter",
        EagerSingletons.class, getClass().getClassLoader());
  }

  @Override
  public void inject () {
    EagerSingletons.androidLogWriter = androidLogWriter.get();
  }
}
