/*
 * Tests the TCP layer. It covers framed echo across several message sizes in both the legacy and
 * current framings, ping latency and server time offsets, and closing on flush, on a refused
 * connect and on inactivity. It also checks two units on their own: TcpWriteQueue ordering and
 * TcpPingStatistics. Servers and clients come from a per-test graph, a Recorder turns session
 * callbacks into queues polled with bounded waits, and startEchoServer sends every message back
 * with the same class and bytes. Two tests shorten private timeout fields through reflection so
 * that timeouts fire within a second.
 */
package com.melvarix.common.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvarix.common.CommonModule;
import com.melvarix.common.JavaLocalChrono;
import com.melvarix.common.LocalChrono;
import com.melvarix.common.TestGraph;
import com.melvarix.common.modules.javalogengine.JavaLogEngineModule;
import com.melvarix.common.net.SelectorEngine;
import com.melvarix.common.util.RingBuffer;

import dagger.ObjectGraph;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TcpTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private final ObjectGraph og = TestGraph.create("", new CommonModule(), new JavaLogEngineModule());

    /** Records what a session reports; queues are polled with bounded waits. */
    static class Recorder extends BaseTcpSessionObserver {
        final BlockingQueue<String> states = new LinkedBlockingQueue<>();
        final BlockingQueue<Object[]> messages = new LinkedBlockingQueue<>();
        /**
         * Each element holds valid as 1 or 0, followed by min and max.
         */
        final BlockingQueue<long[]> offsets = new LinkedBlockingQueue<>();
        /**
         * Released by the first latency update and ignores any later ones.
         */
        final CountDownLatch latency = new CountDownLatch(1);

        @Override public void onSessionStarted() { states.add("started"); }
        @Override public void onSessionClosed() { states.add("closed"); }
        @Override public void onLatencyUpdate() { latency.countDown(); }
        @Override public void onMessageReceived(TcpMessageClass tmc, byte[] data) { messages.add(new Object[] {tmc, data}); }
        @Override public void onTimeOffsetReceived(boolean valid, long min, long max) { offsets.add(new long[] {valid ? 1 : 0, min, max}); }

        String nextState() throws InterruptedException { return states.poll(10, TimeUnit.SECONDS); }
    }

    /**
     * Every created session echoes what it receives and is also queued, so a test can inspect the
     * server side.
     */
    private TcpServer startEchoServer(boolean legacy, final BlockingQueue<TcpSession> sessions) {
        TcpServer server = og.get(TcpServer.class);
        server.addObserver(new TcpServerObserver() {
            @Override public void onSessionCreated(final TcpSession session) {
                session.addObserver(new BaseTcpSessionObserver() {
                    @Override public void onMessageReceived(TcpMessageClass tmc, byte[] data) {
                        session.sendMessage(tmc, data);
                    }
                });
                sessions.add(session);
            }
        });
        server.startServer(0, legacy);
        return server;
    }

    /**
     * Returns only after the recorder's first state is started; otherwise the assertion fails.
     */
    private TcpClient connect(int port, boolean legacy, Recorder recorder) throws InterruptedException {
        TcpClient client = og.get(TcpClient.class);
        client.addObserver(recorder);
        client.startClient(LOOPBACK, port, legacy);
        assertEquals("started", recorder.nextState());
        return client;
    }

    /**
     * The bytes depend on both index and size, so messages of different sizes differ in content;
     * size 12 begins 12, 43, 74.
     */
    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; ++i) {
            data[i] = (byte) (i * 31 + size);
        }
        return data;
    }

    /**
     * Looks only in the object's own class, so inherited fields are not found; any reflection
     * failure becomes an AssertionError.
     */
    private static void setField(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test(timeout = 30000)
    public void echoesEveryHeaderSizeInOrderAndClosesOnOversizedMessageInBothFramings() throws Exception {
        // Sizes cross each header form: empty, short (<= 12), 2-byte and 4-byte lengths.
        int[] sizes = {0, 12, 13, 65535, 65536, 300000};
        // Each framing gets its own server and client, and the server is stopped at the end of
        // each pass.
        for (boolean legacy : new boolean[] {true, false}) {
            TcpServer server = startEchoServer(legacy, new LinkedBlockingQueue<TcpSession>());
            Recorder recorder = new Recorder();
            TcpClient client = connect(server.getServerPort(), legacy, recorder);
            for (int size : sizes) {
                // All six messages are queued before any echo is read, so the checks below also
                // cover order.
                client.sendMessage(TcpMessageClass.PB_COMM_REQUEST, bytes(size));
            }
            for (int size : sizes) {
                Object[] message = recorder.messages.poll(10, TimeUnit.SECONDS);
                assertNotNull("echo of " + size + " bytes, legacy " + legacy, message);
                // In legacy framing the echo comes back as LEGACY_PROTOBUF whatever class was
                // sent, while the current framing keeps PB_COMM_REQUEST.
                assertEquals(legacy ? TcpMessageClass.LEGACY_PROTOBUF : TcpMessageClass.PB_COMM_REQUEST, message[0]);
                assertArrayEquals(bytes(size), (byte[]) message[1]);
            }
            // Past 512 KiB the server refuses the message and drops the connection.
            client.sendMessage(TcpMessageClass.PB_COMM_REQUEST, new byte[TcpConstants.MAX_MESSAGE_SIZE_BYTES + 1]);
            assertEquals("closed", recorder.nextState());
            // getResult waits for the stop to complete before the next pass starts.
            server.stopServer().getResult();
        }
    }

    @Test(timeout = 30000)
    public void pingsMeasureLatencyBothWaysAndServerAnswersTimeRequests() throws Exception {
        for (boolean legacy : new boolean[] {true, false}) {
            BlockingQueue<TcpSession> sessions = new LinkedBlockingQueue<>();
            TcpServer server = startEchoServer(legacy, sessions);
            Recorder recorder = new Recorder();
            TcpClient client = connect(server.getServerPort(), legacy, recorder);
            // Time offset requests are exercised only in the current framing.
            if (!legacy) {
                // The client takes a request sent at time 0 for none in flight.
                LocalChrono chrono = og.get(JavaLocalChrono.class);
                while (chrono.now() <= 0) {
                    Thread.sleep(1);
                }
                client.requestServerTimeOffset();
                long[] offset = recorder.offsets.poll(10, TimeUnit.SECONDS);
                assertNotNull("no SERVER_TIME_RESPONSE", offset);
                // A 1 here means the response was reported valid.
                assertEquals(1, offset[0]);
                // Both ends share one LocalChrono here, so the true offset 0 lies within [min, max].
                assertTrue(offset[1] + " .. " + offset[2], offset[1] <= 0 && offset[2] >= 0);
            }
            assertTrue(recorder.latency.await(10, TimeUnit.SECONDS));
            TcpPingStatistics stats = client.getPingStatistics();
            // At least one round trip was measured on the client, and the slowest took under a
            // second.
            assertTrue(stats.getSampleSize() >= 1 && stats.getMaxMilliseconds() < 1000);
            // The first session created by this pass's server, which is the server side of this
            // client.
            TcpSession serverSide = sessions.poll(1, TimeUnit.SECONDS);
            long deadline = System.currentTimeMillis() + 10000;
            // Polls every 20 ms for up to ten seconds until the server side records its own first
            // ping sample.
            while (serverSide.getPingStatistics().getSampleSize() == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertTrue(serverSide.getPingStatistics().getSampleSize() >= 1);
            server.stopServer().getResult();
            // Stopping the server also closes the client's session.
            assertEquals("closed", recorder.nextState());
        }
    }

    @Test(timeout = 30000)
    public void closeSessionFlushesQueuedMessagesAndARefusedConnectCloses() throws Exception {
        TcpServer server = og.get(TcpServer.class);
        server.addObserver(new TcpServerObserver() {
            @Override public void onSessionCreated(TcpSession session) {
                // The server queues one 100000-byte message and closes at once; the client must
                // still receive all of it before the close.
                session.sendMessage(TcpMessageClass.PB_COMM_RESPONSE, bytes(100000));
                session.closeSession();
            }
        });
        server.startServer(0, false);
        Recorder recorder = new Recorder();
        connect(server.getServerPort(), false, recorder);
        assertEquals("closed", recorder.nextState());
        // The message is already in the queue when closed is reported, so a poll without waiting
        // finds it.
        assertArrayEquals(bytes(100000), (byte[]) recorder.messages.poll()[1]);
        // The port is read before the stop, so the second client connects where nothing listens
        // any more and reports closed without started.
        int port = server.getServerPort();
        server.stopServer().getResult();

        Recorder refused = new Recorder();
        TcpClient client = og.get(TcpClient.class);
        client.addObserver(refused);
        client.startClient(LOOPBACK, port, false);
        assertEquals("closed", refused.nextState());
    }

    @Test(timeout = 30000)
    public void silentPeersAreClosedOnTimeoutWhileReadsKeepThemOpen() throws Exception {
        TcpServer server = startEchoServer(false, new LinkedBlockingQueue<TcpSession>());
        // The server's inactivity timeout is cut to 800 ms before any client connects; the name
        // must match the private field exactly.
        setField(server, "timeoutLengthMs", 800);
        try (Socket raw = new Socket(LOOPBACK, server.getServerPort())) {
            raw.setSoTimeout(5000);
            InputStream in = raw.getInputStream();
            // A PING (one-byte header, class 1) every 200 ms re-arms the 800 ms timeout past its
            // length; each gets a PONG (class 2). The server's own PINGs may come in between.
            for (int i = 0; i < 6; ++i) {
                raw.getOutputStream().write(TcpMessageClass.LOCAL_PING.INTEGER_VALUE);
                int b;
                while ((b = in.read()) == TcpMessageClass.LOCAL_PING.INTEGER_VALUE) { }
                assertEquals(TcpMessageClass.LOCAL_PONG.INTEGER_VALUE, b);
                Thread.sleep(200);
            }
            // After the loop the socket goes silent, so the server closes it on timeout and read
            // returns -1; if that never happens, the 5 s socket timeout makes read throw.
            while (in.read() != -1) { }
        }
        server.stopServer().getResult();

        // A backlog-1 server socket that never accepts still lets the TCP connect complete, so the
        // client starts but never hears from its peer.
        try (ServerSocket silent = new ServerSocket(0, 1, LOOPBACK)) {
            final TcpClient client = og.get(TcpClient.class);
            Recorder recorder = new Recorder();
            client.addObserver(recorder);
            final int port = silent.getLocalPort();
            // startClient sets the 30 s timeout; on the selector thread it is shortened before
            // onConnect arms it.
            og.get(SelectorEngine.class).post(new Runnable() {
                @Override public void run() {
                    client.startClient(LOOPBACK, port, false);
                    setField(client, "timeoutLengthMs", 400);
                }
            });
            assertEquals("started", recorder.nextState());
            // With the timeout cut to 400 ms and a peer that never sends, the client reports
            // closed soon after started.
            assertEquals("closed", recorder.nextState());
        }
    }

    @Test
    public void writeQueueSendsRealtimeFirstThenEqualPrioritiesInOrder() {
        TcpWriteQueue queue = new TcpWriteQueue(false);
        queue.enqueueMessage(TcpConstants.PRIORITY_NORMAL, new TcpMessage(TcpMessageClass.PB_COMM_REQUEST, new byte[] {1}));
        queue.enqueueMessage(TcpConstants.PRIORITY_NORMAL, new TcpMessage(TcpMessageClass.PB_COMM_REQUEST, new byte[] {2}));
        queue.enqueueMessage(TcpConstants.PRIORITY_REALTIME, TcpControlMessage.PONG);
        // The test expects refillWriteBuffer to report true and to leave all three messages in one
        // buffer.
        assertTrue(queue.refillWriteBuffer());
        ByteBuffer buffer = queue.getWriteBuffer();
        byte[] written = new byte[buffer.remaining()];
        buffer.get(written);
        // The realtime PONG comes first as the single byte 2, then each normal message as 0x20, 19
        // and its one payload byte, in the order they were queued.
        assertArrayEquals(new byte[] {2, 0x20, 19, 1, 0x20, 19, 2}, written);
    }

    @Test
    public void pingStatisticsKeepTheLastFiveRoundTrips() {
        RingBuffer<Integer> times = new RingBuffer<>(TcpConstants.PING_STATS_SAMPLE_SIZE);
        // Seven samples go into a buffer of PING_STATS_SAMPLE_SIZE, and the assertions show only
        // the last five, 10 to 50, remain: min 10, average (10+20+30+40+50)/5 = 30, max 50.
        for (int ms : new int[] {900, 800, 10, 20, 30, 40, 50}) {
            times.push(ms);
        }
        TcpPingStatistics stats = TcpPingStatistics.fromRawData(times, -1);
        assertEquals(5, stats.getSampleSize());
        assertEquals(10, stats.getMinMilliseconds());
        assertEquals(30, stats.getAverageMilliseconds());
        assertEquals(50, stats.getMaxMilliseconds());
    }
}
