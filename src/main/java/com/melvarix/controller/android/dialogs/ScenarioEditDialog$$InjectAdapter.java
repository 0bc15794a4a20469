/*
 * Lets the Dagger object graph build ScenarioEditDialog instances and fill their controllerManager
 * field. attach looks up the ControllerManager binding through the linker, and getDependencies
 * reports it as a member-injection dependency. get creates a dialog and passes it to
 * injectMembers. attach must run before get or injectMembers, because the binding field stays null
 * until then.
 */
package com.melvarix.controller.android.dialogs;

import com.melvarix.controller.ControllerManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ScenarioEditDialog$$InjectAdapter extends Binding<ScenarioEditDialog> implements Provider<ScenarioEditDialog>, MembersInjector<ScenarioEditDialog> {
  private Binding<ControllerManager> controllerManager;

  public ScenarioEditDialog$$InjectAdapter() {
    // NOT_SINGLETON means each get call returns a new dialog.
    super("com.melvarix.controller.android.dialogs.ScenarioEditDialog", "members/com.melvarix.controller.android.dialogs.ScenarioEditDialog", NOT_SINGLETON, ScenarioEditDialog.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    controllerManager = (Binding<ControllerManager>) linker.requestBinding("com.melvarix.controller.ControllerManager", ScenarioEditDialog.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(controllerManager);
  }

  @Override public ScenarioEditDialog get() {
    ScenarioEditDialog result = new ScenarioEditDialog();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ScenarioEditDialog object) {
    object.controllerManager = controllerManager.get();
  }

}
