/*
 * Qualifier marking the Logger binding that TcpClient's constructor receives.
 */
package com.melvarix.common.tcp;

import javax.inject.Qualifier;

@Qualifier
public @interface TcpClientLogger { }
