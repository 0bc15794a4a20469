/*
 * Supplies Dagger with a way to create a SimulationEventLogDialog and fill in its three injected
 * fields. The linker first calls attach, which looks up bindings for ControllerManager, ThreadPool
 * and the Dispatcher qualified with MainDispatcher. getDependencies reports those bindings so the
 * graph can check them. get then builds a dialog and passes it to injectMembers, which copies each
 * binding's value into the matching field.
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
 * A binding for {@link SimulationEventLogDialog} to support Dagger injection.
 */
public final class SimulationEventLogDialog$$InjectAdapter extends Binding<SimulationEventLogDialog> implements MembersInjector<SimulationEventLogDialog>, Provider<SimulationEventLogDialog> {
    private Binding<ControllerManager> controllerManager;
    private Binding<ThreadPool> threadPool;
    private Binding<Dispatcher> mainDispatcher;

    public SimulationEventLogDialog$$InjectAdapter() {
        // The first key serves requests for the dialog itself and the second serves members-only
        // injection; false marks the binding as not a singleton, so each get call builds a new
        // dialog.
        super("com.melvarix.controller.android.dialogs.SimulationEventLogDialog", "members/com.melvarix.controller.android.dialogs.SimulationEventLogDialog", false, SimulationEventLogDialog.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // These fields stay null until the linker calls attach, so get and injectMembers depend on
        // attach having run first.
        controllerManager = (Binding<ControllerManager>) linker.requestBinding("com.melvarix.controller.ControllerManager", SimulationEventLogDialog.class, getClass().getClassLoader());
        threadPool = (Binding<ThreadPool>) linker.requestBinding("com.melvarix.common.concurrent.ThreadPool", SimulationEventLogDialog.class, getClass().getClassLoader());
        // The key includes the MainDispatcher qualifier, so it resolves the qualified Dispatcher
        // binding and not an unqualified one.
        mainDispatcher = (Binding<Dispatcher>) linker.requestBinding("@com.melvarix.common.dispatcher.MainDispatcher()/com.melvarix.common.dispatcher.Dispatcher", SimulationEventLogDialog.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into the members set and none into the get set, because the dialog is built
        // with a no-argument constructor.
        injectMembersBindings.add(controllerManager);
        injectMembersBindings.add(threadPool);
        injectMembersBindings.add(mainDispatcher);
    }

    @Override
    public SimulationEventLogDialog get() {
        SimulationEventLogDialog result = new SimulationEventLogDialog();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SimulationEventLogDialog object) {
        // The dialog's fields are assigned directly, so they must stay visible to this adapter,
        // which lives in the same package.
        object.controllerManager = controllerManager.get();
        object.threadPool = threadPool.get();
        object.mainDispatcher = mainDispatcher.get();
    }
}
