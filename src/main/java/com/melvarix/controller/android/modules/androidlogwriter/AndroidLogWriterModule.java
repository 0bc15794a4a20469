package com.melvarix.controller.android.modules.androidlogwriter;

import com.melvarix.common.CommonModule;
import com.melvarix.common.modules.javalogengine.JavaLogEngineModule;

import dagger.Module;

/**
 * Binds an {@link AndroidLogWriter} instance that will write messages to the {@code logcat}.
 */
@Module(complete = false,
        includes = {
                CommonModule.class,
                JavaLogEngineModule.class
        },
        injects = AndroidLogWriter.class,
        staticInjections = EagerSingletons.class)
public class AndroidLogWriterModule { }
