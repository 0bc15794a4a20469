/*
 * Binds PingDiagnosticsDialog into the Dagger 1 object graph, so the dialog's injected fields
 * receive a controller manager, a thread pool and the main-thread dispatcher. attach resolves the
 * three bindings, get creates a fresh dialog, and injectMembers copies each resolved value into
 * it. attach has to run first, or the binding fields are still null.
 */
package com.melvarix.controller.android.dialogs;

import com.melvarix.common.concurrent.ThreadPool;
import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.controller.ControllerManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.melvarix.controller.android.dialogs.PingDiagnosticsDialog}'s
 * constructor.
 */
public final class PingDiagnosticsDialog$$InjectAdapter extends Binding<PingDiagnosticsDialog> implements Provider<PingDiagnosticsDialog>, MembersInjector<PingDiagnosticsDialog> {
  private Binding<ControllerManager> controllerManager;
  private Binding<ThreadPool> threadPool;
  private Binding<Dispatcher> mainDispatcher;

  public PingDiagnosticsDialog$$InjectAdapter() {
    // Not a singleton (false), so every get call produces a separate dialog instance.
    super("com.melvarix.controller.android.dialogs.PingDiagnosticsDialog", "members/com.melvarix.controller.android.dialogs.PingDiagnosticsDialog", false, PingDiagnosticsDialog.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    controllerManager = (Binding<ControllerManager>) linker.requestBinding("com.melvarix.controller.ControllerManager", PingDiagnosticsDialog.class, getClass().getClassLoader());
    threadPool = (Binding<ThreadPool>) linker.requestBinding("com.melvarix.common.concurrent.ThreadPool", PingDiagnosticsDialog.class, getClass().getClassLoader());
    // The key carries the MainDispatcher qualifier before the slash, so it resolves only the
    // Dispatcher bound under that qualifier, not an unqualified Dispatcher binding.
    mainDispatcher = (Binding<Dispatcher>) linker.requestBinding("@com.melvarix.common.dispatcher.MainDispatcher()/com.melvarix.common.dispatcher.Dispatcher", PingDiagnosticsDialog.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as members-injection dependencies, because the dialog receives them as fields rather
    // than constructor arguments.
    injectMembersBindings.add(controllerManager);
    injectMembersBindings.add(threadPool);
    injectMembersBindings.add(mainDispatcher);
  }

  @Override
  public PingDiagnosticsDialog get() {
    PingDiagnosticsDialog result = new PingDiagnosticsDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PingDiagnosticsDialog object) {
    // ObjectGraph.inject in the dialog's onCreate reaches this method through the members key.
    // That is how a platform-created fragment gets its fields without going through get.
    object.controllerManager = controllerManager.get();
    object.threadPool = threadPool.get();
    object.mainDispatcher = mainDispatcher.get();
  }

}
