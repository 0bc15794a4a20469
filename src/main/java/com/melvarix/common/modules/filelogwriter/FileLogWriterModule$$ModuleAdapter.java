package com.melvarix.common.modules.filelogwriter;

import com.melvarix.common.CommonModule;
import com.melvarix.common.modules.javalogengine.JavaLogEngineModule;

import dagger.internal.ModuleAdapter;

/**
 * A manager of modules and is responsible for instantiating, injecting and resolving
 * dependencies amongst {@code @Provides} methods.
 */
public final class FileLogWriterModule$$ModuleAdapter extends ModuleAdapter<FileLogWriterModule> {
  private static final String[] INJECTS = { "members/com.melvarix.common.modules.filelogwriter.FileLogWriter" };
  private static final Class<?>[] STATIC_INJECTIONS = { EagerSingletons.class };
  private static final Class<?>[] INCLUDES = { CommonModule.class, JavaLogEngineModule.class, };

  public FileLogWriterModule$$ModuleAdapter() {
    // The flags mean no overrides, not complete and not a library module, matching complete =
    // false on the annotation.
    super(FileLogWriterModule.class, INJECTS, STATIC_INJECTIONS, false /* no overrides */, INCLUDES, false /*complete*/, false /*library*/);
  }

  @Override 
  public FileLogWriterModule newModule() {
    return new FileLogWriterModule();
  }
}
