package com.melvarix.common.tcp;

import java.net.InetAddress;

/**
 * API for establishing a TCP connection to a remote server.
 */
public interface TcpClientConnector {

    /**
     * Initiates a new connection to a server and returns a corresponding TcpSession instance.
     * <p/>
     * The TcpSession instance provided allows for sending messages to the remote server as
     * well as closing the connection.
     *
     * @param host the IP address of the server
     * @param port the port number that the server is listening on
     */
    TcpSession openTcpClient(InetAddress host, int port, TcpSessionObserver observer, boolean compatibilityMode);
}
