package com.melvarix.common.modules.filelogwriter;

import com.melvarix.common.CommonModule;
import com.melvarix.common.modules.javalogengine.JavaLogEngineModule;

import dagger.Module;

/**
 * complete = false accepts dependencies bound elsewhere. staticInjections fills EagerSingletons,
 * which builds FileLogWriter.
 */
@Module(
    includes = {
        CommonModule.class,
        JavaLogEngineModule.class
    },
    injects = FileLogWriter.class,
    complete = false,
    staticInjections = { EagerSingletons.class }
)
public class FileLogWriterModule {

}
