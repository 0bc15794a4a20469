/*
 * Supplies AndroidLogWriter instances to the object graph through Dagger's binding protocol.
 * attach resolves the JavaLogEngine dependency, getDependencies reports it so the graph can be
 * checked, and get builds the writer from it. get relies on attach having run first, because
 * centralLogger stays null until then.
 */
package com.melvarix.controller.android.modules.androidlogwriter;

import com.melvarix.common.modules.javalogengine.JavaLogEngine;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link AndroidLogWriter}.
 */
public final class AndroidLogWriter$$InjectAdapter
  extends Binding<AndroidLogWriter> implements Provider<AndroidLogWriter> {
  private Binding<JavaLogEngine> centralLogger;

  public AndroidLogWriter$$InjectAdapter() {
    // The third argument marks the binding as a singleton, matching the @Singleton on
    // AndroidLogWriter, and the members key lets the class also be listed as an injection target.
    super("com.melvarix.controller.android.modules.androidlogwriter.AndroidLogWriter", "members/com.melvarix.controller.android.modules.androidlogwriter.AndroidLogWriter", true, com.melvarix.controller.android.modules.androidlogwriter.AndroidLogWriter.class);
  }

  @Override
  public void attach(Linker linker) {
    centralLogger = (Binding<JavaLogEngine>) linker.requestBinding("com.melvarix.common.modules.javalogengine.JavaLogEngine", com.melvarix.controller.android.modules.androidlogwriter.AndroidLogWriter.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(centralLogger);
  }

  @Override
  public com.melvarix.controller.android.modules.androidlogwriter.AndroidLogWriter get() {
    return new com.melvarix.controller.android.modules.androidlogwriter.AndroidLogWriter(centralLogger.get());
  }

}
