/*
 * Lets the Dagger linker construct JavaLogEngine. attach looks up four bindings by key,
 * getDependencies reports them as construction dependencies, and get calls the constructor with
 * one value taken from each. Because the logger is requested under the Provider<CoreLogger> key,
 * the engine receives a provider rather than a logger and can obtain the logger later. attach must
 * run before get, since each binding field is null until then.
 */
package com.melvarix.common.modules.javalogengine;

import com.melvarix.common.configuration.AtsConfiguration;
import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.util.PublishableObserverChannelFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.melvarix.common.modules.javalogengine.JavaLogEngine} and its members.
 */
public final class JavaLogEngine$$InjectAdapter extends Binding<JavaLogEngine>
		implements Provider<JavaLogEngine> {

	private Binding<AtsConfiguration> configuration;

	private Binding<PublishableObserverChannelFactory> observerChannelFactory;

	private Binding<ExceptionManager> exceptionManager;

	private Binding<Provider<CoreLogger>> coreLoggerProvider;

	/**
	 * Constructs a new instance of {@code JavaLogEngine$$InjectAdapter}.
	 */
	public JavaLogEngine$$InjectAdapter() {
		// true marks this binding as singleton, so the linker keeps a single engine for the graph.
		super("com.melvarix.common.modules.javalogengine.JavaLogEngine", "members/com.melvarix.common.modules.javalogengine.JavaLogEngine", true, JavaLogEngine.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void attach(Linker linker) {
		configuration =  (Binding<AtsConfiguration>) linker.requestBinding("com.melvarix.common.configuration.AtsConfiguration",  JavaLogEngine.class,getClass().getClassLoader());
		observerChannelFactory =  (Binding<PublishableObserverChannelFactory>) linker.requestBinding("com.melvarix.common.util.PublishableObserverChannelFactory",  JavaLogEngine.class,getClass().getClassLoader());
		exceptionManager =  (Binding<ExceptionManager>) linker.requestBinding("com.melvarix.common.exceptions.ExceptionManager",  JavaLogEngine.class,getClass().getClassLoader());
		// Asking for the Provider key means that linking this binding does not itself create a
		// CoreLogger.
		coreLoggerProvider =  (Binding<Provider<CoreLogger>>) linker.requestBinding("javax.inject.Provider<com.melvarix.common.logging.CoreLogger>",  JavaLogEngine.class,getClass().getClassLoader());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
			getBindings.add(configuration);
			getBindings.add(observerChannelFactory);
			getBindings.add(exceptionManager);
			getBindings.add(coreLoggerProvider);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JavaLogEngine get() {
		// Argument order must match the constructor: configuration, channel factory, exception
		// manager, logger provider. Each get may build its dependency or return a cached one.
		JavaLogEngine result = new JavaLogEngine(configuration.get(),observerChannelFactory.get(),exceptionManager.get(),coreLoggerProvider.get());
		return result;
	}

}
