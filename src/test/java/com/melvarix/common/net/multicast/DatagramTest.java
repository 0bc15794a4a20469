/*
 * Exercises JavaDatagramNode and ThreadedDatagramNode by sending UTF-8 text over loopback and
 * checking that each datagram arrives with the loopback address as its source. A shared Received
 * observer queues each datagram as a source and decoded-text pair, and the tests poll that queue
 * with bounded waits. The multicast step, sent to a fixed group, runs only after a probe with
 * plain JDK sockets shows that this machine delivers a multicast sent on loopback back to a member
 * on the same interface.
 */
package com.melvarix.common.net.multicast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvarix.common.CommonModule;
import com.melvarix.common.TestGraph;
import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.logging.Logger;
import com.melvarix.common.modules.javalogengine.JavaLogEngineModule;

import dagger.ObjectGraph;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Unicast on loopback always; multicast on loopback too where plain JDK sockets show this machine
 * loops it back.
 */
public class DatagramTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * JUnit creates a new instance for each test method, so each test gets its own graph.
     */
    private final ObjectGraph og = TestGraph.create("", new CommonModule(), new JavaLogEngineModule());
    private final NetworkInterface lo;
    private final InetAddress group;

    public DatagramTest() throws Exception {
        lo = NetworkInterface.getByInetAddress(LOOPBACK);
        group = InetAddress.getByName("239.255.77.77");
    }

    /**
     * Implements both observer interfaces so one collector serves either node kind; the blocking
     * queue lets the test thread poll what the receiving thread adds.
     */
    static class Received implements DatagramNode.Observer, ThreadedDatagramNode.Observer {
        final BlockingQueue<Object[]> datagrams = new LinkedBlockingQueue<>();

        @Override public void onReceive(SocketAddress source, byte[] data) {
            datagrams.add(new Object[] {source, new String(data, StandardCharsets.UTF_8)});
        }
    }

    interface Sender {
        void send(byte[] data, SocketAddress target);
    }

    /** Receivers may bind on their own thread, so the datagram is sent again until it arrives. */
    private static void sendUntilReceived(Sender sender, String text, SocketAddress target, Received received) throws Exception {
        // Up to 50 sends; after each one the queue is drained until a 100 ms poll comes back
        // empty, and datagrams carrying other text are thrown away.
        for (int attempt = 0; attempt < 50; ++attempt) {
            sender.send(text.getBytes(StandardCharsets.UTF_8), target);
            Object[] datagram;
            while ((datagram = received.datagrams.poll(100, TimeUnit.MILLISECONDS)) != null) {
                if (text.equals(datagram[1])) {
                    assertEquals(LOOPBACK, ((InetSocketAddress) datagram[0]).getAddress());
                    return;
                }
            }
        }
        throw new AssertionError("not received: " + text);
    }

    private static int freePort() throws Exception {
        // Binds an ephemeral port, reads its number and closes the socket, so the port is free for
        // a node to bind.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Joins the group on the loopback interface, sends one byte from a socket bound to loopback
     * and waits up to 500 ms; any exception, including the receive timeout, makes the probe report
     * false.
     */
    private boolean loopbackMulticastWorks() {
        try (MulticastSocket receiver = new MulticastSocket(0);
             DatagramSocket sender = new DatagramSocket(0, LOOPBACK)) {
            receiver.joinGroup(new InetSocketAddress(group, 0), lo);
            receiver.setSoTimeout(500);
            sender.send(new DatagramPacket(new byte[] {1}, 1, group, receiver.getLocalPort()));
            receiver.receive(new DatagramPacket(new byte[1], 1));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike sendUntilReceived, this waits once for up to five seconds and requires the next
     * queued datagram to be exactly this text, so it also checks order.
     */
    private static void expect(Received received, String text) throws Exception {
        Object[] datagram = received.datagrams.poll(5, TimeUnit.SECONDS);
        assertTrue("not received: " + text, datagram != null);
        assertEquals(text, datagram[1]);
        assertEquals(LOOPBACK, ((InetSocketAddress) datagram[0]).getAddress());
    }

    @Test(timeout = 30000)
    public void javaNodesSendAndReceiveOnLoopback() throws Exception {
        int port = freePort();
        Received received = new Received();
        JavaDatagramNode receiver = og.get(JavaDatagramNode.class);
        receiver.addObserver(received);
        // Both nodes bind before init returns, so nothing sent after it is lost.
        receiver.initForReceive(lo, 1500, port);
        JavaDatagramNode sender = og.get(JavaDatagramNode.class);
        sender.initForSend(lo, 1500);
        // Queued together, they leave one per write event, in order.
        sender.sendMessage("first".getBytes(StandardCharsets.UTF_8), new InetSocketAddress(LOOPBACK, port));
        sender.sendMessage("second".getBytes(StandardCharsets.UTF_8), new InetSocketAddress(LOOPBACK, port));
        expect(received, "first");
        expect(received, "second");
        if (loopbackMulticastWorks()) {
            // The receiver joins the group on its existing socket, so the group datagram goes to
            // the same port as the unicast ones.
            receiver.joinMulticastGroup(group);
            sender.sendMessage("multicast".getBytes(StandardCharsets.UTF_8), new InetSocketAddress(group, port));
            expect(received, "multicast");
        }
    }

    @Test(timeout = 30000)
    public void threadedNodesSendAndReceiveOnLoopback() throws Exception {
        // Threaded nodes take a Logger at init; both nodes here use a category logger named
        // Datagram.
        Logger logger = og.get(CoreLogger.class).createCategoryLogger("Datagram");
        final ThreadedDatagramNode node = og.get(ThreadedDatagramNode.class);
        // This node only sends; the Sender adapter below lets sendUntilReceived call it again on
        // each attempt.
        node.initForSend(logger, lo);
        Sender sender = new Sender() {
            @Override public void send(byte[] data, SocketAddress target) {
                node.sendMessage(data, target);
            }
        };
        int port = freePort();
        Received received = new Received();
        ThreadedDatagramNode receiver = og.get(ThreadedDatagramNode.class);
        receiver.addObserver(received);
        receiver.initForReceive(logger, lo, 1500, port);
        sendUntilReceived(sender, "unicast", new InetSocketAddress(LOOPBACK, port), received);
        if (loopbackMulticastWorks()) {
            // A separate receiver on a fresh port, with its own queue, so leftover unicast
            // datagrams cannot satisfy the multicast check.
            port = freePort();
            Received groupReceived = new Received();
            ThreadedDatagramNode groupReceiver = og.get(ThreadedDatagramNode.class);
            groupReceiver.addObserver(groupReceived);
            groupReceiver.initForMulticastReceive(logger, lo, 1500, group, port);
            sendUntilReceived(sender, "multicast", new InetSocketAddress(group, port), groupReceived);
        }
    }
}
