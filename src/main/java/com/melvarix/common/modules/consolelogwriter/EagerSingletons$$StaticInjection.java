/*
 * Fills EagerSingletons.consoleLogWriter from the injector: attach must run first to resolve the
 * ConsoleLogWriter binding, and inject then fetches the instance, whose constructor registers the
 * console observer.
 */
package com.melvarix.common.modules.consolelogwriter;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class EagerSingletons$$StaticInjection extends StaticInjection {
  
  private Binding<ConsoleLogWriter> consoleLogWriter;

  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    consoleLogWriter = (Binding<ConsoleLogWriter>)linker.requestBinding("com.melvarix.common.modules.consolelogwriter.ConsoleLogWriter", EagerSingletons.class, getClass().getClassLoader());
  }

  @Override 
  public void inject() {
    EagerSingletons.consoleLogWriter = consoleLogWriter.get();
  }
}
