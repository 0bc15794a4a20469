/*
 * Lets Dagger build the single shared PersistentMdnsSusbcriber. attach looks up the bindings for
 * its three constructor arguments. getDependencies reports them so the graph can link them. get
 * passes each bound value to the constructor. attach must run before get, or the binding fields
 * are still null.
 */
package com.melvarix.controller.android.service;

import android.content.Context;

import com.melvarix.common.concurrent.ThreadPool;
import com.melvarix.common.logging.CoreLogger;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PersistentMdnsSusbcriber$$InjectAdapter extends Binding<PersistentMdnsSusbcriber> implements Provider<PersistentMdnsSusbcriber>{
    private Binding<CoreLogger> coreLogger;
    private Binding<ThreadPool> threadPool;
    private Binding<Context> appContext;

    public PersistentMdnsSusbcriber$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching the @Singleton class, so the
        // graph hands out one shared instance.
        super("com.melvarix.controller.android.service.PersistentMdnsSusbcriber", "members/com.melvarix.controller.android.service.PersistentMdnsSusbcriber", true, PersistentMdnsSusbcriber.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        coreLogger = (Binding<CoreLogger>) linker.requestBinding("com.melvarix.common.logging.CoreLogger", PersistentMdnsSusbcriber.class, getClass().getClassLoader());
        threadPool = (Binding<ThreadPool>) linker.requestBinding("com.melvarix.common.concurrent.ThreadPool", PersistentMdnsSusbcriber.class, getClass().getClassLoader());
        // The key carries the AndroidApplicationContext qualifier, so only a Context bound under
        // that annotation satisfies it.
        appContext = (Binding<Context>) linker.requestBinding("@com.melvarix.controller.android.core.AndroidApplicationContext()/android.content.Context", PersistentMdnsSusbcriber.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersBindings2) {
        // All three go into the first set because they feed the constructor; nothing is added to
        // the second set.
        injectMembersBindings.add(coreLogger);
        injectMembersBindings.add(threadPool);
        injectMembersBindings.add(appContext);
    }

    @Override
    public PersistentMdnsSusbcriber get() {
        return new PersistentMdnsSusbcriber(coreLogger.get(), threadPool.get(), appContext.get());
    }
}
