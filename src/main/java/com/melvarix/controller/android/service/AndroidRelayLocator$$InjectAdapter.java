/*
 * Provides AndroidRelayLocator instances to the Dagger runtime. attach looks up the bindings for
 * the logger, the mDNS subscriber and the Wi-Fi helper by key, getDependencies reports them as
 * construction dependencies, and get builds a new locator from their current values. attach must
 * run before get, because the three binding fields stay null until it does.
 */
package com.melvarix.controller.android.service;

import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.mdns.MdnsSubscriber;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<AndroidRelayLocator>} implementation which satisfies
 * Dagger's infrastructure requirements to inject instances of
 * AndroidRelayLocator.
 */
public final class AndroidRelayLocator$$InjectAdapter extends Binding<AndroidRelayLocator> implements Provider<AndroidRelayLocator> {
  private Binding<CoreLogger> coreLogger;
  private Binding<MdnsSubscriber> mdnsSubscriber;
  private Binding<AndroidWiFiUtils> androidWiFiUtils;

  public AndroidRelayLocator$$InjectAdapter() {
    // The third argument marks the binding as a singleton, matching the @Singleton annotation on
    // the locator.
    super("com.melvarix.controller.android.service.AndroidRelayLocator", "members/com.melvarix.controller.android.service.AndroidRelayLocator", true, AndroidRelayLocator.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    coreLogger = (Binding<CoreLogger>) linker.requestBinding("com.melvarix.common.logging.CoreLogger", AndroidRelayLocator.class, getClass().getClassLoader());
    mdnsSubscriber = (Binding<MdnsSubscriber>) linker.requestBinding("com.melvarix.common.mdns.MdnsSubscriber", AndroidRelayLocator.class, getClass().getClassLoader());
    androidWiFiUtils = (Binding<AndroidWiFiUtils>) linker.requestBinding("com.melvarix.controller.android.service.AndroidWiFiUtils", AndroidRelayLocator.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing goes into injectMembersBindings, since all three dependencies reach the locator
    // through its constructor.
    getBindings.add(coreLogger);
    getBindings.add(mdnsSubscriber);
    getBindings.add(androidWiFiUtils);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AndroidRelayLocator get() {
    // The argument order must match the constructor: logger, subscriber, then Wi-Fi utilities.
    return new AndroidRelayLocator(coreLogger.get(), mdnsSubscriber.get(), androidWiFiUtils.get());
  }

}
