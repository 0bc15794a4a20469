/*
 * Supplies AndroidSoundEffectManager to the Dagger graph: attach resolves the Context bound under
 * the AndroidApplicationContext qualifier, getDependencies reports it for validation, and get
 * passes it to the constructor. attach must run before get, because the context field is null
 * until then.
 */
package com.melvarix.controller.android;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AndroidSoundEffectManager$$InjectAdapter extends Binding<AndroidSoundEffectManager> implements Provider<AndroidSoundEffectManager> {
  private Binding<Context> context;

  public AndroidSoundEffectManager$$InjectAdapter() {
    // The true argument makes this a singleton binding, so the SoundPool and its loaded samples
    // exist only once.
    super("com.melvarix.controller.android.AndroidSoundEffectManager", "members/com.melvarix.controller.android.AndroidSoundEffectManager", true, AndroidSoundEffectManager.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("@com.melvarix.controller.android.core.AndroidApplicationContext()/android.content.Context", AndroidSoundEffectManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public AndroidSoundEffectManager get() {
    return new AndroidSoundEffectManager(context.get());
  }

}
