/*
 * Runs a client and server protocol session pair over a real loopback TCP connection and checks
 * each request's lifecycle by request id, response sequence number, response code and finish flag.
 * On the server, each accepted TCP session gets a ProtoServerSession that is fed every received
 * message and whose serialized responses go back as PB_COMM_RESPONSE. On the client, serialized
 * requests go out as PB_COMM_REQUEST, and response bytes are handed to the ProtoClientSession on
 * the headless main dispatcher. Requests are opened on that same dispatcher, and their observers
 * format each response as a line in a string queue, so the tests compare plain text sequences.
 */
package com.melvarix.common.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvarix.common.CommonModule;
import com.melvarix.common.JavaLocalChrono;
import com.melvarix.common.concurrent.ThreadPool;
import com.melvarix.common.concurrent.Timer;
import com.melvarix.common.dispatcher.SequentialThreadPoolDispatcher;
import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.logging.NullLogger;
import com.melvarix.common.modules.headlessdispatcher.HeadlessDispatcher;
import com.melvarix.common.modules.headlessdispatcher.HeadlessDispatcherModule;
import com.melvarix.common.modules.javalogengine.JavaLogEngineModule;
import com.melvarix.common.modules.propertyfileconfiguration.PropertyFileConfigurationModule;
import com.melvarix.common.net.SelectorEngine;
import com.melvarix.common.tcp.BaseTcpSessionObserver;
import com.melvarix.common.tcp.TcpClient;
import com.melvarix.common.tcp.TcpMessageClass;
import com.melvarix.common.tcp.TcpServer;
import com.melvarix.common.tcp.TcpSession;
import com.melvarix.common.util.PublishableObserverChannelFactory;
import com.melvarix.protobuf.AtsProtos.PBRequest;
import com.melvarix.protobuf.AtsProtos.PBResponse;

import dagger.ObjectGraph;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** A ProtoClientSession and a ProtoServerSession talking over TcpClient/TcpServer on loopback. */
public class ProtoSessionTest {
    /**
     * The graph supplies the dispatchers, the selector engine, the server and the core logger used
     * below.
     */
    private final ObjectGraph og = ObjectGraph.create(new CommonModule(), new HeadlessDispatcherModule(),
            new JavaLogEngineModule(), new PropertyFileConfigurationModule());
    private final ExceptionManager em = ExceptionManager.INSTANCE;
    /**
     * A single channel factory is handed to every ProtoServerRequest, every ProtoClientRequest and
     * the client.
     */
    private final PublishableObserverChannelFactory channels = new PublishableObserverChannelFactory();
    private HeadlessDispatcher main;
    private TcpServer server;
    private TcpClient client;
    private ProtoClientSession clientSession;

    @Before
    public void connect() throws Exception {
        main = og.get(HeadlessDispatcher.class);
        // Started first; both sessions are given it and the client dispatches response handling
        // onto it.
        main.start();
        // One sequential dispatcher is shared by the server and client sessions.
        final SequentialThreadPoolDispatcher serialization = og.get(SequentialThreadPoolDispatcher.class);

        // Server: one ProtoServerSession per TCP session. Subscriptions get two updates and a last
        // response, event subscriptions stay open, anything else is left unhandled.
        server = og.get(TcpServer.class);
        server.addObserver((final TcpSession tcpSession) -> {
            // Each call to the supplier makes a fresh ProtoServerRequest on the shared channel
            // factory.
            final ProtoServerSession serverSession = new ProtoServerSession(
                    () -> new ProtoServerRequest(channels), serialization, main, em);
            serverSession.init(NullLogger.INSTANCE, new ProtoServerSession.Callback() {
                @Override public boolean onRequestOpened(ProtoServerRequest request) {
                    // Returning false refuses the request, and the test below sees that refusal
                    // arrive as PB_RESPONSE_REQUEST_TYPE_UNKNOWN.
                    switch (request.getRequestMessage().getBodyCase()) {
                        case TARGET_LIST_SUBSCRIPTION:
                            for (String tag : new String[] {"T1", "T2"}) {
                                PBResponse.Builder update = PBResponse.newBuilder();
                                update.getTargetListUpdateBuilder().addTargetsBuilder().setTargetTag(tag);
                                request.sendResponse(update);
                            }
                            // The closing response carries only the finished flag, which the
                            // client observer formats as last with no tags.
                            request.sendResponse(PBResponse.newBuilder().setRequestFinished(true));
                            return true;
                        case SIMULATION_EVENT_SUBCRIPTION:
                            // Returns true without responding, so the request stays open until a
                            // close request names it.
                            return true;
                        default:
                            return false;
                    }
                }
                @Override public void onResponseReady(byte[] bytes) {
                    tcpSession.sendMessage(TcpMessageClass.PB_COMM_RESPONSE, bytes);
                }
                @Override public void onDeserializationFailure() {
                    // A message the server session cannot decode ends the TCP session.
                    tcpSession.closeSession();
                }
            });
            tcpSession.addObserver(new BaseTcpSessionObserver() {
                @Override public void onMessageReceived(TcpMessageClass tmc, byte[] data) {
                    // Every message the TCP session receives goes to the server session together
                    // with its class.
                    serverSession.processIncoming(tmc, data);
                }
            });
        });
        // Port 0 picks a free port, read back later through getServerPort; false turns the legacy
        // framing off.
        server.startServer(0, false);

        // Client, wired as ControllerClient wires it.
        CoreLogger coreLogger = og.get(CoreLogger.class);
        // The client is built by hand, with its own Timer on a new ThreadPool and a
        // JavaLocalChrono, instead of being taken from the graph.
        client = new TcpClient(coreLogger.createCategoryLogger("TcpClient"), em, og.get(SelectorEngine.class),
                channels, new Timer(new ThreadPool(em)), new JavaLocalChrono());
        clientSession = new ProtoClientSession(() -> new ProtoClientRequest(channels), serialization, main, em);
        clientSession.init(NullLogger.INSTANCE, new ProtoClientSession.Callback() {
            @Override public void onRequestReady(byte[] requestBytes) {
                client.sendMessage(TcpMessageClass.PB_COMM_REQUEST, requestBytes);
            }
            @Override public void onDeserializationFailure() {
                client.closeSessionNow();
            }
        });
        final CountDownLatch started = new CountDownLatch(1);
        client.addObserver(new BaseTcpSessionObserver() {
            @Override public void onSessionStarted() {
                started.countDown();
            }
            @Override public void onMessageReceived(TcpMessageClass tmc, final byte[] message) {
                if (tmc == TcpMessageClass.PB_COMM_RESPONSE) {
                    // Response bytes are moved onto the main dispatcher, the same thread that
                    // opens requests in open, so the client session is only used from that thread.
                    main.dispatch(() -> clientSession.processResponseBytes(message));
                }
            }
        });
        client.startClient(InetAddress.getLoopbackAddress(), server.getServerPort(), false);
        // Setup waits up to ten seconds for onSessionStarted, so every test begins with a
        // connected client.
        assertTrue(started.await(10, TimeUnit.SECONDS));
    }

    @After
    public void disconnect() throws Exception {
        // The client is closed first, then the server stops, and only then the dispatcher that
        // both sessions were given.
        client.closeSessionNow();
        server.stopServer();
        main.stop();
    }

    /** Opens a request on the main dispatcher; its responses and its finish go to the queue. */
    private ProtoClientRequest open(final PBRequest.Builder builder, final BlockingQueue<String> events)
            throws Exception {
        // openRequest runs inside main.dispatch, so the caller waits on a latch and then reads the
        // request out of an AtomicReference.
        final AtomicReference<ProtoClientRequest> opened = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        main.dispatch(() -> {
            ProtoClientRequest request = clientSession.openRequest(builder, null);
            request.addObserver(new ProtoClientRequest.Observer() {
                @Override public void responseReady(ProtoClientRequest r, PBResponse response) {
                    StringBuilder tags = new StringBuilder();
                    for (PBResponse.TargetListUpdate.TargetInfo t : response.getTargetListUpdate().getTargetsList()) {
                        tags.append(t.getTargetTag());
                    }
                    // Each event is id/seqNo and code, then last if the request is finished, then
                    // the target tags run together; the second update of request 0 becomes 0/1
                    // PB_RESPONSE_OK T2.
                    events.add(response.getRequestId() + "/" + response.getResponseSeqNo() + " "
                            + response.getResponseCode() + (response.getRequestFinished() ? " last " : " ") + tags);
                }
                @Override public void requestFinished(ProtoClientRequest r) {
                    events.add("finished");
                }
            });
            opened.set(request);
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return opened.get();
    }

    /**
     * Polls one event per expected string; ten seconds of silence yields null, which fails the
     * comparison.
     */
    private static void expect(BlockingQueue<String> events, String... expected) throws InterruptedException {
        for (String e : expected) {
            assertEquals(e, events.poll(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void requestGetsSeveralResponsesThenFinishes() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        PBRequest.Builder subscription = PBRequest.newBuilder();
        // Calling the body builder getter sets the subscription as the request body even though no
        // field is filled in.
        subscription.getTargetListSubscriptionBuilder();
        ProtoClientRequest request = open(subscription, events);

        // Request 0 is the first one the session opens: sequence numbers 0 and 1 carry T1 and T2,
        // number 2 is the bare finish, and then the observer reports finished.
        expect(events, "0/0 PB_RESPONSE_OK T1", "0/1 PB_RESPONSE_OK T2", "0/2 PB_RESPONSE_OK last ", "finished");
        assertTrue(request.isRequestFinished());
    }

    @Test
    public void closeRequestEndsOpenRequestAndUnknownBodyIsRefused() throws Exception {
        BlockingQueue<String> held = new LinkedBlockingQueue<>();
        BlockingQueue<String> closes = new LinkedBlockingQueue<>();
        BlockingQueue<String> unknown = new LinkedBlockingQueue<>();
        PBRequest.Builder subscription = PBRequest.newBuilder();
        subscription.getSimulationEventSubcriptionBuilder().setSimulationTag("S1");
        ProtoClientRequest heldRequest = open(subscription, held);

        PBRequest.Builder close = PBRequest.newBuilder();
        // The close request names the held request by the id the client session assigned to it.
        close.getCloseRequestBuilder().setOriginalRequestId(heldRequest.getRequestMessage().getRequestId());
        open(close, closes);
        // The held subscription ends with a single final OK at sequence 0, and the close request,
        // id 1, gets its own final OK.
        expect(held, "0/0 PB_RESPONSE_OK last ", "finished");
        expect(closes, "1/0 PB_RESPONSE_OK last ", "finished");

        // The same close again names a request that is no longer open.
        open(close, closes);
        // Ids keep counting, so this repeated close is request 2.
        expect(closes, "2/0 PB_RESPONSE_REQUEST_ID_NOT_FOUND last ", "finished");

        PBRequest.Builder reboot = PBRequest.newBuilder();
        reboot.getRebootBuilder();
        open(reboot, unknown);
        // The server callback returns false for reboot, and the client sees REQUEST_TYPE_UNKNOWN
        // as the final response of request 3.
        expect(unknown, "3/0 PB_RESPONSE_REQUEST_TYPE_UNKNOWN last ", "finished");
    }
}
