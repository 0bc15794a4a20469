/*
 * Collects Service objects and starts them together: register appends to a public list, and
 * startAll calls start on each in registration order.
 */
package com.melvarix.common.services;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BootServiceManager {
    public final List<Service> services = new ArrayList<>();

    @Inject
    public BootServiceManager() {
    }

    public void register(Service service) {
        services.add(service);
    }

    public void startAll() {
        for (Service service : services) {
            service.start();
        }
    }
}
