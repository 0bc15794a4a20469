/*
 * Binds Dispatcher to the singleton HeadlessDispatcher. Because the module is incomplete and a
 * library, unresolved dependencies and unused bindings are tolerated during graph validation.
 */
package com.melvarix.common.modules.headlessdispatcher;

import com.melvarix.common.CommonModule;
import com.melvarix.common.dispatcher.Dispatcher;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module(complete = false
, library = true
, includes = {
	CommonModule.class
}
, injects = {
	HeadlessDispatcher.class
}
)
public class HeadlessDispatcherModule {

	@Provides
	@Singleton
	public Dispatcher provideMainDispatcher(HeadlessDispatcher headlessDispatcher) {
		return headlessDispatcher;
	}

}
