/*
 * Server-side handle to one client connection: send messages, close gracefully (closeSession) or
 * at once (close), and read ping latency.
 */
package com.melvarix.common.tcp;

import com.melvarix.common.util.ObserverChannel;

public interface TcpSession extends ObserverChannel<TcpSessionObserver> {
    void sendMessage(TcpMessageClass messageClass, byte[] messageData);

    void close();
    void closeSession();

    TcpPingStatistics getPingStatistics();
}
