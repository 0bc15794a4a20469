/*
 * Dagger binding that builds a PublishableObserverChannelFactory through its no-argument
 * constructor. It attaches no dependencies, so get() only calls new. The true flag passed to super
 * marks the binding as a singleton.
 */
package com.melvarix.common.util;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PublishableObserverChannelFactory$$InjectAdapter extends Binding<PublishableObserverChannelFactory> implements Provider<PublishableObserverChannelFactory> {
    public PublishableObserverChannelFactory$$InjectAdapter() {
        super("com.melvarix.common.util.PublishableObserverChannelFactory", "members/com.melvarix.common.util.PublishableObserverChannelFactory", true, PublishableObserverChannelFactory.class);
    }

    @Override public PublishableObserverChannelFactory get() {
        return new PublishableObserverChannelFactory();
    }
}
