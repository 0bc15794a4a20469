/*
 * Dagger binding that creates TargetStyleDialog instances and injects their controllerManager
 * field. attach resolves the ControllerManager binding through the Linker. getDependencies then
 * reports that binding, and injectMembers copies its value into the dialog. get constructs the
 * dialog and runs the same injection.
 */
package com.melvarix.controller.android.dialogs;

import com.melvarix.controller.ControllerManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TargetStyleDialog$$InjectAdapter
        extends Binding<TargetStyleDialog>
        implements Provider<TargetStyleDialog>, MembersInjector<TargetStyleDialog> {
    /**
     * Remains null until attach is called, so get and injectMembers depend on linking having run
     * first.
     */
    private Binding<ControllerManager> controllerManager;

    public TargetStyleDialog$$InjectAdapter() {
        // The false flag marks the binding as not a singleton.
        super("com.melvarix.controller.android.dialogs.TargetStyleDialog",
                "members/com.melvarix.controller.android.dialogs.TargetStyleDialog",
                false,
                TargetStyleDialog.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // The dialog class is given as the requester so that a missing binding can be traced to
        // it.
        controllerManager = (Binding<ControllerManager>) linker.requestBinding(
                "com.melvarix.controller.ControllerManager",
                TargetStyleDialog.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        // Listed as a member dependency only; the constructor needs nothing.
        injectMembersBindings.add(controllerManager);
    }

    @Override
    public TargetStyleDialog get() {
        TargetStyleDialog result = new TargetStyleDialog();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(TargetStyleDialog object) {
        // Copies the injected manager into the dialog's package-visible field.
        object.controllerManager = controllerManager.get();
    }
}
