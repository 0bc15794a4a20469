/*
 * Binds LogEngine to JavaLogEngine. The binding itself is unscoped, so the sharing comes from
 * JavaLogEngine's own @Singleton annotation.
 */
package com.melvarix.common.modules.javalogengine;

import com.melvarix.common.CommonModule;
import com.melvarix.common.logging.LogEngine;

import dagger.Provides;

@dagger.Module(complete = false
, library = false
, includes = {
	com.melvarix.common.CommonModule.class
}
, injects = {
	JavaLogEngine.class
}
)
public class JavaLogEngineModule {

	@Provides
	public LogEngine provideLogEngine(JavaLogEngine javaLogEngine) {
		return javaLogEngine;
	}

}
