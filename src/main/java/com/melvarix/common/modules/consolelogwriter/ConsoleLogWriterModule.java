/*
 * Dagger module for ConsoleLogWriter; listing EagerSingletons in staticInjections creates the
 * writer when static injections run rather than on first use.
 */
package com.melvarix.common.modules.consolelogwriter;

import com.melvarix.common.CommonModule;
import com.melvarix.common.modules.javalogengine.JavaLogEngineModule;

import dagger.Module;

@Module(
    includes = {
        CommonModule.class,
        JavaLogEngineModule.class
    },
    injects = ConsoleLogWriter.class,
    complete = false,
    staticInjections = { EagerSingletons.class }
    )
public class ConsoleLogWriterModule {

}
