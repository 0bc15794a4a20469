package com.melvarix.controller.android.sql;

import android.content.Context;

import com.melvarix.common.dispatcher.SequentialThreadPoolDispatcher;
import com.melvarix.common.exceptions.ExceptionManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding to inject the constructors of classes annotated
 * with {@code @Inject}.
 */
public final class SqliteControllerRepository$$InjectAdapter extends Binding<SqliteControllerRepository>
    implements Provider<SqliteControllerRepository> {
  private Binding<Context> context;
  private Binding<SequentialThreadPoolDispatcher> sqlDispatcher;
  private Binding<ExceptionManager> exceptionManager;

  public SqliteControllerRepository$$InjectAdapter() {
    // The last flag marks the binding as a singleton, matching @Singleton on the class. These key
    // strings must match the class names exactly.
    super("com.melvarix.controller.android.sql.SqliteControllerRepository", "members/com.melvarix.controller.android.sql.SqliteControllerRepository", true, SqliteControllerRepository.class);
  }

  /**
   * Visits each of the {@code Binding}s that this {@code Binding} depends on,
   * using them to resolve the information required by the {@code Binding} to
   * provide instances of the class.
   * @param linker the visitor
   */
  @Override public void attach(Linker linker) {
    // The qualifier key requests the Context bound with @AndroidApplicationContext rather than an
    // unqualified Context.
    context = (Binding<Context>) linker.requestBinding("@com.melvarix.controller.android.core.AndroidApplicationContext()/android.content.Context", SqliteControllerRepository.class, getClass().getClassLoader());
    sqlDispatcher = (Binding<SequentialThreadPoolDispatcher>) linker.requestBinding("com.melvarix.common.dispatcher.SequentialThreadPoolDispatcher", SqliteControllerRepository.class, getClass().getClassLoader());
    exceptionManager = (Binding<ExceptionManager>) linker.requestBinding("com.melvarix.common.exceptions.ExceptionManager", SqliteControllerRepository.class, getClass().getClassLoader());
  }

  /**
   * Adds the {@code Binding}s that must be resolved in order to resolve this
   * {@code Binding}'s dependencies, and the {@code Binding}s that may supply
   * values from {@code injectMembers()} to {@code into}.
   * @param getBindings the bindings to inject values into the constructor
   * @param injectMembersBindings the bindings to supply values from {@code
   * injectMembers()}
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every constructor dependency has to be listed here so the linker resolves it before get() is
    // called.
    getBindings.add(context);
    getBindings.add(sqlDispatcher);
    getBindings.add(exceptionManager);
  }

  /**
   * Returns a fully-injected instance of this {@code Binding}'s type.
   * @return a fully-injected instance of this {@code Binding}'s type.
   */
  @Override public SqliteControllerRepository get() {
    // attach must have run first. Otherwise these binding fields are still null.
    return new SqliteControllerRepository(context.get(), sqlDispatcher.get(), exceptionManager.get());
  }
}
