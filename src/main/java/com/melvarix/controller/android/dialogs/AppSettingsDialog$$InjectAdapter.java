package com.melvarix.controller.android.dialogs;

import com.melvarix.controller.ControllerManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<InstanceType>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the {@code @Inject} members fields of
 *     <code>InstanceType</code>
 * <li>Providing the type to be injected as well as its dependencies
 * </ul>
 */
public final class AppSettingsDialog$$InjectAdapter extends Binding<AppSettingsDialog> implements Provider<AppSettingsDialog>, MembersInjector<AppSettingsDialog> {
  private Binding<ControllerManager> controllerManager;

  /**
   * The binding is registered under both the class key and the members key. false means it is not
   * a singleton, so each get() builds a new dialog.
   */
  public AppSettingsDialog$$InjectAdapter() {
    super("com.melvarix.controller.android.dialogs.AppSettingsDialog", "members/com.melvarix.controller.android.dialogs.AppSettingsDialog", false, AppSettingsDialog.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Resolves the ControllerManager binding when the graph is linked; this must happen before
    // injectMembers.
    controllerManager = (Binding<ControllerManager>) linker.requestBinding("com.melvarix.controller.ControllerManager", AppSettingsDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed only as a member dependency, because the constructor takes no arguments.
    injectMembersBindings.add(controllerManager);
  }

  @Override
  public AppSettingsDialog get() {
    AppSettingsDialog result = new AppSettingsDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AppSettingsDialog object) {
    // Fills the @Inject field. onCreate reaches this through inject(this).
    object.controllerManager = controllerManager.get();
  }

}
