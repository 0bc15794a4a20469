/*
 * Injectable singleton that returns a new, empty PublishableObserverChannel from each create()
 * call.
 */
package com.melvarix.common.util;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PublishableObserverChannelFactory {

    @Inject
    public PublishableObserverChannelFactory() {
    }

    /**
     * The type argument comes from the call site, so one factory serves channels of any observer
     * type.
     */
    public <T> PublishableObserverChannel<T> create() {
        return new PublishableObserverChannel<>();
    }

}
