/*
 * Dagger binding that builds BlackViewActivity instances and fills their injected fields. attach
 * looks up two bindings through the Linker: one for AtsScreenReceiver and one for DaggerActivity's
 * members. It must run before get or injectMembers, because both read the fields it sets. get
 * makes a new activity and hands it to injectMembers, which sets screenReceiver and then lets the
 * supertype binding fill the inherited fields.
 */
package com.melvarix.controller.android;

import com.melvarix.controller.android.receivers.AtsScreenReceiver;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link BlackViewActivity}.
 */
public final class BlackViewActivity$$InjectAdapter extends Binding<BlackViewActivity> implements Provider<BlackViewActivity>, MembersInjector<BlackViewActivity> {
    /**
     * Null until attach runs; supplies the value placed in the activity's screenReceiver field.
     */
    private Binding<AtsScreenReceiver> screenReceiver;
    /**
     * The "members/" key asks only for DaggerActivity's field injection, not for a way to
     * construct it.
     */
    private Binding<DaggerActivity> supertype;

    public BlackViewActivity$$InjectAdapter() {
        // The false flag means no single instance is cached, so each get call creates a fresh
        // activity.
        super("com.melvarix.controller.android.BlackViewActivity", "members/com.melvarix.controller.android.BlackViewActivity", false, BlackViewActivity.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        screenReceiver = (Binding<AtsScreenReceiver>)linker.requestBinding("com.melvarix.controller.android.receivers.AtsScreenReceiver", BlackViewActivity.class, getClass().getClassLoader());
        supertype = (Binding<DaggerActivity>)linker.requestBinding("members/com.melvarix.controller.android.DaggerActivity", BlackViewActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both dependencies are reported as members bindings only, because get has no constructor
        // arguments and needs nothing beyond what injectMembers uses.
        injectMembersBindings.add(screenReceiver);
        injectMembersBindings.add(supertype);
    }

    @Override
    public BlackViewActivity get() {
        BlackViewActivity result = new BlackViewActivity();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@literal @}{@code Inject} annotated fields in the given instance,
     * satisfying their dependencies.
     */
    @Override
    public void injectMembers(BlackViewActivity object) {
        object.screenReceiver = screenReceiver.get();
        // Subclass fields are set first, then the supertype binding fills the fields
        // DaggerActivity declares.
        supertype.injectMembers(object);
    }
}
