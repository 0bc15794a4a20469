package com.melvarix.controller.android.service;

import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.android.core.DaggerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger 1 binding for AtsControllerService. It both constructs instances and injects members into
 * ones Android creates.
 */
public final class AtsControllerService$$InjectAdapter extends Binding<AtsControllerService> implements Provider<AtsControllerService>, MembersInjector<AtsControllerService> {
    private Binding<ControllerManager> controllerManager;
    private Binding<DaggerService> supertype;

    public AtsControllerService$$InjectAdapter() {
        // The first key provides instances and the second injects members; false means not a
        // singleton.
        super("com.melvarix.controller.android.service.AtsControllerService", "members/com.melvarix.controller.android.service.AtsControllerService", false, AtsControllerService.class);
    }

    public void attach(Linker linker) {
        this.controllerManager = (Binding<ControllerManager>) linker.requestBinding("com.melvarix.controller.ControllerManager", AtsControllerService.class, getClass().getClassLoader());
        this.supertype = (Binding<DaggerService>) linker.requestBinding("members/com.melvarix.controller.android.core.DaggerService", AtsControllerService.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Both are member-injection dependencies. Nothing goes in the first set because there is no
     * injected constructor.
     */
    public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set2) {
        set2.add(this.controllerManager);
        set2.add(this.supertype);
    }

    public AtsControllerService get() {
        AtsControllerService atsControllerService = new AtsControllerService();
        injectMembers(atsControllerService);
        return atsControllerService;
    }

    /**
     * Sets this class's field first, then lets the DaggerService binding fill its own fields.
     */
    public void injectMembers(AtsControllerService atsControllerService) {
        atsControllerService.controllerManager = this.controllerManager.get();
        this.supertype.injectMembers(atsControllerService);
    }
}
