/*
 * Runs one ping diagnostic against a lift unit over its own ControllerClient. The constructor
 * starts a relay connection from ServerInfo. Client state callbacks then move the session from
 * CONNECTING_TO_RELAY, through a tunnel to the unit's mesh node (CONNECTING_TO_LIFT_UNIT), to
 * opening a ping diagnostic subscription. Each response marks the session CONNECTED and may store
 * a new result, and the session's own observers hear of both through a private channel. When the
 * request finishes, the session disconnects unless the server answered that the request type is
 * unknown. Factory numbers the sessions it creates so that each one gets its own child logger.
 */
package com.melvarix.controller;

import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.logging.Logger;
import com.melvarix.common.mdns.ServerInfo;
import com.melvarix.common.session.ProtoClientRequest;
import com.melvarix.common.session.ProtoClientRequestState;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.common.util.PublishableObserverChannelFactory;
import com.melvarix.controller.model.ObservedLiftUnit;
import com.melvarix.controller.net.ControllerClient;
import com.melvarix.protobuf.AtsProtos;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Outside code can subscribe through the ObserverChannel methods, but only this class publishes.
 */
public class LiftUnitPingDiagnosticSession implements ObserverChannel<LiftUnitPingDiagnosticSession.Observer> {

    /**
     * Callbacks receive the session; read getState or getDiagnosticResult for the details.
     */
    public interface Observer {
        void onStateChanged(LiftUnitPingDiagnosticSession session);

        void onDiagnosticResultReceived(LiftUnitPingDiagnosticSession session);
    }

    /**
     * No-op defaults, so a subclass overrides only the callbacks it needs.
     */
    public static abstract class BaseObserver implements Observer {

        @Override
        public void onStateChanged(LiftUnitPingDiagnosticSession session) {
        }

        @Override
        public void onDiagnosticResultReceived(LiftUnitPingDiagnosticSession session) {
        }
    }

    /**
     * Listed in the order a successful session passes through them. DISCONNECTED is entered from
     * whichever state is current when the client drops.
     */
    public enum State {
        CONNECTING_TO_RELAY,
        CONNECTING_TO_LIFT_UNIT,
        CONNECTED,
        DISCONNECTED
    }

    @Singleton
    public static class Factory {

        @Inject
        Factory(PublishableObserverChannelFactory observerChannelFactory,
                Provider<ControllerClient> controllerClientProvider,
                CoreLogger logger) {

            this.observerChannelFactory = observerChannelFactory;
            this.controllerClientProvider = controllerClientProvider;
            this.parentLogger = logger.createCategoryLogger("LiftUnitPingDiagnosticSession");
        }

        public LiftUnitPingDiagnosticSession create(ObservedLiftUnit liftUnit, ServerInfo serverInfo) {
            // instanceCount starts at 0 and is incremented before use, so the first session's
            // child logger is named "1-" plus the unit's target tag.
            return new LiftUnitPingDiagnosticSession(
                    parentLogger.createChildLogger(++instanceCount + "-" + liftUnit.getTargetTag()),
                    liftUnit, serverInfo, observerChannelFactory, controllerClientProvider);
        }

        private final Logger parentLogger;
        private final PublishableObserverChannelFactory observerChannelFactory;
        private final Provider<ControllerClient> controllerClientProvider;
        private int instanceCount = 0;
    }

    private LiftUnitPingDiagnosticSession(
            Logger logger,
            ObservedLiftUnit liftUnit,
            ServerInfo serverInfo,
            PublishableObserverChannelFactory observerChannelFactory,
            Provider<ControllerClient> controllerClientProvider) {

        this.logger = logger;
        this.liftUnit = liftUnit;
        this.observerChannel = observerChannelFactory.create();
        // Every session gets its own client from the provider.
        this.pingDiagnosticClient = controllerClientProvider.get();

        this.pingDiagnosticClient.init(logger, "");
        // The field initializer for pingDiagnosticClientObserver has already run before this
        // constructor body, so the observer is non-null here. It is registered before
        // connectToRelay is called.
        this.pingDiagnosticClient.addObserver(pingDiagnosticClientObserver);
        this.pingDiagnosticClient.connectToRelay(serverInfo.getAddress(), serverInfo.getPort(),
                serverInfo.isLegacyServer());
    }

    private void setState(final State state) {
        // Observers are notified only on a real change, so CONNECTED being set again by every
        // response does not notify them again.
        if (this.state != state) {
            this.state = state;

            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onStateChanged(LiftUnitPingDiagnosticSession.this);
                }
            });
        }
    }

    /**
     * The DISCONNECTED state comes back later through the client observer, not from here.
     */
    public void disconnect() {
        pingDiagnosticClient.disconnect();
    }

    @Override
    public void addObserver(Observer observer) {
        observerChannel.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer observer) {
        return observerChannel.removeObserver(observer);
    }

    private void onConnectionReady() {

        AtsProtos.PBRequest.Builder requestBuilder = AtsProtos.PBRequest.newBuilder();
        // Calling the sub-builder getter marks the ping diagnostic subscription field as set on
        // the request, which gives the request its type.
        requestBuilder.getPingDiagnosticSubscriptionBuilder();

        pingDiagnosticClient.getProtoClientSession().openRequest(
                requestBuilder,
                new ProtoClientRequestState() {
                    @Override
                    public void onResponseReady(ProtoClientRequest request, AtsProtos.PBResponse response) {

                        // The first response of any kind counts as the connection being ready.
                        setState(State.CONNECTED);

                        // The flag stops onRequestFinished from disconnecting, and no result is
                        // stored.
                        if (response.getResponseCode() == AtsProtos.PBResponseCode.PB_RESPONSE_REQUEST_TYPE_UNKNOWN) {
                            detailSubscriptionUnsupported = true;
                            return;
                        }

                        if (response.hasPingDiagnosticSubscriptionUpdate()) {
                            // Each update replaces the previous result.
                            diagnosticResult = response.getPingDiagnosticSubscriptionUpdate();
                            observerChannel.publish(new Action1<Observer>() {
                                @Override
                                public void call(Observer observer) {
                                    observer.onDiagnosticResultReceived(LiftUnitPingDiagnosticSession.this);
                                }
                            });
                        }
                    }

                    @Override
                    public void onRequestFinished(ProtoClientRequest request) {
                        // When the subscription ends normally, the client connection is closed.
                        if (!detailSubscriptionUnsupported) {
                            disconnect();
                        }
                    }
                }
        );
    }

    public AtsProtos.PBResponse.PingDiagnosticSubscriptionUpdate getDiagnosticResult() {
        return diagnosticResult;
    }

    public ObservedLiftUnit getLiftUnit() {
        return liftUnit;
    }

    public State getState() {
        return state;
    }

    private final ControllerClient pingDiagnosticClient;
    private final PublishableObserverChannel<Observer> observerChannel;
    private final Logger logger;
    /**
     * Starts here because the constructor begins the relay connection right away.
     */
    private State state = State.CONNECTING_TO_RELAY;
    private AtsProtos.PBResponse.PingDiagnosticSubscriptionUpdate diagnosticResult;
    private final ObservedLiftUnit liftUnit;
    private boolean detailSubscriptionUnsupported = false;


    private final ControllerClient.Observer pingDiagnosticClientObserver = new ControllerClient.BaseObserver() {

        @Override
        public void onStateChanged(ControllerClient controllerClient) {

            // A dropped client ends the session whatever its current state.
            if (controllerClient.getState() == ControllerClient.State.DISCONNECTED) {
                setState(State.DISCONNECTED);
            } else if (controllerClient.getState() == ControllerClient.State.CONNECTED &&
                    state == State.CONNECTING_TO_RELAY) {

                // The state moves before tunnelToMeshNode, so the client's next CONNECTED report
                // takes the third branch instead of tunnelling again.
                setState(State.CONNECTING_TO_LIFT_UNIT);
                controllerClient.tunnelToMeshNode(liftUnit.getTargetTag());
            } else if (controllerClient.getState() == ControllerClient.State.CONNECTED &&
                    state == State.CONNECTING_TO_LIFT_UNIT) {

                // A CONNECTED report while tunnelling means the lift unit is reachable. Reports
                // that arrive after the state is CONNECTED match no branch.
                onConnectionReady();
            }
        }
    };
}
