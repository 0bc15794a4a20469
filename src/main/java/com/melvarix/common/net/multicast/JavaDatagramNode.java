/*
 * Sends and receives UDP datagrams over a non-blocking NIO channel that a SelectorEngine drives,
 * and publishes each received datagram to the registered observers. An init call opens and binds
 * the channel once and registers the node's handler for reads. sendMessage queues outgoing
 * datagrams and turns on write interest, and each write callback sends one queued datagram,
 * dropping write interest once the queue is empty. The node's monitor guards channel creation, and
 * the pending queue has its own monitor because callers and the selector callbacks both touch it.
 * Messages sent before init wait in the queue and are flushed once init registers the channel.
 */
package com.melvarix.common.net.multicast;

import com.melvarix.common.exceptions.WrappedException;
import com.melvarix.common.logging.Logger;
import com.melvarix.common.net.SelectorEngine;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.common.util.PublishableObserverChannelFactory;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayDeque;
import java.util.Enumeration;
import java.util.Queue;

import javax.inject.Inject;

public class JavaDatagramNode implements DatagramNode {
    /**
     * Forwards selector read and write readiness to the node's private callbacks, so those
     * callbacks are not exposed.
     */
    private final SelectorEngine.Handler selectorHandler = new SelectorEngine.Handler() {
        @Override
        protected void onRead() {
            JavaDatagramNode.this.onSelectorRead();
        }

        @Override
        protected void onWrite() {
            JavaDatagramNode.this.onSelectorWrite();
        }
    };
    /**
     * FIFO of datagrams waiting to be sent. Every access holds this queue's monitor because
     * sendMessage and onSelectorWrite both read and change it.
     */
    private final Queue<Datagram> pendingMessages = new ArrayDeque<Datagram>();
    private final PublishableObserverChannel<DatagramNode.Observer> observerChannel;
    private DatagramChannel datagramChannel;
    private NetworkInterface ni;
    private ByteBuffer byteBuffer;
    /**
     * While null, the logger subcategory has no context suffix.
     */
    private String loggerContext = null;
    private SelectorEngine selectorEngine;
    private Logger logger;

    @Inject
    public JavaDatagramNode(SelectorEngine selectorEngine, PublishableObserverChannelFactory observerChannelFactory, @DatagramNodeLogger Logger logger) {
        this.selectorEngine = selectorEngine;
        // Starts with a child of the injected logger. configLogger can replace it later.
        this.logger = logger.createAutoChildLogger();
        this.observerChannel = observerChannelFactory.create();
    }

    /**
     * For example, with context "rx" this returns "JavaDatagramNode-rx". With no context it
     * returns just "JavaDatagramNode".
     */
    private String getLoggerSubcategory() {
        if (loggerContext == null) {
            return "JavaDatagramNode";
        } else {
            return "JavaDatagramNode-" + loggerContext;
        }
    }

    public void configLogger(String loggerContext, Logger parentLogger) {
        this.loggerContext = loggerContext;
        // The context field is assigned first because getLoggerSubcategory reads it. The injected
        // logger is replaced outright by a child of parentLogger.
        logger = parentLogger.createChildLogger(getLoggerSubcategory());
    }

    @Override
    public void initForSend(NetworkInterface ni, int maxDatagramSize) {
        logger.debug().mesg("initForSend").tag("ni", ni).tag("bufferSize", maxDatagramSize).end();
        // -1 sends initInternal down the auto-assign branch, which binds an ephemeral port on the
        // interface's IPv4 address.
        initInternal(ni, maxDatagramSize, -1);
    }

    @Override
    public void initForReceive(NetworkInterface ni, int maxDatagramSize, int port) {
        logger.debug().mesg("initForReceive").tag("ni", ni).tag("bufferSize", maxDatagramSize).tag("port", port).end();
        // A port of zero or less also takes the auto-assign branch, the same as a send node.
        initInternal(ni, maxDatagramSize, port);
    }

    /**
     * Runs only once per node unless it fails. A second call throws IllegalStateException before
     * anything else is touched.
     */
    private void initInternal(NetworkInterface ni, int maxDatagramSize, int port) {
        // opened is the channel this call created, so the finally block closes only that one.
        // completed stays false on any failure, including a RuntimeException.
        DatagramChannel opened = null;
        boolean completed = false;
        try {
            synchronized (this) {
                // The check and the assignment share one monitor, so two concurrent init calls
                // cannot both open a channel. sendMessage reads datagramChannel under the same
                // monitor.
                if (datagramChannel != null)
                    throw new IllegalStateException("Already init");
                datagramChannel = opened = DatagramChannel.open(StandardProtocolFamily.INET);
            }

            this.ni = ni;
            // One buffer serves both receive and send. An outgoing message longer than
            // maxDatagramSize is dropped in onSelectorWrite.
            this.byteBuffer = ByteBuffer.allocate(maxDatagramSize);
            // Non-blocking mode must be set before the channel is registered with a selector; NIO
            // throws IllegalBlockingModeException otherwise.
            this.datagramChannel.configureBlocking(false);
            this.datagramChannel.socket().setSendBufferSize(maxDatagramSize);

            if (port <= 0) {
                //auto-assign port, used by send nodes

                // Bind to the interface's first IPV4 address
                Inet4Address ipV4Address = null;
                // Takes the first Inet4Address in enumeration order. Other addresses are skipped
                // because the channel was opened for the INET family.
                Enumeration<InetAddress> addressEnumeration = ni.getInetAddresses();
                while (addressEnumeration.hasMoreElements()) {
                    InetAddress thisAddr = addressEnumeration.nextElement();

                    if (thisAddr instanceof Inet4Address) {
                        ipV4Address = (Inet4Address) thisAddr;
                        break;
                    }
                }

                if (ipV4Address != null) {
                    // Port 0 lets the operating system choose a free port.
                    datagramChannel.socket().bind(new InetSocketAddress(ipV4Address, 0));
                } else {
                    throw new RuntimeException("No IPV4 address available on interface: " + ni);
                }
            } else {
                this.datagramChannel.socket().setReceiveBufferSize(maxDatagramSize);
                // Address reuse is enabled before bind so that other sockets can share the port.
                // The bind uses the wildcard address, not the interface.
                this.datagramChannel.socket().setReuseAddress(true);
                this.datagramChannel.socket().bind(new InetSocketAddress(port));
            }

            // Registered for reads first. OP_WRITE is added below for messages queued before init,
            // and by sendMessage once something is queued afterwards.
            selectorEngine.register(datagramChannel, SelectionKey.OP_READ, selectorHandler);
            synchronized (pendingMessages) {
                // Checking after registration catches messages queued while datagramChannel was
                // still null, when sendMessage skipped setting write interest.
                if (!pendingMessages.isEmpty())
                    selectorEngine.trySetOps(selectorHandler, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            }
            completed = true;

        } catch (IOException e) {
            WrappedException.rethrow(e);
        } finally {
            // On any failure the field is reset so a later init can try again, and the
            // half-configured channel is closed.
            if (!completed && opened != null) {
                synchronized (this) {
                    datagramChannel = null;
                }
                try {
                    opened.close();
                } catch (IOException e) {
                    logger.error().mesg("Error closing datagram channel").err(e).end();
                }
            }
        }
    }

    @Override
    public void joinMulticastGroup(InetAddress multicastAddress) {
        try {
            // Needs a completed init: it uses the channel and the interface stored there.
            datagramChannel.join(multicastAddress, ni);
        } catch (IOException e) {
            throw WrappedException.wrap(e);
        }
    }

    @Override
    public void sendMessage(byte[] bytes, SocketAddress target) {
        synchronized (this) {
            synchronized (pendingMessages) {
                // Write interest is turned on only when the queue goes from empty to non-empty.
                // For example, the first message sets it, and a second message sent before the
                // first is written only enqueues. If the channel does not exist yet, init sets it
                // later.
                if (pendingMessages.isEmpty() && datagramChannel != null)
                    selectorEngine.trySetOps(selectorHandler, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                pendingMessages.add(new Datagram(bytes, target));
            }
        }
    }

    private void onSelectorRead() {
        try {
            byteBuffer.clear();
            final SocketAddress source = datagramChannel.receive(byteBuffer);
            // receive writes from position 0. flip then sets the limit to the bytes received, so
            // the copy holds exactly the datagram.
            byteBuffer.flip();
            final byte[] message = new byte[byteBuffer.limit()];
            byteBuffer.get(message);
            // make a copy of message bytes because publishes are async

            observerChannel.publish(new Action1<DatagramNode.Observer>() {
                @Override
                public void call(DatagramNode.Observer o) {
                    o.onReceive(source, message);
                }
            });
        } catch (IOException e) {
            logger.error().mesg("Error on datagram receive").err(e).end();
        }
    }

    /**
     * Sends one datagram per write-ready callback. Once the queue is found empty, write interest
     * is removed so the selector stops reporting the channel as writable.
     */
    private void onSelectorWrite() {
        Datagram pendingMessage;
        synchronized (pendingMessages) {
            if (pendingMessages.isEmpty()) {
                selectorEngine.trySetOps(selectorHandler, SelectionKey.OP_READ);
                return;
            }
            pendingMessage = pendingMessages.remove();
        }
        if (pendingMessage.data.length > byteBuffer.capacity()) {
            logger.error().mesg("Datagram larger than buffer, dropped").tag("size", pendingMessage.data.length).end();
            return;
        }
        byteBuffer.clear();
        byteBuffer.put(pendingMessage.data);
        // flip sets the limit to the data length, so send transmits exactly the message bytes.
        byteBuffer.flip();
        try {
            datagramChannel.send(byteBuffer, pendingMessage.target);
        } catch (IOException e) {
            // The datagram was already removed from the queue, so after a send failure it is
            // logged and not retried.
            logger.error().mesg("Error on datagram send").err(e).end();
        }
    }

    @Override
    public void addObserver(Observer observer) {
        observerChannel.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer observer) {
        return observerChannel.removeObserver(observer);
    }

    /**
     * Keeps the caller's array reference, not a copy, so changes made to the array before the
     * write callback change what is sent.
     */
    private static class Datagram {
        private final byte[] data;
        private final SocketAddress target;

        private Datagram(byte[] data, SocketAddress target) {
            this.data = data;
            this.target = target;
        }
    }
}
