/*
 * Runs ControllerClient end to end against a RelayStandIn on a free loopback port that plays units
 * LU-1 and LU-2, with LU-2 holding PIN 4321. Every client call is posted to the HeadlessDispatcher
 * from the same Dagger graph. The first test connects to the relay and, once that session is
 * CONNECTED, tunnels to the active server. On the tunnelled session it opens target-list and
 * mesh-node subscriptions, then checks the state order, the session tags and the first updates.
 * The second test drives RemoteChrono with a local clock that the test moves by hand.
 */
package com.melvarix.controller.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvarix.common.CommonModule;
import com.melvarix.common.LocalChrono;
import com.melvarix.common.concurrent.Timer;
import com.melvarix.common.dispatcher.SequentialThreadPoolDispatcher;
import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.logging.NullLogger;
import com.melvarix.common.modules.headlessdispatcher.HeadlessDispatcher;
import com.melvarix.common.modules.headlessdispatcher.HeadlessDispatcherModule;
import com.melvarix.common.modules.javalogengine.JavaLogEngineModule;
import com.melvarix.common.modules.propertyfileconfiguration.PropertyFileConfigurationModule;
import com.melvarix.common.session.ProtoClientRequest;
import com.melvarix.common.session.ProtoClientRequestState;
import com.melvarix.common.session.ProtoClientSession;
import com.melvarix.common.tcp.TcpClient;
import com.melvarix.common.util.PublishableObserverChannelFactory;
import com.melvarix.controller.client.RemoteChrono;
import com.melvarix.protobuf.AtsProtos.PBRequest;
import com.melvarix.protobuf.AtsProtos.PBResponse;
import com.melvarix.stubs.RelayStandIn;

import dagger.ObjectGraph;

import org.junit.After;
import org.junit.Test;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The controller's client against the relay stand-in on loopback: handshake, time sync, tunnel, subscriptions. */
public class ControllerClientTest {
    private final ObjectGraph og = ObjectGraph.create(new CommonModule(), new HeadlessDispatcherModule(),
            new JavaLogEngineModule(), new PropertyFileConfigurationModule(), new RelayStandIn.EntryPoints());
    private final HeadlessDispatcher main = og.get(HeadlessDispatcher.class);
    /**
     * JUnit builds a new instance for each test method, so each test starts its own relay, the
     * clock test included. Port 0 lets the system choose a port, which getPort() reads back. The
     * ":4321" gives LU-2 a PIN, expected below as pin=true.
     */
    private final RelayStandIn relay = RelayStandIn.start(0, Arrays.asList("LU-1", "LU-2:4321"));
    private ControllerClient client;

    @After
    public void stop() {
        // The client is touched only from the main dispatcher, so its disconnect is posted there
        // rather than called here. The field stays null in the clock test, which never builds a
        // client.
        if (client != null) main.post(client::disconnect);
        if (main.isRunning()) main.stop();
        relay.stop();
    }

    @Test(timeout = 20000)
    public void tunnelsToTheActiveServerAndHearsTheUnits() throws Exception {
        final PublishableObserverChannelFactory channels = new PublishableObserverChannelFactory();
        client = new ControllerClient(main, () -> og.get(TcpClient.class),
                new ProtoClientSession(() -> new ProtoClientRequest(channels), og.get(SequentialThreadPoolDispatcher.class),
                        main, ExceptionManager.INSTANCE),
                channels, og.get(Timer.class), og.get(LocalChrono.class));
        // Synchronized because the observers add entries on dispatcher threads while the test
        // thread reads the lists after the latch.
        final List<String> states = Collections.synchronizedList(new ArrayList<>());
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());
        // One count for each subscription's first response: both requests share collect, and the
        // test waits for both.
        final CountDownLatch updates = new CountDownLatch(2);
        final ProtoClientRequestState collect = new ProtoClientRequestState() {
            @Override public void onResponseReady(ProtoClientRequest request, PBResponse response) {
                // Each response carries only one of the two update bodies. The getter of the
                // absent body returns the protobuf default, whose list is empty, so that loop adds
                // nothing.
                for (PBResponse.TargetListUpdate.TargetInfo target : response.getTargetListUpdate().getTargetsList()) {
                    heard.add("target " + target.getTargetTag() + " removed=" + target.getTargetRemoved());
                }
                for (PBResponse.MeshNodeSubscriptionUpdate.NodeInfo node : response.getMeshNodeSubscriptionUpdate().getNodesList()) {
                    heard.add("node " + node.getNodeSerial() + " " + node.getRelayType() + " pin=" + node.getHasAdminPin());
                }
                updates.countDown();
            }

            @Override public void onRequestFinished(ProtoClientRequest request) {
                heard.add("finished");
            }
        };
        main.start();
        main.post(() -> {
            client.init(NullLogger.INSTANCE, "controller-1");
            client.addObserver(new ControllerClient.BaseObserver() {
                @Override public void onStateChanged(ControllerClient eventClient) {
                    states.add(eventClient.getState().name());
                    // A stack of size 1 means the client is still on its relay session, so it
                    // tunnels. The tunnel adds a second entry, and the next CONNECTED opens the
                    // subscriptions instead of tunnelling again.
                    if (eventClient.getState() != ControllerClient.State.CONNECTED) return;
                    if (eventClient.getSessionInfoStack().size() == 1) {
                        eventClient.tunnelToActiveServer();
                        return;
                    }
                    PBRequest.Builder targetList = PBRequest.newBuilder();
                    targetList.getTargetListSubscriptionBuilder();
                    eventClient.getProtoClientSession().openRequest(targetList, collect);
                    PBRequest.Builder meshNodes = PBRequest.newBuilder();
                    meshNodes.getMeshNodeSubscriptionBuilder();
                    eventClient.getProtoClientSession().openRequest(meshNodes, collect);
                }
            });
            // Called in the same posted task, after addObserver, so the observer is already in
            // place for the first CONNECTING.
            client.connectToRelay(InetAddress.getLoopbackAddress(), relay.getPort(), false);
        });

        assertTrue(updates.await(15, TimeUnit.SECONDS));
        // SYNCHRONIZING appears only for the first connection; the tunnel goes straight from
        // CONNECTING to CONNECTED.
        assertEquals(Arrays.asList("CONNECTING", "SYNCHRONIZING", "CONNECTED", "CONNECTING", "CONNECTED"), states);
        assertNotNull("time synchronized with the relay", client.getRemoteChrono());
        // Both entries name LU-1, because the first unit given to the relay also acts as the
        // active server.
        assertEquals("LU-1", client.getSessionInfoStack().get(0).getRemoteTag());
        assertEquals("LU-1", client.getSessionInfoStack().get(1).getRemoteTag());
        assertEquals(Arrays.asList("target LU-1 removed=false", "target LU-2 removed=false",
                "node LU-1 PB_RELAY_TYPE_ACTIVE_SERVER pin=false", "node LU-2 PB_RELAY_TYPE_NONE pin=true"), heard);
    }

    @Test
    public void aLaterOffsetAdjustmentRampsFromTheOffsetReachedSoFar() {
        // A one-element array, so the lambda, which needs an effectively final variable, reads the
        // value the test moves.
        final long[] local = {1000};
        final RemoteChrono chrono = new RemoteChrono(() -> local[0], 0);
        chrono.adjustOffset(500, 1000);
        local[0] += 1000;
        // Local time is 2000 and the first adjustment has taken the offset from 0 to 500, so 2000
        // + 500 = 2500.
        assertEquals(2500, chrono.now());
        chrono.adjustOffset(500, 1000);
        local[0] += 1000;
        // The second adjustment, again 500, leaves the reached offset at 500 rather than
        // restarting from 0: 3000 + 500 = 3500.
        assertEquals(3500, chrono.now());
    }
}
