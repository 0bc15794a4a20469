package com.melvarix.common.modules.javalogengine;

import com.melvarix.common.CommonModule;
import com.melvarix.common.logging.LogEngine;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@link JavaLogEngineModule}.
 */
public final class JavaLogEngineModule$$ModuleAdapter extends ModuleAdapter<JavaLogEngineModule> {
	/**
	 * Injectable classes which are not linked in any of the {@code @Provide} methods.
	 */
	private static final String[] INJECTS = {
		"members/com.melvarix.common.modules.javalogengine.JavaLogEngine",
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
	 * Constructs a new {@link JavaLogEngineModule} {@code ModuleAdapter}.
	 */
	public JavaLogEngineModule$$ModuleAdapter() {
		// The last three flags are overrides, complete and library, all false. With library =
		// false, an unused binding from this module can be reported during graph validation.
		super(JavaLogEngineModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JavaLogEngineModule newModule() {
		return new JavaLogEngineModule();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getBindings(BindingsGroup map, JavaLogEngineModule module) {
		// An unqualified key, so any plain LogEngine injection point receives this binding.
		map.contributeProvidesBinding("com.melvarix.common.logging.LogEngine", new ProvideLogEngineProvidesAdapter(module));
	}

	public static final class ProvideLogEngineProvidesAdapter extends ProvidesBinding<LogEngine> implements Provider<LogEngine> {

		private final JavaLogEngineModule module;

		private Binding<JavaLogEngine> javaLogEngine;

		/**
		 * Constructs a new {@code ProvideLogEngineProvidesAdapter}.
		 * @param module The module from which to retrieve the {@code @Provides} method.
		 */
		public ProvideLogEngineProvidesAdapter(JavaLogEngineModule module) {
			// false makes this binding non-singleton. Each get() calls provideLogEngine again, yet
			// it still yields the one JavaLogEngine.
			super("com.melvarix.common.logging.LogEngine", false, "com.melvarix.common.modules.javalogengine.JavaLogEngineModule", "provideLogEngine");
			this.module = module;
			// Must agree with library = false on the module annotation.
			setLibrary(false);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void attach(Linker linker) {
			javaLogEngine = (Binding<JavaLogEngine>) linker.requestBinding("com.melvarix.common.modules.javalogengine.JavaLogEngine", JavaLogEngineModule.class, getClass().getClassLoader());
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
			getBindings.add(javaLogEngine);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public LogEngine get() {
			// Only passes through the injected JavaLogEngine; any wrapping would have to go in
			// provideLogEngine.
			LogEngine result = module.provideLogEngine(javaLogEngine.get());
			return result;
		}

	}
}
