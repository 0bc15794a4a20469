/*
 * Lets the Dagger linker build HeadlessDispatcher instances. attach resolves the
 * ThreadedDispatcher binding by its string key, getDependencies reports that binding so the graph
 * can validate and link it, and get constructs a HeadlessDispatcher from whatever the binding
 * supplies. attach must run before get, because the binding field stays null until then.
 */
package com.melvarix.common.modules.headlessdispatcher;

import com.melvarix.common.dispatcher.ThreadedDispatcher;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.melvarix.common.modules.headlessdispatcher.HeadlessDispatcher} and its members.
 */
public final class HeadlessDispatcher$$InjectAdapter extends Binding<HeadlessDispatcher>
		implements Provider<HeadlessDispatcher> {

	private Binding<ThreadedDispatcher> threadedDispatcher;

	/**
	 * Constructs a new instance of {@code HeadlessDispatcher$$InjectAdapter}.
	 */
	public HeadlessDispatcher$$InjectAdapter() {
		// The first key is for provision and the second for members injection; true marks the
		// binding as singleton, matching the class's @Singleton.
		super("com.melvarix.common.modules.headlessdispatcher.HeadlessDispatcher", "members/com.melvarix.common.modules.headlessdispatcher.HeadlessDispatcher", true, HeadlessDispatcher.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void attach(Linker linker) {
		threadedDispatcher = (Binding<ThreadedDispatcher>) linker.requestBinding("com.melvarix.common.dispatcher.ThreadedDispatcher", HeadlessDispatcher.class, getClass().getClassLoader());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(threadedDispatcher);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HeadlessDispatcher get() {
		HeadlessDispatcher result = new HeadlessDispatcher(threadedDispatcher.get());
		return result;
	}

}
