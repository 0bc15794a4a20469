/*
 * Fills the static EagerSingletons.consoleLogWriter field with the FileLogWriter singleton: attach
 * resolves the binding and must come before inject, which creates the writer and so starts file
 * logging.
 */
package com.melvarix.common.modules.filelogwriter;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class EagerSingletons$$StaticInjection extends StaticInjection {
  
  private Binding<FileLogWriter> consoleLogWriter;

  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    consoleLogWriter = (Binding<FileLogWriter>)linker.requestBinding("com.melvarix.common.modules.filelogwriter.FileLogWriter", EagerSingletons.class, getClass().getClassLoader());
  }

  @Override 
  public void inject() {
    EagerSingletons.consoleLogWriter = consoleLogWriter.get();
  }
}
