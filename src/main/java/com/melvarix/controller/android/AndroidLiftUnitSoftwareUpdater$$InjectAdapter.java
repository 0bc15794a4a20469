/*
 * Supplies AndroidLiftUnitSoftwareUpdater to the Dagger graph: attach looks up the application
 * Context by its qualified key, getDependencies reports that binding for graph validation, and get
 * builds the updater from it. The linker must call attach before get, because appContext is null
 * until then.
 */
package com.melvarix.controller.android;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AndroidLiftUnitSoftwareUpdater$$InjectAdapter extends Binding<AndroidLiftUnitSoftwareUpdater> implements Provider<AndroidLiftUnitSoftwareUpdater> {
  private Binding<Context> appContext;

  public AndroidLiftUnitSoftwareUpdater$$InjectAdapter() {
    // The true argument marks this as a singleton binding, so the graph builds the updater only
    // once.
    super("com.melvarix.controller.android.AndroidLiftUnitSoftwareUpdater", "members/com.melvarix.controller.android.AndroidLiftUnitSoftwareUpdater", true, AndroidLiftUnitSoftwareUpdater.class);
  }

  @Override
  public void attach(Linker linker) {
    appContext = (Binding<Context>) linker.requestBinding("@com.melvarix.controller.android.core.AndroidApplicationContext()/android.content.Context", AndroidLiftUnitSoftwareUpdater.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(appContext);
  }

  @Override
  public AndroidLiftUnitSoftwareUpdater get() {
    return new AndroidLiftUnitSoftwareUpdater(appContext.get());
  }

}
