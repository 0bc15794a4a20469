package com.melvarix.common.modules.consolelogwriter;

import com.melvarix.common.CommonModule;
import com.melvarix.common.modules.javalogengine.JavaLogEngineModule;

import dagger.internal.ModuleAdapter;

/**
 * A manager of modules and is responsible for instantiating, injecting and resolving
 * dependencies amongst {@code @Provides} methods.
 */
public final class ConsoleLogWriterModule$$ModuleAdapter extends ModuleAdapter<ConsoleLogWriterModule> {
  private static final String[] INJECTS = { "members/com.melvarix.common.modules.consolelogwriter.ConsoleLogWriter" };
  private static final Class<?>[] STATIC_INJECTIONS = { EagerSingletons.class };
  private static final Class<?>[] INCLUDES = { CommonModule.class, JavaLogEngineModule.class, };

  public ConsoleLogWriterModule$$ModuleAdapter() {
    // The flags mean no overrides, not complete and not a library module, matching complete =
    // false on the annotation.
    super(ConsoleLogWriterModule.class, INJECTS, STATIC_INJECTIONS, false /* no overrides */, INCLUDES, false /*complete*/, false /*library*/);
  }

  @Override 
  public ConsoleLogWriterModule newModule() {
    return new ConsoleLogWriterModule();
  }
}
