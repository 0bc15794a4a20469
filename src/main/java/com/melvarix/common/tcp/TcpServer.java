/*
 * Runs a non-blocking TCP server on a SelectorEngine. startServer binds a port and registers an
 * accept handler; each accepted socket becomes a TcpServerSession. Sessions are kept in
 * openSessions and announced to server observers. A session reads framed messages through
 * TcpReadQueue and answers pings, pongs and time requests itself. It passes protobuf payloads on
 * to its own observers and writes replies through a prioritized TcpWriteQueue. Ping and
 * idle-timeout timers run on the Timer. Work that touches a session is dispatched onto the
 * selector. Membership in openSessions decides whether a close still has work to do. stopServer
 * closes every session and then the listening channel.
 */
package com.melvarix.common.tcp;

import com.melvarix.common.LocalChrono;
import com.melvarix.common.concurrent.CancellationToken;
import com.melvarix.common.concurrent.Timer;
import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.exceptions.WrappedException;
import com.melvarix.common.logging.Logger;
import com.melvarix.common.net.SelectorEngine;
import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.PromiseUtils;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.common.util.PublishableObserverChannelFactory;
import com.melvarix.common.util.RingBuffer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

public class TcpServer {
    /**
     * The lifecycle only moves forward, and each change is checked under the lock on this, so a
     * server can't be restarted once it has stopped.
     */
    private enum State {
        NOT_STARTED,
        RUNNING,
        STOPPED
    }
    private final SelectorEngine selectorEngine;
    private final Logger serverLogger;
    /**
     * Only numbers the session loggers; it is never decremented.
     */
    private final AtomicInteger totalClientCount = new AtomicInteger(0);
    private final ExceptionManager exceptionManager;
    private final Timer timer;
    private final LocalChrono localChrono;
    /**
     * Guarded by its own monitor. Removing a session from this set is what lets closeSessionNow
     * run its teardown only once.
     */
    private final Set<TcpServerSession> openSessions = new HashSet<>();

    private final PublishableObserverChannel<TcpServerObserver> serverObserverChannel;
        private final PublishableObserverChannelFactory publishableObserverChannelFactory;

    private State state = State.NOT_STARTED;

    private ServerSocketChannel serverChannel;
    private int pingFrequencyMs;
    private int timeoutLengthMs;
    private boolean useLegacyProtocol;
    /**
     * Holds one 8192-byte buffer shared by every session's onRead. Each chunk is flipped for
     * parsing and then cleared for the next read.
     */
    private ByteBuffer readBuffer;

    @Inject
    public TcpServer(@TcpServerLogger Logger serverLogger, SelectorEngine selectorEngine, ExceptionManager exceptionManager, PublishableObserverChannelFactory publishableObserverChannelFactory, Timer timer, LocalChrono localChrono) {
        this.selectorEngine = selectorEngine;
        this.localChrono = localChrono;
        // Works through an auto child logger rather than the injected logger itself.
        this.serverLogger = serverLogger.createAutoChildLogger();
        this.exceptionManager = exceptionManager;
        this.timer = timer;
        this.serverObserverChannel = publishableObserverChannelFactory.create();
        this.publishableObserverChannelFactory = publishableObserverChannelFactory;
    }

    public void startServer(int port, boolean useLegacyProtocol) {
        // The state is claimed before any socket work, so a second or concurrent call throws
        // IllegalStateException even if the first is still binding.
        synchronized (this) {
            if (state != State.NOT_STARTED) {
                throw new IllegalStateException();
            }
            state = State.RUNNING;
        }

        this.useLegacyProtocol = useLegacyProtocol;
        // A value of zero or below turns off pinging or the idle timeout, as schedulePing and
        // rescheduleTimeout check.
        this.pingFrequencyMs = TcpConstants.PING_FREQUENCY_MS;
        this.timeoutLengthMs = TcpConstants.TIMEOUT_DURATION_MS;

        try {
            readBuffer = ByteBuffer.allocate(8192);

            serverChannel = ServerSocketChannel.open();
            // NIO channels must be non-blocking before they can be registered with a selector.
            serverChannel.configureBlocking(false);
            serverChannel.socket().bind(new InetSocketAddress(port));

            selectorEngine.register(serverChannel, SelectionKey.OP_ACCEPT, new SelectorEngine.Handler() {
                @Override
                protected void onAccept() {
                    final TcpServerSession session;
                    try {
                        // Any IOException here, including one thrown while setting up the session,
                        // is logged and the connection is dropped without being tracked.
                        SocketChannel socketChannel = serverChannel.accept();
                        session = new TcpServerSession(socketChannel);
                    } catch (IOException e) {
                        serverLogger.warning().mesg("Failed on accept").err(e).end();
                        return;
                    }
                    // The session is added before any observer hears of it, so closeSessionNow can
                    // find and remove it from then on.
                    synchronized (openSessions) {
                        openSessions.add(session);
                    }
                    raiseSessionCreated(session);

                    // Starts pinging and publishes onSessionStarted only after server observers
                    // have had onSessionCreated, so they can subscribe to the session first.
                    session.onConnectionStart();
                }
            });
        } catch (Exception e) {
            // Checked exceptions from open, bind or register reach the caller as WrappedException.
            WrappedException.rethrow(e);
        }
    }

    /**
     * Reports the port the socket actually bound, which is useful when startServer was given port
     * 0 and the system chose one.
     */
    public int getServerPort() {
        synchronized (this) {
            if (state != State.RUNNING) {
                throw new IllegalStateException();
            }
            return serverChannel.socket().getLocalPort();
        }
    }

    public Promise<None> stopServer() {
        serverLogger.info().mesg("Stop requested").end();

        synchronized (this) {
            if (state != State.RUNNING) {
                throw new IllegalStateException();
            }

            state = State.STOPPED;
        }

        // The teardown runs on the selector's dispatcher, so it comes after work already queued
        // there, and the returned promise completes when it finishes.
        return PromiseUtils.startOnDispatcher(selectorEngine)
                .thenOnSuccess(new Action1<None>() {
                    @Override
                    public void call(None none) {
                        try {
                            // Iterates over a copy because closeSessionNow removes each session
                            // from openSessions.
                            for (TcpServerSession session : new ArrayList<>(openSessions)) {
                                // Waits for each session's close before the listening channel is
                                // closed.
                                session.closeSessionNow().getResult();
                            }

                            serverChannel.close();
                        } catch (IOException e) {
                            WrappedException.rethrow(e);
                        }
                    }
                });
    }

    public void addObserver(TcpServerObserver observer) {
        serverObserverChannel.add(observer);
    }

    public boolean removeObserver(TcpServerObserver observer) {
        return serverObserverChannel.remove(observer);
    }

    /**
     * Tells each server observer of a session that was just accepted.
     */
    private void raiseSessionCreated(final TcpSession session) {
        serverObserverChannel.publish(new Action1<TcpServerObserver>() {
            @Override
            public void call(TcpServerObserver observer) {
                observer.onSessionCreated(session);
            }
        });
    }

    /**
     * Represents one client connection. The selector handler reads and writes the socket,
     * TcpReadQueue turns bytes into messages, and TcpWriteQueue frames outgoing messages into a
     * 1024-byte buffer. Control traffic is handled here, and everything else goes to session
     * observers.
     */
    private class TcpServerSession implements TcpSession {
        private final Logger logger;
        /**
         * Keeps the last five ping round-trip times, in milliseconds, for getPingStatistics.
         */
        private final RingBuffer<Integer> pingRoundTripTimes = new RingBuffer<>(5);
        private final TcpWriteQueue writeQueue = new TcpWriteQueue(useLegacyProtocol);
        /**
         * Passed to every ping timer, so closeSessionNow can cancel them all with one call.
         */
        private final CancellationToken connectionCancellationToken = new CancellationToken();
        private final SocketChannel socketChannel;
        private final TcpReadQueue readQueue;
        private final PublishableObserverChannel<TcpSessionObserver> sessionObserverChannel;
        /**
         * Holds -1 while no ping is outstanding; otherwise it is the wall-clock time the last ping
         * was sent.
         */
        private long pingSentTimeMs = -1;
        /**
         * The token of the one pending idle timeout, or null when none is armed.
         */
        private CancellationToken pendingTimeoutCancellationToken;

        private final SelectorEngine.Handler selectorHandler = new SelectorEngine.Handler() {
            @Override
            protected void onConnect() {
                logger.debug().mesg("onConnect").end();
            }

            // Reads the socket into the shared buffer and hands each chunk to processReadBytes. A
            // read error, end of stream (-1) or a parse failure closes the session.
            @Override
            protected void onRead() {
                logger.debug().mesg("onRead").end();

                int bytesRead;
                // The loop repeats only while a read filled all 8192 bytes, since more data may
                // still be waiting; a shorter read ends it.
                do {
                    // Reset before each read so that an IOException leaves -1 and is treated as a
                    // failed read.
                    bytesRead = -1;

                    try {
                        bytesRead = socketChannel.read(readBuffer);
                    } catch (IOException e) {
                        logger.info().mesg("Failed to read from socket; closing client session").err(e).end();
                    }

                    if (bytesRead > 0) {
                        logger.debug().mesg("TcpServerSession read").tag("byteCount", bytesRead).end();

                        readBuffer.flip();
                        // A parse failure is turned into bytesRead = -1, so the check below closes
                        // the session.
                        if (!processReadBytes(getOuter().readBuffer)) {
                            bytesRead = -1;
                        }

                        readBuffer.clear();
                    }
                    if (bytesRead < 0 || !socketChannel.isOpen()) {
                        // Reading failed or the connection is gone.
                        closeSessionNow();
                    }
                } while (bytesRead == readBuffer.capacity());
            }

            @Override
            protected void onWrite() {
                try {
                logger.debug().mesg("onWrite").end();

                ByteBuffer writeBuffer = writeQueue.getWriteBuffer();

                for (;;) {
                    if (!writeBuffer.hasRemaining()) {
                        // The buffer begins at position equal to capacity, so the first call
                        // always refills. A false result means nothing more was queued.
                        if (!writeQueue.refillWriteBuffer()) {
                            if (writeQueue.isFinished()) {
                                closeSessionNow();
                                return;
                            }

                            // Dropping OP_WRITE stops the selector reporting a writable socket
                            // when there is nothing to send.
                            selectorEngine.trySetOps(this, SelectionKey.OP_READ);
                            return;
                        }
                    }

                    int bytesReady = writeBuffer.remaining();
                    int bytesWritten = socketChannel.write(writeBuffer);

                    logger.debug().mesg("TcpServerSession write").tag("bytesWritten", bytesWritten).tag("bytesAttempted", bytesReady).end();

                    // A short write means the socket's send buffer is full. The remaining bytes
                    // stay in writeBuffer until the next onWrite.
                    if (bytesWritten != bytesReady) {
                        return;
                    }
                }
                } catch (IOException e) {
                    logger.error().mesg("Error on socket write").err(e).end();
                    closeSessionNow();
                }
            }
        };

        private TcpServerSession(SocketChannel socketChannel) throws IOException {
            // Sessions are named from the shared counter, so the first connection logs as
            // Client-0, the next as Client-1, and so on.
            this.logger = serverLogger.createChildLogger("Client-" + totalClientCount.getAndIncrement());
            this.socketChannel = socketChannel;
            socketChannel.configureBlocking(false);

            sessionObserverChannel = publishableObserverChannelFactory.create();

            logger.info().tag("socketChannel", socketChannel).end();
            selectorEngine.register(socketChannel, SelectionKey.OP_READ, selectorHandler);
            // The idle timeout starts at accept time, so a client that never sends anything is
            // still closed.
            rescheduleTimeout();
            this.readQueue = new TcpReadQueue(logger, useLegacyProtocol);
        }

        @Override
        public void addObserver(TcpSessionObserver observer) {
            this.sessionObserverChannel.add(observer);
        }

        @Override
        public boolean removeObserver(TcpSessionObserver observer) {
            return this.sessionObserverChannel.remove(observer);
        }

        @Override
        public void sendMessage(TcpMessageClass messageClass, byte[] messageData) {
            sendMessage(TcpConstants.PRIORITY_NORMAL, new TcpMessage(messageClass, messageData));
        }

        /**
         * Runs on the selector: the message is queued by priority, then write interest is turned
         * on so onWrite drains it. Once the queue is finished, enqueueMessage refuses the message
         * and it is dropped.
         */
        void sendMessage(final int priority, final TcpMessage message) {
            logger.debug().mesg("sendMessage").tag("class", message.messageClass).end();

            selectorEngine.dispatch(new Runnable() {
                @Override
                public void run() {
                    writeQueue.enqueueMessage(priority, message);

                    selectorEngine.trySetOps(selectorHandler, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
                }
            });
        }

        @Override
        public void closeSession() {
            this.logger.debug().mesg("closeSession").end();

            selectorEngine.dispatch(new Runnable() {
                @Override
                public void run() {
                    writeQueue.finish();

                    selectorEngine.trySetOps(selectorHandler, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
                }
            });
        }

        @Override
        public TcpPingStatistics getPingStatistics() {
            // Builds the statistics from the recent round-trip times and any outstanding ping's
            // send time.
            return TcpPingStatistics.fromRawData(pingRoundTripTimes, pingSentTimeMs);
        }

        /**
         * Arms one ping after pingFrequencyMs. The next ping is armed only when its pong arrives,
         * so at most one is in flight.
         */
        private void schedulePing() {
            if (pingFrequencyMs <= 0) { return; }

            timer.submit(pingFrequencyMs, TimeUnit.MILLISECONDS, connectionCancellationToken).thenOnDispatcher(selectorEngine).thenOnSuccess(new Action1<None>() {
                @Override
                public void call(None ignored) {
                    // A socket closed while the timer waited gets no ping.
                    if (!socketChannel.isOpen()) { return; }

                    logger.debug().mesg("Sending ping to client").end();
                    pingSentTimeMs = System.currentTimeMillis();

                    sendMessage(TcpConstants.PRIORITY_REALTIME, TcpControlMessage.PING);
                }
            });
        }

        /**
         * Cancels the pending idle timeout, if one is armed, and forgets its token.
         */
        private void suspendTimeout() {
            if (pendingTimeoutCancellationToken != null) {
                pendingTimeoutCancellationToken.requestCancel();
                pendingTimeoutCancellationToken = null;
            }
        }

        /**
         * Replaces any pending timeout with a fresh one of timeoutLengthMs. Each call pushes the
         * deadline back, so reads keep the session alive.
         */
        private void rescheduleTimeout() {
            if (timeoutLengthMs <= 0) { return; }

            suspendTimeout();

            if (!socketChannel.isOpen()) { return; }

            CancellationToken cancellationToken = new CancellationToken();
            timer.submit(new Runnable() {
                @Override
                public void run() {
                    logger.info().mesg("Timeout reached; closing session").end();
                    closeSessionNow();
                }
            }, timeoutLengthMs, TimeUnit.MILLISECONDS, cancellationToken);

            pendingTimeoutCancellationToken = cancellationToken;
        }

        /**
         * Returns false only when TcpReadQueue rejects the bytes. Otherwise it handles every
         * message completed so far, in order.
         */
        private boolean processReadBytes(ByteBuffer buffer) {
            rescheduleTimeout();

            if (!readQueue.processReadBytes(buffer)) { return false; }
            while (!readQueue.getCompletedReads().isEmpty()) {
                TcpMessage message = readQueue.getCompletedReads().remove();
                // Only these payload classes reach session observers; the other classes are
                // handled inside the session.
                if (message.messageClass == TcpMessageClass.LEGACY_PROTOBUF || message.messageClass == TcpMessageClass.PB_COMM_REQUEST || message.messageClass == TcpMessageClass.PB_COMM_RESPONSE ||
                        message.messageClass == TcpMessageClass.PB_HANDSHAKE_REQUEST || message.messageClass == TcpMessageClass.PB_HANDSHAKE_RESPONSE) {
                    raiseMessageReceived(message.messageClass, message.messageData);
                } else if (message.messageClass == TcpMessageClass.LOCAL_PING) {
                    // Answers a client's ping straight away with realtime priority.
                    sendMessage(TcpConstants.PRIORITY_REALTIME, TcpControlMessage.PONG);
                } else if (message.messageClass == TcpMessageClass.SERVER_TIME_REQUEST) {
                    // The client reads an 8-byte big-endian time on the clock of its LocalChrono.
                    sendMessage(TcpConstants.PRIORITY_REALTIME, new TcpMessage(TcpMessageClass.SERVER_TIME_RESPONSE, ByteBuffer.allocate(8).putLong(localChrono.now()).array()));
                } else if (message.messageClass == TcpMessageClass.LOCAL_PONG) {
                    // An unrequested pong is ignored. Example: a ping sent at 1000 ms and a pong
                    // at 1042 ms push 42 into the ring buffer and reset the ping state to -1.
                    if (pingSentTimeMs < 0) { continue; }
                    int roundTripTime = (int) (System.currentTimeMillis()-pingSentTimeMs);
                    pingRoundTripTimes.push(roundTripTime);
                    logger.debug().mesg("Tcp round-trip completed").tag("ms", roundTripTime).end();
                    pingSentTimeMs = -1;

                    schedulePing();

                    sessionObserverChannel.publish(new Action1<TcpSessionObserver>() {
                        @Override
                        public void call(TcpSessionObserver observer) {
                            observer.onLatencyUpdate();
                        }
                    });
                } else if (message.messageClass == TcpMessageClass.CLOSE) {
                    closeSessionNow();
                } else {
                    // Unknown classes are logged and skipped, so the session stays open.
                    logger.debug().mesg("Unknown message class").tag("class", message.messageClass).end();
                }
            }
            return true;
        }

        /**
         * Starts the ping cycle and tells session observers that the connection has begun.
         */
        private void onConnectionStart() {
            schedulePing();

            sessionObserverChannel.publish(new Action1<TcpSessionObserver>() {
                @Override
                public void call(TcpSessionObserver observer) {
                    observer.onSessionStarted();
                }
            });
        }

        private void raiseMessageReceived(final TcpMessageClass messageClass, final byte[] message) {
            sessionObserverChannel.publish(new Action1<TcpSessionObserver>() {
                @Override
                public void call(TcpSessionObserver observer) {
                    observer.onMessageReceived(messageClass, message);
                }
            });
        }

        @Override
        public void close() {
            closeSessionNow();
        }

        /**
         * Closes at once on the dispatcher. The session is removed from openSessions, its ping and
         * timeout timers are cancelled, and queued writes are dropped. Observers get
         * onSessionClosed, then the socket is closed.
         */
        public Promise<None> closeSessionNow() {
            return PromiseUtils.startOnDispatcher(selectorEngine).thenOnSuccess(new Action1<None>() {
                @Override
                public void call(None none) {
                    synchronized (openSessions) {
                        // A failed removal means an earlier close already ran, which makes
                        // repeated calls harmless.
                        if (!openSessions.remove(TcpServerSession.this)) {
                            // We aren't a registered session anymore, so abort.
                            return;
                        }
                    }

                    connectionCancellationToken.requestCancel();
                    suspendTimeout();

                    // Unlike finish(), this also discards messages not yet written.
                    writeQueue.forceFinish();

                    sessionObserverChannel.publish(new Action1<TcpSessionObserver>() {
                        @Override
                        public void call(TcpSessionObserver observer) {
                            observer.onSessionClosed();
                        }
                    });

                    try {
                        socketChannel.close();
                    } catch (IOException e) {
                        logger.error().mesg("Unable to close client socket channel").err(e).end();
                    }
                }
            });
        }

        /**
         * getOuter is an easy way back to the TcpServer from the session.
         *
         * @return TcpServer instance containing this session.
         */
        final TcpServer getOuter() {
            return TcpServer.this;
        }
    }
}
