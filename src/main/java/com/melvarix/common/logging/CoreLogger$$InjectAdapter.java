package com.melvarix.common.logging;

import com.melvarix.common.exceptions.ExceptionManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding factory.
 */
public final class CoreLogger$$InjectAdapter extends Binding<com.melvarix.common.logging.CoreLogger>
 implements Provider<com.melvarix.common.logging.CoreLogger>, MembersInjector<com.melvarix.common.logging.CoreLogger> {
	/**
	 * Handles to the constructor's dependencies, filled in by attach().
	 */
	private Binding<ExceptionManager> exceptionManager;
	private Binding<LogEngine> logEngine;
	private Binding<LoggerBase> supertype;

	public CoreLogger$$InjectAdapter() {
		// Provide key, members key, a singleton flag matching @Singleton, and the class that
		// requires the binding.
		super("com.melvarix.common.logging.CoreLogger", "members/com.melvarix.common.logging.CoreLogger", true, com.melvarix.common.logging.CoreLogger.class);
	}

	/**
	 * This method is invoked by a Linker to let dagger create
	 * hooks linking this Binding to its dependencies
	 */
	@SuppressWarnings("unchecked")
	@Override public void attach(Linker linker) {
		exceptionManager = (Binding<ExceptionManager>)linker.requestBinding("com.melvarix.common.exceptions.ExceptionManager", CoreLogger.class, getClass().getClassLoader());
		logEngine = (Binding<LogEngine>)linker.requestBinding("com.melvarix.common.logging.LogEngine", CoreLogger.class, getClass().getClassLoader());
		// The LoggerBase members binding is optional (mustHaveInjections false), so a supertype
		// with no @Inject members is accepted.
		supertype = (Binding<LoggerBase>)linker.requestBinding("members/com.melvarix.common.logging.LoggerBase", CoreLogger.class, getClass().getClassLoader(), /* mustHaveInjections */ false, /* library */ true);
	}

	/**
	 * This method is invoked by a Linker to let dagger inform
	 * the Linker what hooks are required to satisfy this Bindings
	 * dependencies
	 */
	@Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Constructor arguments go in the get set. The supertype goes in the members-injection
		// set.
		getBindings.add(exceptionManager);
		getBindings.add(logEngine);
		injectMembersBindings.add(supertype);
	}

	/**
	 * This method is invoked by a users object graph to create
	 * instances of com.melvarix.common.logging.CoreLogger. The Linker
	 * given to attach will have already been used to link related
	 * hooks together.
	 */
	@Override public com.melvarix.common.logging.CoreLogger get() {
		// The constructor registers the fatal observer and writes the startup entry before any
		// member injection happens.
		com.melvarix.common.logging.CoreLogger result = new com.melvarix.common.logging.CoreLogger(exceptionManager.get(), logEngine.get());
		injectMembers(result);
		return result;
	}

	/**
	 * This method is invoked by a Linker to supply members fields
	 * to an instance of com.melvarix.common.logging.CoreLogger. The Linker
	 * given to attach will have already been used to link related
	 * hooks together.
	 */
	@Override public void injectMembers(com.melvarix.common.logging.CoreLogger object) {
		// Only supertype members are injected here, since CoreLogger declares no injected fields
		// itself.
		supertype.injectMembers(object);
	}
}
