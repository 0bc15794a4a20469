/*
 * A javax.inject qualifier that tells apart injection points asking for the same type.
 */
package com.melvarix.controller.client;

import javax.inject.Qualifier;

@Qualifier
public @interface ControllerClientLogger {
}
