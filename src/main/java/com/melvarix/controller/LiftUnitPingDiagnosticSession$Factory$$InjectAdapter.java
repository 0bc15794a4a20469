/*
 * Dagger binding that builds LiftUnitPingDiagnosticSession.Factory through its package-private
 * constructor. attach resolves three bindings by key: the channel factory, a Provider of
 * ControllerClient, and CoreLogger. getDependencies reports them to the linker, and get reads each
 * binding and passes the values to the constructor. attach therefore has to run before get. The
 * true flag passed to super makes it a singleton binding, matching @Singleton on Factory.
 */
package com.melvarix.controller;

import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.util.PublishableObserverChannelFactory;
import com.melvarix.controller.net.ControllerClient;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LiftUnitPingDiagnosticSession$Factory$$InjectAdapter extends Binding<LiftUnitPingDiagnosticSession.Factory> implements Provider<LiftUnitPingDiagnosticSession.Factory> {
    private Binding<PublishableObserverChannelFactory> observerChannelFactory;
    private Binding<Provider<ControllerClient>> controllerClientProvider;
    private Binding<CoreLogger> coreLogger;

    public LiftUnitPingDiagnosticSession$Factory$$InjectAdapter() {
        super("com.melvarix.controller.LiftUnitPingDiagnosticSession$Factory", "members/com.melvarix.controller.LiftUnitPingDiagnosticSession$Factory", true, LiftUnitPingDiagnosticSession.Factory.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        observerChannelFactory = (Binding<PublishableObserverChannelFactory>) linker.requestBinding("com.melvarix.common.util.PublishableObserverChannelFactory", LiftUnitPingDiagnosticSession.Factory.class, getClass().getClassLoader());
        // The key asks for Provider<ControllerClient> rather than ControllerClient, so the factory
        // holds a provider and each session calls get() on it later.
        controllerClientProvider = (Binding<Provider<ControllerClient>>) linker.requestBinding("javax.inject.Provider<com.melvarix.controller.net.ControllerClient>", LiftUnitPingDiagnosticSession.Factory.class, getClass().getClassLoader());
        coreLogger = (Binding<CoreLogger>) linker.requestBinding("com.melvarix.common.logging.CoreLogger", LiftUnitPingDiagnosticSession.Factory.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(observerChannelFactory);
        getBindings.add(controllerClientProvider);
        getBindings.add(coreLogger);
    }

    @Override public LiftUnitPingDiagnosticSession.Factory get() {
        // The arguments are passed in the constructor's parameter order.
        return new LiftUnitPingDiagnosticSession.Factory(observerChannelFactory.get(), controllerClientProvider.get(), coreLogger.get());
    }

}
