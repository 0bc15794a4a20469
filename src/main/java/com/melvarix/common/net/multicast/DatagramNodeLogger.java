/*
 * Qualifier annotation that selects which Logger binding is injected for a datagram node.
 */
package com.melvarix.common.net.multicast;

import javax.inject.Qualifier;

@Qualifier
public @interface DatagramNodeLogger {

}
