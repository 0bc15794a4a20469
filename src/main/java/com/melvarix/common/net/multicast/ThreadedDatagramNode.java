/*
 * Blocking-socket counterpart to the selector-based node: each init method starts its own thread
 * that owns one socket for as long as the thread lives. The send thread binds the interface's
 * first IPv4 address on an ephemeral port and sends packets it takes from a blocking queue that
 * sendMessage fills. The receive threads bind a port, unicast or in a multicast group, and publish
 * a copy of each datagram to observers. Any exception inside a thread goes to the ExceptionManager
 * and closes that thread's socket, which ends the thread. The logger context must be set before an
 * init call for it to show in the logger name.
 */
package com.melvarix.common.net.multicast;

import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.exceptions.WrappedException;
import com.melvarix.common.logging.Logger;
import com.melvarix.common.logging.NullLogger;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.common.util.PublishableObserverChannelFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.LinkedBlockingQueue;

import javax.inject.Inject;

public class ThreadedDatagramNode implements ObserverChannel<ThreadedDatagramNode.Observer> {
    private final ExceptionManager exceptionManager;
    private final PublishableObserverChannel<ThreadedDatagramNode.Observer> observerChannel;
    /**
     * Stays the NullLogger until an init method replaces it with a child logger.
     */
    private Logger logger = NullLogger.INSTANCE;
    private String loggerContext = null;
    /**
     * Created by initForSend. sendMessage puts packets into it and the send thread takes them out.
     * A LinkedBlockingQueue built without a capacity is effectively unbounded, so put does not
     * wait for room.
     */
    private LinkedBlockingQueue<DatagramPacket> outgoingPackets;

    @Inject
    public ThreadedDatagramNode(PublishableObserverChannelFactory observerChannelFactory, ExceptionManager exceptionManager) {
        this.exceptionManager = exceptionManager;
        this.observerChannel = observerChannelFactory.create();
    }

    /**
     * For example, with context "rx" this returns "ThreadedDatagramNode-rx".
     */
    private String getLoggerSubcategory() {
        if (loggerContext == null) {
            return "ThreadedDatagramNode";
        } else {
            return "ThreadedDatagramNode-" + loggerContext;
        }
    }

    public void initForSend(Logger logger, final NetworkInterface ni) {
        // The child logger's name is taken from the context as it stands at this call.
        this.logger = logger.createChildLogger(getLoggerSubcategory());
        this.logger.debug().mesg("initForSend").tag("ni", ni).end();
        // The queue is created before the thread starts, so the thread's first take finds it.
        outgoingPackets = new LinkedBlockingQueue<DatagramPacket>();

        try {
            // The outer catch only sees failures to create or start the thread. Errors inside run
            // are handled inside run.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DatagramSocket ds = null;
                    try {
                        // Bind to the interface's first IPV4 address
                        Inet4Address ipV4Address = null;
                        // Takes the first IPv4 address in enumeration order. If there is none, the
                        // RuntimeException goes to the exceptionManager and the thread ends before
                        // taking any packet.
                        Enumeration<InetAddress> addressEnumeration = ni.getInetAddresses();
                        while (addressEnumeration.hasMoreElements()) {
                            InetAddress thisAddr = addressEnumeration.nextElement();

                            if (thisAddr instanceof Inet4Address) {
                                ipV4Address = (Inet4Address) thisAddr;
                                break;
                            }
                        }

                        if (ipV4Address == null) {
                            throw new RuntimeException("No IPV4 address available on interface: " + ni);
                        }

                        // Port 0 binds an ephemeral port that the operating system chooses.
                        ds = new DatagramSocket(0, ipV4Address);
                        // The loop ends only through an exception. take blocks while the queue is
                        // empty, so the thread waits instead of spinning.
                        while (true) {
                            DatagramPacket packet = outgoingPackets.take();
                            ds.send(packet);
                        }

                    } catch (Exception e) {
                        exceptionManager.raiseUnhandled(e);
                    } finally {
                        if (ds != null) {
                            ds.close();
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            this.logger.debug().mesg("Rethrowing exception").err(e).end();
            throw WrappedException.wrap(e);
        }
    }

    public void initForReceive(Logger logger, final NetworkInterface ni, final int bufferSize, final int port) {
        this.logger = logger.createChildLogger(getLoggerSubcategory());
        this.logger.debug().mesg("initForReceive").tag("ni", ni).tag("bufferSize", bufferSize).tag("port", port).end();

        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DatagramSocket ds = null;
                    try {
                        // Created unbound (null argument) so that address reuse can be enabled
                        // before bind, which is where the option takes effect.
                        ds = new DatagramSocket(null);
                        ds.setReuseAddress(true);
                        ds.setReceiveBufferSize(bufferSize);
                        // Binds the wildcard address on the given port. ni is used only in the log
                        // call in this method.
                        ds.bind(new InetSocketAddress(port));
                        // One packet and one buffer are reused for every receive. Data longer than
                        // bufferSize is cut off at bufferSize.
                        final DatagramPacket packet = new DatagramPacket(new byte[bufferSize], bufferSize);
                        while (true) {
                            ThreadedDatagramNode.this.logger.debug().mesg("Waiting to receive").end();
                            ds.receive(packet);
                            // Copies only the received range. For example, offset 0 and length 120
                            // copy bytes 0 to 119. The shared buffer is overwritten by the next
                            // receive.
                            final byte[] msg = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength()); // make a copy of message bytes because publishes are async

                            final SocketAddress source = packet.getSocketAddress();
                            ThreadedDatagramNode.this.logger.debug().mesg("Data received").tag("source", source).tag("length", msg.length).end();
                            observerChannel.publish(new Action1<Observer>() {
                                @Override
                                public void call(Observer o) {
                                    o.onReceive(source, msg);
                                }
                            });
                        }
                    } catch (Exception e) {
                        exceptionManager.raiseUnhandled(e);
                    } finally {
                        if (ds != null) {
                            ds.close();
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            this.logger.debug().mesg("Rethrowing exception").err(e).end();
            throw WrappedException.wrap(e);
        }
    }

    public void initForMulticastReceive(Logger logger, final NetworkInterface ni, final int bufferSize, final InetAddress addr, final int port) {
        this.logger = logger.createChildLogger(getLoggerSubcategory());
        this.logger.debug()
                .mesg("initForMulticastReceive")
                .tag("ni", ni)
                .tag("bufferSize", bufferSize)
                .tag("addr", addr)
                .tag("port", port).end();

        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MulticastSocket ds = null;
                    try {
                        // The MulticastSocket(int) constructor binds the wildcard address on the
                        // port immediately.
                        ds = new MulticastSocket(port);
                        ds.setReuseAddress(true);
                        ds.setReceiveBufferSize(bufferSize);
                        // Joins the group on the given interface, so multicast traffic for addr
                        // arrives on this socket.
                        ds.joinGroup(new InetSocketAddress(addr, port), ni);

                        final DatagramPacket packet = new DatagramPacket(new byte[bufferSize], bufferSize);
                        while (true) {
                            ThreadedDatagramNode.this.logger.debug().mesg("Waiting to receive").end();
                            ds.receive(packet);
                            final byte[] msg = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength()); // make a copy of message bytes because publishes are async

                            final SocketAddress source = packet.getSocketAddress();
                            ThreadedDatagramNode.this.logger.debug().mesg("Multicast data received").tag("source", source).tag("length", msg.length).end();
                            observerChannel.publish(new Action1<Observer>() {
                                @Override
                                public void call(Observer o) {
                                    o.onReceive(source, msg);
                                }
                            });
                        }
                    } catch (Exception e) {
                        exceptionManager.raiseUnhandled(e);
                    } finally {
                        if (ds != null) {
                            ds.close();
                        }
                    }

                }
            }).start();
        } catch (Exception e) {
            this.logger.debug().mesg("Rethrowing exception").err(e).end();
            throw WrappedException.wrap(e);
        }
    }

    public void sendMessage(byte[] data, SocketAddress target) {
        try {
            // The packet length is the whole array. An InterruptedException while putting is
            // wrapped and rethrown.
            outgoingPackets.put(new DatagramPacket(data, data.length, target));
        } catch (InterruptedException e) {
            throw WrappedException.wrap(e);
        }
    }

    @Override
    public void addObserver(Observer observerFromContext) {
        observerChannel.addObserver(observerFromContext);
    }

    @Override
    public boolean removeObserver(Observer observerFromContext) {
        return observerChannel.removeObserver(observerFromContext);
    }

    public void configLoggerContext(String loggerContext) {
        // Only loggers created by later init calls pick up this context.
        this.loggerContext = loggerContext;
    }

    /**
     * A separate type from DatagramNode.Observer, so observers of the two node types are not
     * interchangeable.
     */
    public interface Observer {
        void onReceive(SocketAddress source, byte[] data);
    }
}
