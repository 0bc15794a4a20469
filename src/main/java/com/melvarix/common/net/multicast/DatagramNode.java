/*
 * Defines the contract for a datagram endpoint. It is set up either to send or to receive, can
 * join a multicast group and send to any address. Received datagrams are delivered to observers
 * through the ObserverChannel it extends.
 */
package com.melvarix.common.net.multicast;

import com.melvarix.common.util.ObserverChannel;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;

public interface DatagramNode extends ObserverChannel<DatagramNode.Observer> {
    void initForSend(NetworkInterface ni, int maxDatagramSize);

    /**
     * @param port Optional.  If non positive, will auto-assign to available port.
     */
    void initForReceive(NetworkInterface ni, int maxDatagramSize, int port);

    void joinMulticastGroup(InetAddress multicastAddress);

    void sendMessage(byte[] data, SocketAddress target);

    /**
     * Its onReceive does nothing, so it works as a do-nothing observer or as a base class.
     */
    public static class BaseObserver implements Observer {
        @Override
        public void onReceive(SocketAddress source, byte[] data) {
        }
    }

    interface Observer {
        void onReceive(SocketAddress source, byte[] data);
    }

}
