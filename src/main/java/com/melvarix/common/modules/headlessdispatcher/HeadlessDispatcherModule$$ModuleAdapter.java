package com.melvarix.common.modules.headlessdispatcher;

import com.melvarix.common.CommonModule;
import com.melvarix.common.dispatcher.Dispatcher;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@link HeadlessDispatcherModule}.
 */
public final class HeadlessDispatcherModule$$ModuleAdapter extends ModuleAdapter<HeadlessDispatcherModule> {
	/**
	 * Injectable classes which are not linked in any of the {@code @Provide} methods.
	 */
	private static final String[] INJECTS = {
		"members/com.melvarix.common.modules.headlessdispatcher.HeadlessDispatcher",
	};
	/**
	 * Classes whose static members are injected by this module.
	 */
	private static final Class<?>[] STATIC_INJECTIONS = {
	};
	/**
	 * Modules included by this module.
	 */
	private static final Class<?>[] INCLUDES = {
		CommonModule.class,
	};

	/**
	 * Constructs a new {@link HeadlessDispatcherModule} {@code ModuleAdapter}.
	 */
	public HeadlessDispatcherModule$$ModuleAdapter() {
		// The last three flags are overrides, complete and library: false, false and true,
		// matching complete = false and library = true on the module.
		super(HeadlessDispatcherModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HeadlessDispatcherModule newModule() {
		return new HeadlessDispatcherModule();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getBindings(BindingsGroup map, HeadlessDispatcherModule module) {
		// This key carries the MainDispatcher qualifier, so only injection points with that
		// qualifier match it. A plain Dispatcher request does not.
		map.contributeProvidesBinding("@com.melvarix.common.dispatcher.MainDispatcher()/com.melvarix.common.dispatcher.Dispatcher", new ProvideMainDispatcherProvidesAdapter(module));
	}

	public static final class ProvideMainDispatcherProvidesAdapter extends ProvidesBinding<Dispatcher> implements Provider<Dispatcher> {

		private final HeadlessDispatcherModule module;

		private Binding<HeadlessDispatcher> headlessDispatcher;

		/**
		 * Constructs a new {@code ProvideMainDispatcherProvidesAdapter}.
		 * @param module The module from which to retrieve the {@code @Provides} method.
		 */
		public ProvideMainDispatcherProvidesAdapter(HeadlessDispatcherModule module) {
			// The key must equal the one passed in getBindings. The flag true makes the binding
			// singleton, so provideMainDispatcher runs at most once per graph.
			super("@com.melvarix.common.dispatcher.MainDispatcher()/com.melvarix.common.dispatcher.Dispatcher", true, "com.melvarix.common.modules.headlessdispatcher.HeadlessDispatcherModule", "provideMainDispatcher");
			this.module = module;
			// A library binding may go unused without failing graph validation, as library = true
			// on the module allows.
			setLibrary(true);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void attach(Linker linker) {
			// Requested with the module as the requesting class, so a link error names
			// HeadlessDispatcherModule.
			headlessDispatcher = (Binding<HeadlessDispatcher>) linker.requestBinding("com.melvarix.common.modules.headlessdispatcher.HeadlessDispatcher", HeadlessDispatcherModule.class, getClass().getClassLoader());
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
			getBindings.add(headlessDispatcher);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Dispatcher get() {
			// HeadlessDispatcher's own binding is singleton, so this Dispatcher is the same object
			// injected as HeadlessDispatcher.
			Dispatcher result = module.provideMainDispatcher(headlessDispatcher.get());
			return result;
		}

	}
}
