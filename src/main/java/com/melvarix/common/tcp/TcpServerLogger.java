/*
 * Qualifier that selects the Logger injected into TcpServer.
 */
package com.melvarix.common.tcp;

import javax.inject.Qualifier;

@Qualifier
public @interface TcpServerLogger {}
