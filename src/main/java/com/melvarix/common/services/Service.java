/*
 * Contract for a component that BootServiceManager starts by calling start.
 */
package com.melvarix.common.services;

public interface Service {
    void start();
}
