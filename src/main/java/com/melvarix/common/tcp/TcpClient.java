/*
 * Runs one non-blocking TCP client connection, with socket and queue work dispatched onto the
 * SelectorEngine thread. startClient must be called first: it creates the read and write queues
 * and the channel, then dispatches registration and connect. The selector handler then reacts to
 * connect, read and write readiness, feeding bytes to a TcpReadQueue that yields whole messages
 * and draining a TcpWriteQueue of prioritized outgoing ones. Public methods such as sendMessage
 * and closeSession only dispatch work, so the queues and the ping and time-request fields are
 * changed on that thread. A timeout is restarted after connect and after each read, a ping loop
 * records round trips, and closeSessionNow cancels the timers, notifies observers and closes the
 * channel.
 */
package com.melvarix.common.tcp;

import com.melvarix.common.LocalChrono;
import com.melvarix.common.concurrent.CancellationToken;
import com.melvarix.common.concurrent.CancelledException;
import com.melvarix.common.concurrent.Timer;
import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.exceptions.WrappedException;
import com.melvarix.common.logging.Logger;
import com.melvarix.common.net.SelectorEngine;
import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.PromiseUtils;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.BufferUtils;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.common.util.PublishableObserverChannelFactory;
import com.melvarix.common.util.RingBuffer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Represents a connection from the local process to a remote TCP server.
 * Socket operations are dispatched onto the provided SelectorEngine.
 */
public class TcpClient implements TcpSession {
    private final LocalChrono localChrono;
    private final Logger logger;
    private final SelectorEngine selectorEngine;
    private final ExceptionManager exceptionManager;
    private final Timer timer;
    private final PublishableObserverChannel<TcpSessionObserver> sessionObserverChannel;

    /**
     * Null until startClient runs, so every method that touches it depends on startClient having
     * been called.
     */
    private SocketChannel socketChannel;
    private InetSocketAddress socketAddress;

    private TcpReadQueue readQueue;
    private TcpWriteQueue writeQueue;

    /**
     * Copied from TcpConstants in startClient; a value of zero or less turns off pinging or the
     * timeout respectively.
     */
    private int pingFrequencyMs;
    private int timeoutLengthMs;
    /**
     * Sized to PING_STATS_SAMPLE_SIZE (5); onRead pushes one sample for each completed round trip.
     */
    private final RingBuffer<Integer> pingRoundTripTimes = new RingBuffer<>(TcpConstants.PING_STATS_SAMPLE_SIZE);

    /**
     * Token of the currently armed timeout; rescheduleTimeout replaces it, and it is null when no
     * timeout is pending.
     */
    private CancellationToken pendingTimeoutCancellationToken;
    /**
     * Passed to every ping timer for the life of the connection and cancelled in closeSessionNow.
     */
    private final CancellationToken connectionCancellationToken = new CancellationToken();

    /**
     * Wall-clock start of the ping in flight, or -1 when none is outstanding; a PONG arriving
     * while it is negative is ignored.
     */
    private long pingSentTimeMs = -1L;

    /**
     * localChrono time of the pending server-time request, or -1 when none is pending; while it is
     * positive, requestServerTimeOffset sends nothing.
     */
    private long serverTimeRequestSendTime = -1L;

    @Inject
    public TcpClient(final @TcpClientLogger Logger logger,
                     final ExceptionManager exceptionManager,
                     final SelectorEngine selectorEngine,
                     final PublishableObserverChannelFactory observerChannelFactory,
                     final Timer timer,
                     final LocalChrono localChrono) {
        this.localChrono = localChrono;
        this.logger = logger.createAutoChildLogger();
        this.selectorEngine = selectorEngine;
        this.exceptionManager = exceptionManager;
        this.timer = timer;
        // Each client gets its own observer channel from the factory.
        this.sessionObserverChannel = observerChannelFactory.create();
    }

    /**
     * Must be called before any other method, since it creates the queues and the channel they
     * depend on; usePb is passed through to both queues.
     */
    public void startClient(InetAddress ip, int port, boolean usePb) {
        readQueue = new TcpReadQueue(logger, usePb);
        writeQueue = new TcpWriteQueue(usePb);

        this.pingFrequencyMs = TcpConstants.PING_FREQUENCY_MS;
        this.timeoutLengthMs = TcpConstants.TIMEOUT_DURATION_MS;
        logger.debug().mesg("startClient")
                .tag("addr", ip)
                .tag("port", port)
                .end();
        this.socketAddress = new InetSocketAddress(ip, port);
        try {
            // The channel is opened and made non-blocking on the caller's thread, before anything
            // is dispatched.
            socketChannel = SocketChannel.open();
            socketChannel.configureBlocking(false);
        } catch (IOException e) {
            WrappedException.rethrow(e);
        }
        // Registration comes before connect, so the handler is in place when connect readiness is
        // reported.
        selectorEngine.dispatch(new Runnable() {
            @Override public void run() {
                selectorEngine.register(socketChannel, SelectionKey.OP_CONNECT, selectorHandler);
                try {
                    // A non-blocking connect normally returns before the connection is made;
                    // completion is handled later in onConnect through finishConnect.
                    socketChannel.connect(socketAddress);
                } catch (ConnectException e) {
                    logger.warning().mesg("Unable to connect to server")
                            .tag("addr", socketAddress)
                            .err(e)
                            .end();
                    closeSessionNow();
                } catch (IOException e) {
                    closeSessionNow();
                    WrappedException.rethrow(e);
                }
                // Armed after the connect attempt, so a connect that never completes is closed
                // once timeoutLengthMs (30000 by default) passes.
                rescheduleTimeout();
            }
        });
    }

    /**
     * Arms a single ping after pingFrequencyMs (1000 by default). The next ping is armed only when
     * the matching PONG arrives in onRead, so at most one ping is in flight at a time.
     */
    private void schedulePing() {
        if (pingFrequencyMs <= 0) {
            return;
        }
        timer.submit(pingFrequencyMs, TimeUnit.MILLISECONDS, connectionCancellationToken)
                .thenOnDispatcher(selectorEngine)
                .thenOnSuccess(new Action1<None>() {
                    public void call(None arg) {
                        // The socket may have closed while the timer was running; in that case no
                        // ping is sent.
                        if (!socketChannel.isOpen()) {
                            return;
                        }
                        logger.debug().mesg("Sending ping to server").end();
                        // Stamped before sendMessage, which only dispatches the send, so the
                        // measured round trip includes time spent waiting in the write queue.
                        pingSentTimeMs = System.currentTimeMillis();
                        sendMessage(TcpConstants.PRIORITY_HIGH, TcpControlMessage.PING);
                    }
                });
    }

    /**
     * Replaces any armed timeout with a fresh one. The old token is cancelled first, and each
     * timer gets its own new token so its callback can tell whether it has been superseded.
     */
    private void rescheduleTimeout() {
        if (timeoutLengthMs <= 0) {
            return;
        }
        suspendTimeout();
        final CancellationToken newCancelToken = new CancellationToken();
        timer.submit(timeoutLengthMs, TimeUnit.MILLISECONDS, newCancelToken)
                .thenOnDispatcher(selectorEngine)
                .thenOnSuccess(new Action1<None>() {
                    public void call(None arg) {
                        // The token can be cancelled after the timer fires but before this
                        // dispatched callback runs, for example when a read arrives in between;
                        // this check keeps a superseded timeout from closing the session.
                        if (newCancelToken.isCancelled()) {
                            // Timeout was reset.
                            return;
                        }
                        logger.info().mesg("Closing session on timeout").end();
                        closeSessionNow();
                    }
                })
                .finallyOnFailure(new Action1<Throwable>() {
                    public void call(Throwable err) {
                        // Cancellation is the expected way a reset or closed-out timeout ends;
                        // only other failures are reported.
                        if (!(err instanceof CancelledException)) {
                            exceptionManager.raiseUnhandled(err);
                        }
                    }
                });
        // Stored after submit, so the next reschedule or suspend cancels exactly this timer.
        pendingTimeoutCancellationToken = newCancelToken;
    }

    /**
     * Cancels the pending timeout, if any, and clears the reference, so a second call does
     * nothing.
     */
    private void suspendTimeout() {
        if (pendingTimeoutCancellationToken != null) {
            pendingTimeoutCancellationToken.requestCancel();
            pendingTimeoutCancellationToken = null;
        }
    }

    @Override public void addObserver(TcpSessionObserver obs) {
        sessionObserverChannel.add(obs);
    }

    @Override public boolean removeObserver(TcpSessionObserver obs) {
        return sessionObserverChannel.remove(obs);
    }

    /**
     * Public sends go out at PRIORITY_NORMAL (2); internal callers choose their own priority
     * through the overload below.
     */
    @Override public void sendMessage(TcpMessageClass tmc, byte[] data) {
        sendMessage(TcpConstants.PRIORITY_NORMAL, new TcpMessage(tmc, data));
    }

    /**
     * Can be called from any thread; the enqueue itself runs on the selector thread, so writeQueue
     * is changed only there.
     */
    void sendMessage(final int priority, final TcpMessage message) {
        logger.debug().mesg("sendMessage")
                .tag("class", message.messageClass)
                .end();
        selectorEngine.dispatch(new Runnable() {
            @Override public void run() {
                // Before connect the message simply waits in the queue; onConnect sees hasWrites
                // and turns write interest on then.
                writeQueue.enqueueMessage(priority, message);
                // Enable read and write interest once the channel is connected.
                if (socketChannel.isConnected()) {
                    selectorEngine.trySetOps(selectorHandler, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                }
            }
        });
    }

    /**
     * Instructs the connection to send any pending messages to the server and
     * then close the connection
     */
    @Override public void closeSession() {
        logger.debug().mesg("closeSession").end();
        selectorEngine.dispatch(new Runnable() {
            @Override public void run() {
                // Once the queue is finished and fully written, onWrite calls closeSessionNow
                // instead of going back to read-only interest.
                writeQueue.finish();
                // Enable write interest so the remaining messages are flushed. Before connect,
                // onConnect enables it instead.
                if (socketChannel.isConnected()) {
                    selectorEngine.trySetOps(selectorHandler, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                }
            }
        });
    }

    @Override public TcpPingStatistics getPingStatistics() {
        // Passes the recent round-trip samples together with the start time of the ping in flight,
        // which is -1 when none is outstanding.
        return TcpPingStatistics.fromRawData(pingRoundTripTimes, pingSentTimeMs);
    }

    /**
     * Closes immediately, dropping pending writes; closeSession is the variant that flushes the
     * queue first.
     */
    @Override public void close() {
        closeSessionNow();
    }

    /**
     * Closes the connection without sending any pending messages to the server
     */
    public Promise<None> closeSessionNow() {
        // The teardown runs on the selector thread, and the returned promise continues after it.
        // The timeout, a CLOSE message, a failed read or write, and a finished write queue can
        // each call this, and each call repeats every step below.
        return PromiseUtils.startOnDispatcher(selectorEngine).thenOnSuccess(new Action1<None>() {
            @Override
            public void call(None arg) {
                // Ping timers share this token and the timeout has its own; both are cancelled
                // before the channel closes.
                connectionCancellationToken.requestCancel();
                suspendTimeout();
                writeQueue.forceFinish();
                // Observers hear onSessionClosed before the channel is actually closed.
                sessionObserverChannel.publish(new Action1<TcpSessionObserver>() {
                    public void call(TcpSessionObserver observer) {
                        observer.onSessionClosed();
                    }
                });
                try {
                    // A failure to close is only logged, so the action still finishes normally.
                    socketChannel.close();
                    logger.info().mesg("Socket channel closed").end();
                } catch (IOException e) {
                    logger.error().mesg("Unable to close socket channel").err(e).end();
                }
            }
        });
    }

    /**
     * Initiates a request to the server to obtain the time offset between the local system and it.
     */
    public void requestServerTimeOffset() {
        selectorEngine.dispatch(new Runnable() {
            @Override public void run() {
                // Keeps one request outstanding at a time; onRead resets the field to -1 when the
                // response is handled, which lets the next request through.
                if (serverTimeRequestSendTime <= 0L) {
                    serverTimeRequestSendTime = localChrono.now();
                    // The send time is recorded before dispatching the send, so the offset window
                    // computed in onRead covers the whole queue and network trip.
                    sendMessage(TcpConstants.PRIORITY_REALTIME, new TcpMessage(TcpMessageClass.SERVER_TIME_REQUEST));
                }
            }
        });
    }

    /**
     * The channel registered in startClient uses this handler for its connect, read and write
     * events.
     */
    private final SelectorEngine.Handler selectorHandler = new SelectorEngine.Handler() {
        protected void onConnect() {
            try {
                logger.debug().mesg("socketChannel.finishConnect()").end();
                // finishConnect returns false while the connect is still pending; that case, like
                // a channel already closed, ends the session instead of waiting.
                if (socketChannel.finishConnect() && socketChannel.isOpen()) {
                    logger.debug().mesg("Connected")
                            .tag("addr", socketAddress)
                            .end();
                } else {
                    closeSessionNow();
                    return;
                }
            } catch (IOException e) {
                logger.warning().mesg("Failed to connect")
                        .err(e)
                        .end();
                closeSessionNow();
                return;
            }
            // Messages queued before connect, or a close requested before connect, need write
            // interest now; otherwise only read interest is needed.
            if (writeQueue.hasWrites() || writeQueue.isFinished()) {
                selectorEngine.trySetOps(this, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
            } else {
                selectorEngine.trySetOps(this, SelectionKey.OP_READ);
            }
            // Connecting restarts the timeout armed in startClient and starts the ping loop.
            rescheduleTimeout();
            schedulePing();

            // Published last, after interest ops and timers are set.
            sessionObserverChannel.publish(new Action1<TcpSessionObserver>() {
                public void call(TcpSessionObserver observer) {
                    observer.onSessionStarted();
                }
            });
        }

        // Drains the channel into the 8192-byte readBuffer. The loop repeats only while a read
        // fills the whole buffer, since a shorter read means no more bytes were ready. Each chunk
        // goes to readQueue, and every message it completes is handled by its class.
        @Override
        protected void onRead() {
            int lastReadBytes;
            do {
                try {
                    // read returns -1 at end of stream; an IOException is treated the same way.
                    lastReadBytes = socketChannel.read(readBuffer);
                } catch (IOException e) {
                    lastReadBytes = -1;
                    logger.verbose().mesg("Failed to read from socket; closing session").err(e).end();
                }
                if (lastReadBytes > 0) {
                    logger.debug().mesg("TcpClient read").tag("bytes", lastReadBytes).end();
                    // Flipping limits the buffer to exactly the bytes just read before readQueue
                    // consumes them.
                    readBuffer.flip();
                    // When this returns false, setting lastReadBytes to -1 ends the loop; because
                    // that happens inside this branch, the close branch below is skipped.
                    if (readQueue.processReadBytes(readBuffer)) {
                        while(!readQueue.getCompletedReads().isEmpty()) {
                            final TcpMessage nextMessage = readQueue.getCompletedReads().remove();
                            // Payload classes are passed to observers unchanged; control and time
                            // classes are handled here.
                            if (nextMessage.messageClass == TcpMessageClass.LEGACY_PROTOBUF ||
                                    nextMessage.messageClass == TcpMessageClass.PB_COMM_REQUEST ||
                                    nextMessage.messageClass == TcpMessageClass.PB_COMM_RESPONSE ||
                                    nextMessage.messageClass == TcpMessageClass.PB_HANDSHAKE_REQUEST ||
                                    nextMessage.messageClass == TcpMessageClass.PB_HANDSHAKE_RESPONSE) {
                                sessionObserverChannel.publish(new Action1<TcpSessionObserver>() {
                                    public void call(TcpSessionObserver observer) {
                                        observer.onMessageReceived(nextMessage.messageClass, nextMessage.messageData);
                                    }
                                });
                            } else if (nextMessage.messageClass == TcpMessageClass.SERVER_TIME_RESPONSE) {
                                // A time response that arrives with no request pending is dropped.
                                if (serverTimeRequestSendTime > 0) {
                                    final long receivedTime = localChrono.now();
                                    // Any payload that is not exactly 8 bytes becomes serverTime 0
                                    // and is reported invalid, as is a genuine server time of 0.
                                    final long serverTime = (nextMessage.messageData.length == 8) ?
                                            BufferUtils.readLongFromNetByteArray(nextMessage.messageData, 0) :
                                            0;
                                    final long minOffset;
                                    final long maxOffset;
                                    final boolean valid;
                                    if (serverTime != 0) {
                                        valid = true;
                                        // The server read its clock between send and receive, so
                                        // the offset lies between these bounds; for example, sent
                                        // at 1000, received at 1200 and serverTime 5100 give
                                        // minOffset 3900 and maxOffset 4100.
                                        maxOffset = serverTime - serverTimeRequestSendTime;
                                        minOffset = serverTime - receivedTime;
                                    } else {
                                        valid = false;
                                        minOffset = 0;
                                        maxOffset = 0;
                                    }
                                    // Clearing the field lets requestServerTimeOffset send again.
                                    serverTimeRequestSendTime = -1L;
                                    sessionObserverChannel.publish(new Action1<TcpSessionObserver>() {
                                        public void call(TcpSessionObserver observer) {
                                            observer.onTimeOffsetReceived(valid, minOffset, maxOffset);
                                        }
                                    });
                                }
                            } else if (nextMessage.messageClass == TcpMessageClass.LOCAL_PING) {
                                // A ping from the peer is answered at PRIORITY_REALTIME (0).
                                sendMessage(TcpConstants.PRIORITY_REALTIME, TcpControlMessage.PONG);
                            } else if (nextMessage.messageClass == TcpMessageClass.LOCAL_PONG) {
                                // A PONG with no ping in flight is skipped; continue moves on to
                                // the next completed message.
                                if (pingSentTimeMs < 0) { continue; }
                                // For example, a ping stamped at 10000 and a pong handled at 10042
                                // give 42 ms.
                                final int pingTimeMs = (int)(System.currentTimeMillis() - pingSentTimeMs);
                                pingRoundTripTimes.push(pingTimeMs);
                                logger.debug().mesg("Tcp round-trip completed")
                                        .tag("ms", pingTimeMs)
                                        .end();
                                pingSentTimeMs = -1;
                                schedulePing();
                                sessionObserverChannel.publish(new Action1<TcpSessionObserver>() {
                                    public void call(TcpSessionObserver observer) {
                                        observer.onLatencyUpdate();
                                    }
                                });
                            } else if (nextMessage.messageClass == TcpMessageClass.CLOSE) {
                                // A CLOSE from the peer closes at once without flushing pending
                                // writes.
                                closeSessionNow();
                            } else {
                                logger.debug().mesg("Unknown message class")
                                        .tag("class", nextMessage.messageClass)
                                        .end();
                            }
                        }
                    } else {
                        // Stop reading for this round.
                        lastReadBytes = -1;
                    }
                    // clear readies the buffer for the next read; any bytes left unconsumed in it
                    // are discarded.
                    readBuffer.clear();
                } else if (lastReadBytes < 0 || !socketChannel.isOpen()) {
                    closeSessionNow();
                }
            } while (lastReadBytes == readBuffer.capacity());
            // Every read pass on an open channel pushes the timeout back by timeoutLengthMs.
            if (socketChannel.isOpen()) {
                rescheduleTimeout();
            }
        }

        // Writes as much queued data as the socket will take. It empties the current buffer,
        // refills it from the queue, and repeats until the queue is empty or a write falls short.
        @Override
        protected void onWrite() {
            ByteBuffer buffer = writeQueue.getWriteBuffer();
            while(true) {
                // refillWriteBuffer is consulted only after the current buffer is empty; false
                // means there is nothing left to send.
                if (buffer.hasRemaining() || writeQueue.refillWriteBuffer()) {
                    int bytesAttempted = buffer.remaining();
                    int writtenBytes;
                    try {
                        writtenBytes = socketChannel.write(buffer);
                    } catch (IOException e) {
                        logger.error().mesg("Failed to write to socket channel").end();
                        closeSessionNow();
                        return;
                    }
                    logger.debug().mesg("TcpClient write")
                            .tag("bytes written", writtenBytes)
                            .tag("bytes attempted", bytesAttempted)
                            .end();
                    // Returning keeps write interest set, so the selector calls back when the
                    // socket can take more.
                    if (writtenBytes != bytesAttempted) {
                        // Partial write; the rest is written on the next write event.
                        return;
                    }
                } else {
                    // The entire write queue has been written
                    break;
                }
            }
            if (writeQueue.isFinished()) {
                // After the queue is finished and empty, then close the connection.
                closeSessionNow();
            } else {
                // Dropping write interest once the queue is drained stops a writable socket from
                // triggering onWrite with nothing to send.
                selectorEngine.trySetOps(this, SelectionKey.OP_READ);
            }
        }
    };

    /**
     * Field initializers run in textual order before the constructor body, so this buffer exists
     * before any handler callback can use it.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(8192);
}
