/*
 * Dagger binding that creates TargetProfileEditDialog instances and fills in their
 * controllerManager field. attach must run first, because it asks the Linker for the
 * ControllerManager binding that getDependencies reports and injectMembers reads. get builds a
 * dialog with the no-argument constructor and then hands it to injectMembers.
 */
package com.melvarix.controller.android.dialogs;

import com.melvarix.controller.ControllerManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding establishes the mapping between a key and the means to produce the object described by the key
 * This is in order to inject the controllerManager
 *
 */
public final class TargetProfileEditDialog$$InjectAdapter
        extends Binding<TargetProfileEditDialog>
        implements Provider<TargetProfileEditDialog>, MembersInjector<TargetProfileEditDialog> {
    /**
     * Set by attach; it stays null until linking has happened.
     */
    private Binding<ControllerManager> controllerManager;

    public TargetProfileEditDialog$$InjectAdapter() {
        // Passes the provide key, the members key, false for "not a singleton" and the dialog
        // class as the requiring object.
        super("com.melvarix.controller.android.dialogs.TargetProfileEditDialog",
                "members/com.melvarix.controller.android.dialogs.TargetProfileEditDialog",
                false,
                TargetProfileEditDialog.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Looks up ControllerManager by its key and names the dialog class as the requester for
        // error reporting.
        controllerManager = (Binding<ControllerManager>) linker.requestBinding(
                "com.melvarix.controller.ControllerManager",
                TargetProfileEditDialog.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        // Reported only as a members-injection dependency, because the dialog's constructor takes
        // no arguments.
        injectMembersBindings.add(controllerManager);
    }

    @Override
    public TargetProfileEditDialog get() {
        TargetProfileEditDialog result = new TargetProfileEditDialog();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(TargetProfileEditDialog object) {
        // Each injection fetches the instance from the binding.
        object.controllerManager = controllerManager.get();
    }
}
