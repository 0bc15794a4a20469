/*
 * Binds LiftUnitAdminDialog into the Dagger 1 object graph. The constructor registers the
 * provision and members keys, and attach resolves one binding per injected field. get builds a new
 * dialog with its no-argument constructor and fills it through injectMembers. attach must run
 * before get or injectMembers, because both read binding fields that only attach sets.
 */
package com.melvarix.controller.android.dialogs;

import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.model.FieldTarget;
import com.melvarix.controller.model.LiftUnitSoftwareUpdater;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.melvarix.controller.android.dialogs.LiftUnitAdminDialog}'s
 * constructor.
 */
public final class LiftUnitAdminDialog$$InjectAdapter extends Binding<LiftUnitAdminDialog> implements Provider<LiftUnitAdminDialog>, MembersInjector<LiftUnitAdminDialog> {
  private Binding<ControllerManager> controllerManager;
  private Binding<LiftUnitSoftwareUpdater> liftUnitSoftwareUpdater;
  private Binding<FieldTarget> fieldTarget;

  public LiftUnitAdminDialog$$InjectAdapter() {
    // The first key serves provision and the "members/" key serves member injection. false marks
    // the binding as not a singleton, so each get call yields a new dialog.
    super("com.melvarix.controller.android.dialogs.LiftUnitAdminDialog", "members/com.melvarix.controller.android.dialogs.LiftUnitAdminDialog", false, LiftUnitAdminDialog.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each request names its dependency by key string and passes the dialog class as the
    // requester, which the linker can use when reporting an unresolvable key.
    controllerManager = (Binding<ControllerManager>) linker.requestBinding("com.melvarix.controller.ControllerManager", LiftUnitAdminDialog.class, getClass().getClassLoader());
    liftUnitSoftwareUpdater = (Binding<LiftUnitSoftwareUpdater>) linker.requestBinding("com.melvarix.controller.model.LiftUnitSoftwareUpdater", LiftUnitAdminDialog.class, getClass().getClassLoader());
    fieldTarget = (Binding<FieldTarget>) linker.requestBinding("com.melvarix.controller.model.FieldTarget", LiftUnitAdminDialog.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members-injection set rather than getBindings, because they are field
    // dependencies, not constructor arguments.
    injectMembersBindings.add(controllerManager);
    injectMembersBindings.add(liftUnitSoftwareUpdater);
    injectMembersBindings.add(fieldTarget);
  }

  @Override
  public LiftUnitAdminDialog get() {
    LiftUnitAdminDialog result = new LiftUnitAdminDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LiftUnitAdminDialog object) {
    // Each dependency binding's get is called at injection time. The assignments need the dialog's
    // fields to stay non-private in this package.
    object.controllerManager = controllerManager.get();
    object.liftUnitSoftwareUpdater = liftUnitSoftwareUpdater.get();
    object.fieldTarget = fieldTarget.get();
  }

}
