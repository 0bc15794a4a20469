/*
 * JSR-330 qualifier that marks one binding apart from others of its type.
 */
package com.melvarix.common.dispatcher;

import javax.inject.Qualifier;

@Qualifier
public @interface MainDispatcher {

}
