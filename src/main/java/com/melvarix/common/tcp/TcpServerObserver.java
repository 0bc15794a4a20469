/*
 * Receives each session the server accepts, before that session starts.
 */
package com.melvarix.common.tcp;

public interface TcpServerObserver {
    void onSessionCreated(TcpSession session);
}
