/*
 * Describes AndroidLogWriterModule to Dagger at run time: the entry point it injects, the class
 * whose static fields it fills, and the modules it pulls in; newModule creates the module
 * instance.
 */
package com.melvarix.controller.android.modules.androidlogwriter;

import com.melvarix.common.CommonModule;
import com.melvarix.common.modules.javalogengine.JavaLogEngineModule;

import dagger.internal.ModuleAdapter;

/**
 * A module adapter for {@link AndroidLogWriterModule}.
 */
public final class AndroidLogWriterModule$$ModuleAdapter
  extends ModuleAdapter<AndroidLogWriterModule> {
  private static final String[] INJECTS = {
    "members/com.melvarix.controller.android.modules.androidlogwriter.AndroidLogWriter",
  };

  private static final Class<?>[] STATIC_INJECTIONS = {
    EagerSingletons.class,
  };

  private static final Class<?>[] INCLUDES = {
    CommonModule.class,
    JavaLogEngineModule.class,
  };

  public AndroidLogWriterModule$$ModuleAdapter() {
    // The arguments after INCLUDES mark the module as not complete and not a library, as in its
    // @Module annotation.
    super(AndroidLogWriterModule.class, INJECTS, STATIC_INJECTIONS,
        false, INCLUDES, false, false
      );
  }

  @Override
  public AndroidLogWriterModule newModule() {
    return new AndroidLogWriterModule();
  }
}
