package com.melvarix.stubs;

import com.melvarix.common.CommonModule;
import com.melvarix.common.LocalChrono;
import com.melvarix.common.concurrent.Timer;
import com.melvarix.common.dispatcher.SequentialThreadPoolDispatcher;
import com.melvarix.common.domain.ProtoConversion;
import com.melvarix.common.domain.Scenario;
import com.melvarix.common.domain.ScenarioTarget;
import com.melvarix.common.domain.TargetCompletionStyle;
import com.melvarix.common.domain.TargetProfile;
import com.melvarix.common.domain.TargetZone;
import com.melvarix.common.domain.ZoneStyle;
import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.logging.NullLogger;
import com.melvarix.common.modules.headlessdispatcher.HeadlessDispatcher;
import com.melvarix.common.modules.headlessdispatcher.HeadlessDispatcherModule;
import com.melvarix.common.modules.javalogengine.JavaLogEngineModule;
import com.melvarix.common.modules.propertyfileconfiguration.PropertyFileConfigurationModule;
import com.melvarix.common.session.ProtoServerRequest;
import com.melvarix.common.session.ProtoServerSession;
import com.melvarix.common.tcp.BaseTcpSessionObserver;
import com.melvarix.common.tcp.TcpMessageClass;
import com.melvarix.common.tcp.TcpPingStatistics;
import com.melvarix.common.tcp.TcpServer;
import com.melvarix.common.tcp.TcpSession;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.PublishableObserverChannelFactory;
import com.melvarix.protobuf.AtsProtos.PBEsp32MBCSMode;
import com.melvarix.protobuf.AtsProtos.PBEsp32NetworkType;
import com.melvarix.protobuf.AtsProtos.PBEsp32Sensor;
import com.melvarix.protobuf.AtsProtos.PBExternalTriggerState;
import com.melvarix.protobuf.AtsProtos.PBHandshakeRequest;
import com.melvarix.protobuf.AtsProtos.PBHandshakeResponse;
import com.melvarix.protobuf.AtsProtos.PBLatencyMeasurement;
import com.melvarix.protobuf.AtsProtos.PBLiftUnitTechnologyIdentity;
import com.melvarix.protobuf.AtsProtos.PBNetworkType;
import com.melvarix.protobuf.AtsProtos.PBOptionalBool;
import com.melvarix.protobuf.AtsProtos.PBPeripheralErrorCode;
import com.melvarix.protobuf.AtsProtos.PBPeripheralStatus;
import com.melvarix.protobuf.AtsProtos.PBPeripheralType;
import com.melvarix.protobuf.AtsProtos.PBPowerStatus;
import com.melvarix.protobuf.AtsProtos.PBRelayType;
import com.melvarix.protobuf.AtsProtos.PBRequest;
import com.melvarix.protobuf.AtsProtos.PBResponse;
import com.melvarix.protobuf.AtsProtos.PBResponse.AdminDetailSubscriptionUpdate;
import com.melvarix.protobuf.AtsProtos.PBResponse.MeshNodeSubscriptionUpdate.NodeInfo;
import com.melvarix.protobuf.AtsProtos.PBResponse.SimulationEventCollection.SimulationEvent;
import com.melvarix.protobuf.AtsProtos.PBResponse.SimulationUpdate2;
import com.melvarix.protobuf.AtsProtos.PBResponse.TargetUpdate;
import com.melvarix.protobuf.AtsProtos.PBResponseCode;
import com.melvarix.protobuf.AtsProtos.PBSimulationState;
import com.melvarix.protobuf.AtsProtos.PBSimulationTargetZoneState;
import com.melvarix.protobuf.AtsProtos.PBSimulationControl;
import com.melvarix.protobuf.AtsProtos.PBSolenoidState;
import com.melvarix.protobuf.AtsProtos.PBTargetTechnologyCompliance;
import com.melvarix.protobuf.AtsProtos.PBTargetTechnologyType;
import com.melvarix.protobuf.AtsProtos.PBTargetZone;
import com.melvarix.protobuf.AtsProtos.PBVoltageStatus;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.ProtocolMessageEnum;

import dagger.ObjectGraph;
import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * A stand-in for the relay, the active server and the lift units, which are devices and firmware
 * this project does not hold. It plays them on this machine so the controller's own code runs end
 * to end; the first lift unit named is also the relay and the active server.
 *
 * Start: mvn -q compile exec:exec -Dmain=com.melvarix.stubs.RelayStandIn -Dargs="[PORT] TAG[:PIN][/STATE] ..."
 * (PORT defaults to 21447; point the controller's Address binding at 127.0.0.1:PORT). STATE starts a
 * unit "old" (firmware older than the app's), "mismatch" (technology incompatible) or "fault" (an
 * E-type unit whose MCP4442, which it needs, failed). Lines typed on
 * standard input play the targets: "hit TAG ZONE", "short TAG ZONE", "unshort TAG ZONE" (ZONE 1 to 4)
 * and "on TAG" to switch a unit on again after a power off.
 */
public class RelayStandIn {
    public static final int DEFAULT_PORT = 21447;
    /** The schema names no refusal of its own, so an unknown tag or a wrong PIN gets this code. */
    private static final PBResponseCode REFUSED = PBResponseCode.PB_RESPONSE_REQUEST_ID_NOT_FOUND;
    /** How often a running simulation looks at its clock for timeouts and the next presentation. */
    private static final int TICK_MS = 50;

    private enum Ending { COMPLETED, TIMED_OUT, FAILED, CANCELED }

    private final ObjectGraph graph;
    private final HeadlessDispatcher dispatcher;
    private final TcpServer server;
    private final Timer timer;
    /** The clock TcpServer answers time requests with, so also the clock of simulation_epoch. */
    private final LocalChrono chrono;
    private final PublishableObserverChannelFactory channels;
    private final String serverTag;
    private final Map<String, Unit> units = new LinkedHashMap<>();
    private final Map<String, Sim> sims = new LinkedHashMap<>();
    private final Set<Link> links = new HashSet<>();
    private final List<ProtoServerRequest> targetListSubs = new ArrayList<>();
    private final List<ProtoServerRequest> meshNodeSubs = new ArrayList<>();
    /** Simulation list subscriptions, each with its target tag filter ("" = every simulation). */
    private final Map<ProtoServerRequest, String> simListSubs = new LinkedHashMap<>();

    /** One lift unit: its settings live in the detail it reports. */
    private static class Unit {
        final String tag;
        final String factoryPin;
        final AdminDetailSubscriptionUpdate factory;
        AdminDetailSubscriptionUpdate.Builder detail;
        String pin;
        String firmware;
        boolean powered = true;
        boolean incompatible;
        PBSolenoidState solenoid = PBSolenoidState.PB_SOLENOID_STATE_DOWN;
        final int[] hits = new int[4];
        final boolean[] shorted = new boolean[4];
        final List<ProtoServerRequest> targetSubs = new ArrayList<>();
        final List<ProtoServerRequest> adminSubs = new ArrayList<>();

        Unit(String tag, String pin, AdminDetailSubscriptionUpdate factory) {
            this.tag = tag;
            this.factoryPin = this.pin = pin;
            this.factory = factory;
            this.detail = factory.toBuilder();
        }
    }

    /** A target being presented: its hits and points count towards its profile's completion. */
    private static class Active {
        final ScenarioTarget target;
        final int presentedAt;
        final int[] hits = new int[4];
        int points;

        Active(ScenarioTarget target, int presentedAt) {
            this.target = target;
            this.presentedAt = presentedAt;
        }
    }

    private class Sim {
        final String tag, owner, alias;
        final Scenario scenario;
        final List<ScenarioTarget> targets;
        PBSimulationState state = PBSimulationState.PB_SIMULATION_STATE_PAUSED;
        long runningSince;
        int elapsedBefore, generation, nextIndex, nextPresentAt;
        int score, presented, ended, completed, timedOut, failed;
        int sentScore, sentRemaining, sentCompleted, sentTimedOut, sentFailed;
        final Map<String, Active> active = new LinkedHashMap<>();
        final Set<String> changed = new LinkedHashSet<>();
        final List<SimulationEvent> events = new ArrayList<>();
        final List<ProtoServerRequest> subs = new ArrayList<>();

        Sim(String owner, String alias, Scenario scenario) {
            this.tag = UUID.randomUUID().toString();
            this.owner = owner;
            this.alias = alias;
            this.scenario = scenario;
            this.targets = new ArrayList<>(scenario.getTargets());
            this.sentRemaining = remaining();
        }

        int elapsed() {
            return state == PBSimulationState.PB_SIMULATION_STATE_RUNNING
                    ? elapsedBefore + (int) (now() - runningSince) : elapsedBefore;
        }

        /** Presentations still to end; -1 when the scenario presents without a count. */
        int remaining() {
            return scenario.getTargetPresentationCount() > 0 ? scenario.getTargetPresentationCount() - ended : -1;
        }

        boolean has(String targetTag) {
            for (ScenarioTarget target : targets) {
                if (target.getScenarioTargetTag().equals(targetTag)) return true;
            }
            return false;
        }

        /** The next target in the given order that is not up already. */
        ScenarioTarget next() {
            for (int i = 0; i < targets.size(); i++) {
                ScenarioTarget target = targets.get((nextIndex + i) % targets.size());
                if (!active.containsKey(target.getScenarioTargetTag())) {
                    nextIndex = (nextIndex + i + 1) % targets.size();
                    return target;
                }
            }
            return null;
        }
    }

    /** One TCP connection: the relay until a tunnel, then the active server or one lift unit. */
    private class Link extends BaseTcpSessionObserver implements ProtoServerSession.Callback {
        final TcpSession tcp;
        final ProtoServerSession proto;
        String nodeTag = serverTag;
        Unit unit;
        int uploadBytes;
        ProtoServerRequest pendingPing;

        Link(TcpSession tcp) {
            this.tcp = tcp;
            this.proto = new ProtoServerSession(() -> new ProtoServerRequest(channels),
                    graph.get(SequentialThreadPoolDispatcher.class), dispatcher, ExceptionManager.INSTANCE);
            proto.init(NullLogger.INSTANCE, this);
            tcp.addObserver(this);
        }

        @Override public void onMessageReceived(TcpMessageClass messageClass, byte[] bytes) {
            if (messageClass == TcpMessageClass.PB_HANDSHAKE_REQUEST) {
                dispatcher.post(() -> handshake(this, bytes));
            } else if (messageClass == TcpMessageClass.PB_COMM_REQUEST) {
                proto.processIncoming(messageClass, bytes);
            }
        }

        @Override public void onLatencyUpdate() {
            dispatcher.post(() -> answerPing(this));
        }

        @Override public void onSessionClosed() {
            dispatcher.post(() -> {
                links.remove(this);
                // Finishes this connection's subscriptions, which the pushes then drop.
                proto.reset();
            });
        }

        @Override public boolean onRequestOpened(ProtoServerRequest request) {
            return handle(this, request);
        }

        @Override public void onResponseReady(byte[] bytes) {
            tcp.sendMessage(TcpMessageClass.PB_COMM_RESPONSE, bytes);
        }

        @Override public void onDeserializationFailure() {
            tcp.close();
        }
    }

    private RelayStandIn(List<String> unitSpecs) {
        graph = ObjectGraph.create(new CommonModule(), new HeadlessDispatcherModule(),
                new JavaLogEngineModule(), new PropertyFileConfigurationModule(), new EntryPoints());
        dispatcher = graph.get(HeadlessDispatcher.class);
        chrono = graph.get(LocalChrono.class);
        timer = graph.get(Timer.class);
        server = graph.get(TcpServer.class);
        channels = graph.get(PublishableObserverChannelFactory.class);
        for (String spec : unitSpecs) {
            String[] parts = spec.split("/", 2);
            String state = parts.length > 1 ? parts[1] : "";
            int colon = parts[0].indexOf(':');
            String tag = colon < 0 ? parts[0] : parts[0].substring(0, colon);
            Unit unit = new Unit(tag, colon < 0 ? "" : parts[0].substring(colon + 1), factoryDetail(tag, state));
            unit.incompatible = state.equals("mismatch");
            units.put(tag, unit);
        }
        serverTag = units.keySet().iterator().next();
    }

    /** Listens on the port (0 = any free one) and plays the units given as TAG[:PIN][/STATE]. */
    public static RelayStandIn start(int port, List<String> unitSpecs) {
        final RelayStandIn standIn = new RelayStandIn(unitSpecs);
        standIn.dispatcher.start();
        // The link observes its session at once, before the session can read anything.
        standIn.server.addObserver(session -> {
            Link link = standIn.new Link(session);
            standIn.dispatcher.post(() -> standIn.links.add(link));
        });
        standIn.server.startServer(port, false);
        return standIn;
    }

    public int getPort() {
        return server.getServerPort();
    }

    public void stop() {
        server.stopServer();
        dispatcher.stop();
    }

    public static void main(String[] args) throws Exception {
        // exec:exec hands -Dargs over as one argument.
        List<String> words = new ArrayList<>(Arrays.asList(String.join(" ", args).trim().split("\\s+")));
        int port = DEFAULT_PORT;
        if (words.get(0).matches("\\d+")) {
            port = Integer.parseInt(words.remove(0));
        }
        if (words.isEmpty() || words.get(0).isEmpty()) {
            System.err.println("Usage: RelayStandIn [PORT] TAG[:PIN][/old|/mismatch|/fault] ...");
            System.exit(2);
        }
        RelayStandIn standIn = start(port, words);
        System.out.println("Relay and active server " + standIn.serverTag + ", lift units " + standIn.units.keySet()
                + ", on 127.0.0.1:" + standIn.getPort() + ". Type: hit TAG ZONE | short TAG ZONE | unshort TAG ZONE | on TAG");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            standIn.command(line);
        }
    }

    /** One typed line; it is read here and played on the dispatcher. */
    public void command(String line) {
        String[] w = line.trim().split("\\s+");
        int zone = w.length == 3 && w[2].matches("[1-4]") ? Integer.parseInt(w[2]) - 1 : -1;
        if (w.length == 2 && w[0].equals("on")) {
            dispatcher.post(() -> withUnit(w[1], unit -> switchOn(unit)));
        } else if (zone >= 0 && w[0].equals("hit")) {
            dispatcher.post(() -> withUnit(w[1], unit -> hit(unit, zone)));
        } else if (zone >= 0 && (w[0].equals("short") || w[0].equals("unshort"))) {
            dispatcher.post(() -> withUnit(w[1], unit -> setShorted(unit, zone, w[0].equals("short"))));
        } else if (!line.trim().isEmpty()) {
            System.out.println("Not understood: " + line.trim());
        }
    }

    private void withUnit(String tag, Consumer<Unit> action) {
        Unit unit = units.get(tag);
        if (unit == null) {
            System.out.println("No lift unit " + tag);
        } else {
            action.accept(unit);
        }
    }

    private long now() {
        return chrono.now();
    }

    /** Lets the graph hand out the clock and the timer, which no module of the library lists. */
    @dagger.Module(injects = {LocalChrono.class, Timer.class}, complete = false, library = true)
    public static final class EntryPoints {
    }

    public static final class EntryPoints$$ModuleAdapter extends ModuleAdapter<EntryPoints> {
        public EntryPoints$$ModuleAdapter() {
            super(EntryPoints.class, new String[] {"com.melvarix.common.LocalChrono", "members/com.melvarix.common.concurrent.Timer"},
                    new Class<?>[0], false, new Class<?>[0], false, true);
        }

        @Override
        public void getBindings(BindingsGroup map, EntryPoints module) {
        }
    }

    // ---- Connections -------------------------------------------------------------------------

    private void handshake(Link link, byte[] bytes) {
        PBHandshakeRequest request;
        try {
            request = PBHandshakeRequest.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            link.tcp.close();
            return;
        }
        PBHandshakeResponse response = PBHandshakeResponse.newBuilder()
                .setServerTag(link.nodeTag)
                .setProtocolVersion(request.getProtocolVersion())
                .setSessionUuid(link.proto.getSessionUUID().toString())
                .build();
        link.tcp.sendMessage(TcpMessageClass.PB_HANDSHAKE_RESPONSE, response.toByteArray());
    }

    private boolean handle(Link link, ProtoServerRequest request) {
        PBRequest message = request.getRequestMessage();
        if (message.getBodyCase() == PBRequest.BodyCase.MESH_NODE_CONNECT) {
            String tag = message.getMeshNodeConnect().getServerTag();
            Unit unit = units.get(tag);
            if (!tag.isEmpty() && (unit == null || !unit.powered)) {
                refuse(request);
            } else {
                // The client handshakes again on this socket, as the node it tunnelled to.
                link.unit = unit;
                link.nodeTag = tag.isEmpty() ? serverTag : tag;
                request.closeRequest();
            }
            return true;
        }
        return link.unit == null ? handleServer(request, message) : handleUnit(link, link.unit, request, message);
    }

    private static void refuse(ProtoServerRequest request) {
        request.sendResponse(PBResponse.newBuilder().setResponseCode(REFUSED), true);
    }

    /** Sends the response to every subscription still open, dropping the finished ones. */
    private static void push(Collection<ProtoServerRequest> subscriptions, PBResponse response) {
        for (Iterator<ProtoServerRequest> i = subscriptions.iterator(); i.hasNext(); ) {
            ProtoServerRequest request = i.next();
            if (request.isRequestFinished()) {
                i.remove();
            } else {
                request.sendResponse(response.toBuilder());
            }
        }
    }

    /** Sets a per-zone field: "#" in the name stands for the zone number 1 to 4. */
    private static <B extends Message.Builder> B zone(B builder, String field, int zone, Object value) {
        FieldDescriptor descriptor = builder.getDescriptorForType().findFieldByName(field.replace("#", String.valueOf(zone + 1)));
        builder.setField(descriptor, value instanceof ProtocolMessageEnum ? ((ProtocolMessageEnum) value).getValueDescriptor() : value);
        return builder;
    }

    private static PBOptionalBool optional(boolean value) {
        return value ? PBOptionalBool.PB_OPTIONAL_BOOL_TRUE : PBOptionalBool.PB_OPTIONAL_BOOL_FALSE;
    }

    // ---- The active server -------------------------------------------------------------------

    private boolean handleServer(ProtoServerRequest request, PBRequest message) {
        switch (message.getBodyCase()) {
            case TARGET_LIST_SUBSCRIPTION:
                targetListSubs.add(request);
                request.sendResponse(targetList(units.values()).toBuilder());
                return true;
            case MESH_NODE_SUBSCRIPTION: {
                meshNodeSubs.add(request);
                PBResponse.Builder response = PBResponse.newBuilder();
                for (Unit unit : units.values()) {
                    response.getMeshNodeSubscriptionUpdateBuilder().addNodes(nodeInfo(unit));
                }
                request.sendResponse(response);
                return true;
            }
            case SIMULATION_LIST_SUBSCRIPTION: {
                String filter = message.getSimulationListSubscription().getTargetTag();
                simListSubs.put(request, filter);
                PBResponse.Builder response = PBResponse.newBuilder();
                for (Sim sim : sims.values()) {
                    if (filter.isEmpty() || sim.has(filter)) {
                        response.getSimulationListUpdateBuilder().addSimulations(simInfo(sim, false));
                    }
                }
                request.sendResponse(response);
                return true;
            }
            case TARGET_SUBSCRIPTION: {
                Unit unit = units.get(message.getTargetSubscription().getTargetTag());
                if (unit == null || !unit.powered) {
                    refuse(request);
                    return true;
                }
                unit.targetSubs.add(request);
                TargetUpdate.Builder snapshot = TargetUpdate.newBuilder().setSolenoidState(unit.solenoid)
                        .setExternalTriggerState(PBExternalTriggerState.PB_EXTERNAL_TRIGGER_STATE_DISCONNECTED);
                for (int z = 0; z < 4; z++) {
                    zone(snapshot, "zone#_hit_data", z, unit.hits[z]);
                    zone(snapshot, "zone#_shorted", z, optional(unit.shorted[z]));
                }
                request.sendResponse(PBResponse.newBuilder().setTargetUpdate(snapshot));
                return true;
            }
            case CONTROL_TARGET_SOLENOID: {
                // Arrives finished: it is answered only through the unit's target updates.
                Unit unit = units.get(message.getControlTargetSolenoid().getTargetTag());
                if (unit != null && unit.powered) {
                    setSolenoid(unit, message.getControlTargetSolenoid().getState());
                }
                return true;
            }
            case ADD_SIMULATION:
                addSimulation(request, message.getAddSimulation());
                return true;
            case SIMULATION_SUBSCRIPTION2: {
                Sim sim = sims.get(message.getSimulationSubscription2().getSimulationTag());
                if (sim == null) {
                    refuse(request);
                    return true;
                }
                sim.subs.add(request);
                request.sendResponse(PBResponse.newBuilder().setSimulationSetup2(setup(sim)));
                request.sendResponse(PBResponse.newBuilder().setSimulationSnapshot2(snapshot(sim)));
                return true;
            }
            case CONTROL_SIMULATION:
                control(request, message.getControlSimulation());
                return true;
            case SIMULATION_EVENT_SUBCRIPTION: {
                Sim sim = sims.get(message.getSimulationEventSubcription().getSimulationTag());
                if (sim == null) {
                    refuse(request);
                } else {
                    PBResponse.Builder response = PBResponse.newBuilder();
                    response.getSimulationEventUpdatesBuilder().addAllSimulationEvents(sim.events);
                    request.sendResponse(response, true);
                }
                return true;
            }
            default:
                return false;
        }
    }

    private PBResponse targetList(Collection<Unit> listed) {
        PBResponse.Builder response = PBResponse.newBuilder();
        for (Unit unit : listed) {
            boolean running = false;
            for (Sim sim : sims.values()) {
                running |= sim.has(unit.tag) && (sim.state == PBSimulationState.PB_SIMULATION_STATE_RUNNING
                        || sim.state == PBSimulationState.PB_SIMULATION_STATE_PENDING_START);
            }
            response.getTargetListUpdateBuilder().addTargetsBuilder()
                    .setTargetTag(unit.tag)
                    .setTargetRemoved(!unit.powered)
                    .setTargetRunning(running)
                    .setLatencyMeasurement(PBLatencyMeasurement.PB_LATENCY_MEASUREMENT_FOUR_BARS);
        }
        return response.build();
    }

    private NodeInfo nodeInfo(Unit unit) {
        AdminDetailSubscriptionUpdate.Builder detail = unit.detail;
        NodeInfo.Builder node = NodeInfo.newBuilder().setNodeSerial(unit.tag).setNodeRemoved(!unit.powered);
        if (unit.powered) {
            node.setNodeAlias(detail.getAlias())
                    .setSwVersion(detail.getSwVersion())
                    .setSwVersionIsSnapshot(detail.getSwVersionIsSnapshot())
                    .setSwBuildtime(detail.getSwBuildtime())
                    .setRelayType(unit.tag.equals(serverTag) ? PBRelayType.PB_RELAY_TYPE_ACTIVE_SERVER : PBRelayType.PB_RELAY_TYPE_NONE)
                    .setPowerStatus(detail.getExternalPowerConnected() ? PBPowerStatus.PB_POWER_STATUS_EXTERNAL_POWER
                            : PBPowerStatus.PB_POWER_STATUS_BATTERY_LEVEL_FULL)
                    .setVoltageStatus(PBVoltageStatus.PB_VOLTAGE_STATUS_NORMAL)
                    .setHasAdminPin(!unit.pin.isEmpty())
                    .setTargetTechnologyType(detail.getTargetTechnologyType())
                    .setTechnologyIdentity(detail.getTechnologyIdentity())
                    .setTargetTechnologyCompliance(unit.incompatible ? PBTargetTechnologyCompliance.PB_TARGET_TECHNOLOGY_COMPLIANCE_INCOMPATIBLE
                            : PBTargetTechnologyCompliance.PB_TARGET_TECHNOLOGY_COMPLIANCE_COMPATIBLE);
            for (AdminDetailSubscriptionUpdate.PBAdminPeripheralDevice device : detail.getPeripheralDeviceList()) {
                node.addPeripheralDeviceBuilder().setId(device.getId()).setType(device.getType()).setStatus(device.getStatus())
                        .setErrorCode(device.getErrorCode()).setUpdateCompletionPercent(device.getUpdateCompletionPercent());
            }
        }
        return node.build();
    }

    private void pushUnit(Unit unit) {
        push(meshNodeSubs, PBResponse.newBuilder().setMeshNodeSubscriptionUpdate(
                PBResponse.MeshNodeSubscriptionUpdate.newBuilder().addNodes(nodeInfo(unit))).build());
        push(targetListSubs, targetList(Collections.singletonList(unit)));
    }

    private void pushTarget(Unit unit, TargetUpdate.Builder update) {
        push(unit.targetSubs, PBResponse.newBuilder().setTargetUpdate(update).build());
    }

    /** A lowered target drops its hits, as the controller does on DOWN. */
    private void setSolenoid(Unit unit, PBSolenoidState state) {
        if (state == PBSolenoidState.PB_SOLENOID_STATE_UNDEF || state == unit.solenoid) return;
        unit.solenoid = state;
        if (state == PBSolenoidState.PB_SOLENOID_STATE_DOWN) Arrays.fill(unit.hits, 0);
        pushTarget(unit, TargetUpdate.newBuilder().setSolenoidState(state));
    }

    private void hit(Unit unit, int z) {
        if (!unit.powered) return;
        unit.hits[z]++;
        pushTarget(unit, zone(TargetUpdate.newBuilder(), "zone#_hit_data", z, 1));
        for (Sim sim : new ArrayList<>(sims.values())) {
            Active active = sim.active.get(unit.tag);
            if (active != null && sim.state == PBSimulationState.PB_SIMULATION_STATE_RUNNING) {
                score(sim, active, z);
            }
        }
    }

    private void setShorted(Unit unit, int z, boolean shorted) {
        if (!unit.powered || unit.shorted[z] == shorted) return;
        unit.shorted[z] = shorted;
        pushTarget(unit, zone(TargetUpdate.newBuilder(), "zone#_shorted", z, optional(shorted)));
        for (Sim sim : sims.values()) {
            if (sim.state == PBSimulationState.PB_SIMULATION_STATE_RUNNING && sim.has(unit.tag)) {
                SimulationEvent.Builder event = SimulationEvent.newBuilder().setEventSimulationTimeMs(sim.elapsed());
                if (shorted) {
                    event.getTargetShortedBuilder().setTargetTag(unit.tag).setZone(PBTargetZone.forNumber(z));
                } else {
                    event.getTargetUnshortedBuilder().setTargetTag(unit.tag).setZone(PBTargetZone.forNumber(z));
                }
                sim.events.add(event.build());
            }
        }
    }

    private void switchOn(Unit unit) {
        if (unit.powered) return;
        unit.powered = true;
        pushUnit(unit);
        System.out.println(unit.tag + " switched on");
    }

    // ---- Simulations -------------------------------------------------------------------------

    private void addSimulation(ProtoServerRequest request, PBRequest.AddSimulation add) {
        Scenario scenario;
        try {
            scenario = ProtoConversion.getDomainScenario(add.getParameters());
        } catch (RuntimeException e) {
            scenario = null;
        }
        if (scenario == null || scenario.getTargets().isEmpty()) {
            refuse(request);
            return;
        }
        Sim sim = new Sim(add.getOwnerControllerTag(), add.getSimulationAlias(), scenario);
        sims.put(sim.tag, sim);
        request.closeRequest();
        pushSimList(sim, false);
        System.out.println("Simulation " + sim.tag + " '" + sim.alias + "' of " + sim.owner + " with " + sim.targets.size() + " targets");
    }

    private PBResponse.SimulationListUpdate.SimulationInfo simInfo(Sim sim, boolean removed) {
        return PBResponse.SimulationListUpdate.SimulationInfo.newBuilder().setSimulationTag(sim.tag)
                .setSimulationRemoved(removed).setOwnerControllerTag(sim.owner).setSimulationAlias(sim.alias).build();
    }

    private void pushSimList(Sim sim, boolean removed) {
        PBResponse.Builder response = PBResponse.newBuilder();
        response.getSimulationListUpdateBuilder().addSimulations(simInfo(sim, removed));
        for (Iterator<Map.Entry<ProtoServerRequest, String>> i = simListSubs.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<ProtoServerRequest, String> sub = i.next();
            if (sub.getKey().isRequestFinished()) {
                i.remove();
            } else if (sub.getValue().isEmpty() || sim.has(sub.getValue())) {
                sub.getKey().sendResponse(response.clone());
            }
        }
    }

    private void pushTargetList(Sim sim) {
        List<Unit> listed = new ArrayList<>();
        for (ScenarioTarget target : sim.targets) {
            Unit unit = units.get(target.getScenarioTargetTag());
            if (unit != null && !listed.contains(unit)) listed.add(unit);
        }
        push(targetListSubs, targetList(listed));
    }

    private PBResponse.SimulationSetup2 setup(Sim sim) {
        PBResponse.SimulationSetup2.Builder setup = PBResponse.SimulationSetup2.newBuilder()
                .setSimulationTimeoutMs(sim.scenario.getTimeoutMilliseconds())
                .setManualMode(sim.scenario.isManualMode());
        for (ScenarioTarget target : sim.targets) {
            setup.addTargetsBuilder().setTargetTag(target.getScenarioTargetTag())
                    .setTargetProfileName(target.getTargetProfile().getProfileName())
                    .setTargetStyle(ProtoConversion.getProtoTargetStyle(target.getTargetProfile().getType()))
                    .setDistanceYards(target.getDistanceYards())
                    .setOffsetYards(target.getOffsetYards());
        }
        return setup.build();
    }

    private PBResponse.SimulationSnapshot2 snapshot(Sim sim) {
        boolean running = sim.state == PBSimulationState.PB_SIMULATION_STATE_RUNNING;
        PBResponse.SimulationSnapshot2.Builder snapshot = PBResponse.SimulationSnapshot2.newBuilder()
                .setState(sim.state)
                .setCurrentScore(sim.score)
                .setSimulationMsElapsed(sim.elapsed())
                .setTargetsRemaining(sim.remaining())
                .setTargetsCompleted(sim.completed)
                .setTargetsTimedOut(sim.timedOut)
                .setTargetsFailed(sim.failed)
                .setSimulationEpoch(running ? sim.runningSince : 0)
                .setMsElapsedAtSimulationEpoch(sim.elapsedBefore);
        for (Active active : sim.active.values()) {
            PBResponse.SimulationSnapshot2.ActiveTargetInfo.Builder info = snapshot.addActiveTargetsBuilder()
                    .setTargetTag(active.target.getScenarioTargetTag());
            for (int z = 0; z < 4; z++) {
                zone(info, "zone#_state", z, zoneState(active.target.getTargetProfile(), z));
            }
        }
        return snapshot.build();
    }

    private static PBSimulationTargetZoneState zoneState(TargetProfile profile, int z) {
        ZoneStyle style = countedZone(profile, z).getEffectiveStyle();
        return style == ZoneStyle.ACTIVE ? PBSimulationTargetZoneState.PB_SIMULATION_TARGET_ZONE_STATE_POSITIVE
                : style == ZoneStyle.FAIL ? PBSimulationTargetZoneState.PB_SIMULATION_TARGET_ZONE_STATE_NEGATIVE
                : PBSimulationTargetZoneState.PB_SIMULATION_TARGET_ZONE_STATE_PASSIVE;
    }

    /** An extension zone counts as the zone it extends. */
    private static TargetProfile.ZoneConfig countedZone(TargetProfile profile, int z) {
        TargetProfile.ZoneConfig config = profile.getZoneConfig(TargetZone.fromOrdinal(z));
        return config.getEffectiveStyle() == ZoneStyle.EXTENSION
                ? profile.getZoneConfig(config.getEffectiveExtensionSourceZone()) : config;
    }

    /** Sends the subscribers what changed since the last update: state, counts and targets. */
    private void publish(Sim sim, PBSimulationState newState) {
        boolean running = sim.state == PBSimulationState.PB_SIMULATION_STATE_RUNNING;
        SimulationUpdate2.Builder update = SimulationUpdate2.newBuilder()
                .setNewState(newState)
                .setSimulationEpoch(running ? sim.runningSince : 0)
                .setMsElapsedAtSimulationEpoch(sim.elapsedBefore)
                .setScoreDelta(sim.score - sim.sentScore)
                .setTargetsRemainingDelta(sim.remaining() - sim.sentRemaining)
                .setTargetsCompletedDelta(sim.completed - sim.sentCompleted)
                .setTargetsTimedOutDelta(sim.timedOut - sim.sentTimedOut)
                .setTargetsFailedDelta(sim.failed - sim.sentFailed);
        if (newState == PBSimulationState.PB_SIMULATION_STATE_COMPLETED) {
            update.setCompletionTimeMs(sim.elapsed());
        }
        for (String tag : sim.changed) {
            Active active = sim.active.get(tag);
            SimulationUpdate2.TargetInfo.Builder info = update.addTargetUpdatesBuilder().setTargetTag(tag)
                    .setTargetActive(optional(active != null));
            for (int z = 0; active != null && z < 4; z++) {
                zone(info, "zone#_state", z, zoneState(active.target.getTargetProfile(), z));
            }
        }
        sim.changed.clear();
        sim.sentScore = sim.score;
        sim.sentRemaining = sim.remaining();
        sim.sentCompleted = sim.completed;
        sim.sentTimedOut = sim.timedOut;
        sim.sentFailed = sim.failed;
        push(sim.subs, PBResponse.newBuilder().setSimulationUpdate2(update).build());
    }

    private void setState(Sim sim, PBSimulationState state) {
        sim.elapsedBefore = sim.elapsed();
        sim.runningSince = now();
        sim.state = state;
        sim.generation++;
        publish(sim, state);
        pushTargetList(sim);
        System.out.println("Simulation " + sim.tag + " " + state.name().substring("PB_SIMULATION_STATE_".length())
                + " at " + sim.elapsed() + " ms: score " + sim.score + ", " + sim.presented + " presented, "
                + sim.completed + " completed, " + sim.timedOut + " timed out, " + sim.failed + " failed");
    }

    private void control(ProtoServerRequest request, PBRequest.ControlSimulation control) {
        final Sim sim = sims.get(control.getSimulationTag());
        if (sim == null) {
            refuse(request);
            return;
        }
        PBSimulationState state = sim.state;
        boolean done = true;
        if (control.getControl() == PBSimulationControl.PB_SIMULATION_CONTROL_RESUME
                && state == PBSimulationState.PB_SIMULATION_STATE_PAUSED) {
            if (control.getControlDelayMs() > 0) {
                setState(sim, PBSimulationState.PB_SIMULATION_STATE_PENDING_START);
                final int generation = sim.generation;
                after(control.getControlDelayMs(), () -> {
                    if (sim.generation == generation) run(sim);
                });
            } else {
                run(sim);
            }
        } else if (control.getControl() == PBSimulationControl.PB_SIMULATION_CONTROL_PAUSE
                && (state == PBSimulationState.PB_SIMULATION_STATE_RUNNING || state == PBSimulationState.PB_SIMULATION_STATE_PENDING_START)) {
            setState(sim, PBSimulationState.PB_SIMULATION_STATE_PAUSED);
        } else if (control.getControl() == PBSimulationControl.PB_SIMULATION_CONTROL_COMPLETE
                && state != PBSimulationState.PB_SIMULATION_STATE_COMPLETED) {
            complete(sim);
        } else if (control.getControl() == PBSimulationControl.PB_SIMULATION_CONTROL_DESTROY) {
            if (state != PBSimulationState.PB_SIMULATION_STATE_COMPLETED) complete(sim);
            sims.remove(sim.tag);
            for (ProtoServerRequest subscription : sim.subs) subscription.closeRequest();
            pushSimList(sim, true);
            pushTargetList(sim);
        } else if (control.getControl() == PBSimulationControl.PB_SIMULATION_CONTROL_MANUAL_START_TARGET
                && state == PBSimulationState.PB_SIMULATION_STATE_RUNNING && sim.has(control.getTargetTag())
                && !sim.active.containsKey(control.getTargetTag())) {
            for (ScenarioTarget target : sim.targets) {
                if (target.getScenarioTargetTag().equals(control.getTargetTag())) {
                    present(sim, target, sim.elapsed());
                    break;
                }
            }
            publish(sim, PBSimulationState.PB_SIMULATION_STATE_UNDEF);
        } else if (control.getControl() == PBSimulationControl.PB_SIMULATION_CONTROL_MANUAL_CANCEL_TARGET
                && sim.active.containsKey(control.getTargetTag())) {
            end(sim, sim.active.get(control.getTargetTag()), Ending.CANCELED, sim.elapsed());
            publish(sim, PBSimulationState.PB_SIMULATION_STATE_UNDEF);
        } else {
            done = false;
        }
        if (done) {
            request.sendResponse(PBResponse.newBuilder(), true);
        } else {
            refuse(request);
        }
    }

    private void after(int ms, Runnable action) {
        timer.submit(() -> dispatcher.post(action), ms, TimeUnit.MILLISECONDS);
    }

    private void run(Sim sim) {
        setState(sim, PBSimulationState.PB_SIMULATION_STATE_RUNNING);
        tick(sim, sim.generation);
    }

    /** Each tick of a running simulation reads its clock: timeouts, presentations, completion. */
    private void tick(Sim sim, int generation) {
        if (sim.generation != generation || sim.state != PBSimulationState.PB_SIMULATION_STATE_RUNNING) return;
        Scenario scenario = sim.scenario;
        int elapsed = sim.elapsed();
        for (Active active : new ArrayList<>(sim.active.values())) {
            int timeout = active.target.getTargetProfile().getTimeoutMilliseconds();
            if (timeout > 0 && elapsed - active.presentedAt >= timeout) {
                end(sim, active, Ending.TIMED_OUT, elapsed);
            }
        }
        int total = scenario.getTargetPresentationCount();
        int concurrent = scenario.getConcurrentPresentedTargets() > 0 ? scenario.getConcurrentPresentedTargets() : sim.targets.size();
        while (!scenario.isManualMode() && sim.active.size() < concurrent && (total <= 0 || sim.presented < total)
                && elapsed >= sim.nextPresentAt) {
            ScenarioTarget next = sim.next();
            if (next == null) break;
            present(sim, next, elapsed);
        }
        if ((scenario.getTimeoutMilliseconds() > 0 && elapsed >= scenario.getTimeoutMilliseconds())
                || (total > 0 && sim.ended >= total)) {
            complete(sim);
            return;
        }
        if (!sim.changed.isEmpty()) {
            publish(sim, PBSimulationState.PB_SIMULATION_STATE_UNDEF);
        }
        after(TICK_MS, () -> tick(sim, generation));
    }

    private void present(Sim sim, ScenarioTarget target, int elapsed) {
        String tag = target.getScenarioTargetTag();
        sim.active.put(tag, new Active(target, elapsed));
        sim.presented++;
        sim.changed.add(tag);
        SimulationEvent.Builder event = SimulationEvent.newBuilder().setEventSimulationTimeMs(elapsed);
        event.getTargetPresentedBuilder().setTargetTag(tag);
        sim.events.add(event.build());
        Unit unit = units.get(tag);
        if (unit != null && unit.powered) setSolenoid(unit, PBSolenoidState.PB_SOLENOID_STATE_UP);
    }

    private void end(Sim sim, Active active, Ending ending, int elapsed) {
        String tag = active.target.getScenarioTargetTag();
        sim.active.remove(tag);
        sim.ended++;
        sim.changed.add(tag);
        sim.nextPresentAt = elapsed + sim.scenario.getMinimumTargetDowntime();
        SimulationEvent.Builder event = SimulationEvent.newBuilder().setEventSimulationTimeMs(elapsed);
        switch (ending) {
            case COMPLETED:
                sim.completed++;
                event.getTargetCompletedBuilder().setTargetTag(tag);
                break;
            case TIMED_OUT:
                sim.timedOut++;
                event.getTargetTimedOutBuilder().setTargetTag(tag);
                break;
            case FAILED:
                sim.failed++;
                event.getTargetFailedBuilder().setTargetTag(tag);
                break;
            default:
                event.getTargetCanceledBuilder().setTargetTag(tag);
        }
        sim.events.add(event.build());
        Unit unit = units.get(tag);
        if (unit != null && unit.powered) setSolenoid(unit, PBSolenoidState.PB_SOLENOID_STATE_DOWN);
    }

    private void complete(Sim sim) {
        int elapsed = sim.elapsed();
        for (Active active : new ArrayList<>(sim.active.values())) {
            end(sim, active, Ending.CANCELED, elapsed);
        }
        setState(sim, PBSimulationState.PB_SIMULATION_STATE_COMPLETED);
    }

    /** A hit on a presented target: the zone's style and the profile decide what it counts for. */
    private void score(Sim sim, Active active, int z) {
        int elapsed = sim.elapsed();
        TargetProfile profile = active.target.getTargetProfile();
        SimulationEvent.Builder event = SimulationEvent.newBuilder().setEventSimulationTimeMs(elapsed);
        event.getTargetHitBuilder().setTargetTag(active.target.getScenarioTargetTag()).setZone(PBTargetZone.forNumber(z))
                .setZoneDisplayName(profile.getZoneConfig(TargetZone.fromOrdinal(z)).getDisplayName());
        sim.events.add(event.build());
        TargetProfile.ZoneConfig counted = countedZone(profile, z);
        if (counted.getEffectiveStyle() == ZoneStyle.FAIL) {
            end(sim, active, Ending.FAILED, elapsed);
        } else if (counted.getEffectiveStyle() == ZoneStyle.ACTIVE) {
            active.hits[counted.getZone().getOrdinal()]++;
            active.points += counted.getPointsPerHit();
            sim.score += counted.getPointsPerHit();
            if (isComplete(profile, active)) end(sim, active, Ending.COMPLETED, elapsed);
        }
        publish(sim, PBSimulationState.PB_SIMULATION_STATE_UNDEF);
    }

    private static boolean isComplete(TargetProfile profile, Active active) {
        if (profile.getCompletionStyle() == TargetCompletionStyle.POINTS) return active.points >= profile.getCompletionPoints();
        if (profile.getCompletionStyle() == TargetCompletionStyle.NONE) return false;
        boolean any = false, all = true;
        for (int z = 0; z < 4; z++) {
            TargetProfile.ZoneConfig config = profile.getZoneConfig(TargetZone.fromOrdinal(z));
            if (config.getEffectiveStyle() != ZoneStyle.ACTIVE) continue;
            boolean met = active.hits[z] >= Math.max(1, config.getHitsRequired());
            any |= met;
            all &= met;
        }
        return profile.getCompletionStyle() == TargetCompletionStyle.ANY_ZONE ? any : any && all;
    }

    // ---- The lift units, reached through a tunnel ---------------------------------------------

    private static AdminDetailSubscriptionUpdate factoryDetail(String tag, String state) {
        AdminDetailSubscriptionUpdate.Builder detail = AdminDetailSubscriptionUpdate.newBuilder()
                .setSwVersion(22).setSwBuildtime(1708490210690L).setSerial(tag)
                .setNetworkType(PBNetworkType.PB_NETWORK_TYPE_AD_HOC)
                .setEsp32NetworkType(PBEsp32NetworkType.PB_ESP32_NETWORK_TYPE_NONE)
                .setEsp32MbcsMode(PBEsp32MBCSMode.PB_ESP32_MBCS_MODE_STANDARD)
                .setEsp32Sensor(PBEsp32Sensor.PB_ESP32_SENSOR_SENSOR1)
                .setTargetTechnologyType(PBTargetTechnologyType.PB_TARGET_TECHNOLOGY_TYPE_HIT_SYNC)
                .setTechnologyIdentity(PBLiftUnitTechnologyIdentity.PB_LIFT_UNIT_TECHNOLOGY_IDENTITY_ATS_LEGACY)
                .setMinDowntimeMs(1000).setSolenoidLiftDurationMs(300).setSolenoidFallDurationMs(300)
                .setReferenceVoltage1(100).setReferenceVoltage2(100).setReferenceVoltage3(100)
                .setBucketSize(10).setPulsesForHit(1).setGoDeadDurationMs(250).setMbcsDeltaT(10).setHitDurationSensitivity(5)
                .setPulseResetTimerEnabled(PBOptionalBool.PB_OPTIONAL_BOOL_FALSE).setPulseResetTimerDelayUs(1000)
                .setIsI2CPsDetected(true).setIsI2CDacDetected(true).setExternalPowerConnected(true)
                .setTotalVoltage(12.6f).addAllCellVoltages(Arrays.asList(4.2f, 4.2f, 4.2f));
        for (int w = 0; w < 4; w++) {
            detail.getDigitalPotUpdateBuilder().addWiperBuilder().setWiperNumber(w).setWiperValue(128).setWiperEnabled(true);
        }
        PBPeripheralType[] types = {PBPeripheralType.PB_PERIPHERAL_TYPE_ESP32, PBPeripheralType.PB_PERIPHERAL_TYPE_MCP4442,
                PBPeripheralType.PB_PERIPHERAL_TYPE_MCP4726};
        for (PBPeripheralType type : types) {
            detail.addPeripheralDeviceBuilder().setId(type.name().substring("PB_PERIPHERAL_TYPE_".length()).toLowerCase())
                    .setType(type).setStatus(PBPeripheralStatus.PB_PERIPHERAL_STATUS_READY).setUpdateCompletionPercent(100);
        }
        if (state.equals("old")) {
            detail.setSwVersion(21);
        } else if (state.equals("fault")) {
            detail.setTechnologyIdentity(PBLiftUnitTechnologyIdentity.PB_LIFT_UNIT_TECHNOLOGY_IDENTITY_ATS_ET);
            detail.getPeripheralDeviceBuilder(1).setStatus(PBPeripheralStatus.PB_PERIPHERAL_STATUS_FAILURE)
                    .setErrorCode(PBPeripheralErrorCode.PB_PERIPHERAL_ERROR_CODE_READ_WRITE_FAILURE);
        }
        return detail.build();
    }

    private boolean handleUnit(Link link, Unit unit, ProtoServerRequest request, PBRequest message) {
        AdminDetailSubscriptionUpdate.Builder detail = unit.detail;
        switch (message.getBodyCase()) {
            case ADMIN_UNLOCK:
                if (unit.pin.isEmpty() || unit.pin.equals(message.getAdminUnlock().getAdminPin())) {
                    // Stays open while the session is unlocked.
                    request.sendResponse(PBResponse.newBuilder());
                } else {
                    refuse(request);
                }
                return true;
            case ADMIN_DETAIL_SUBSCRIPTION:
                unit.adminSubs.add(request);
                request.sendResponse(PBResponse.newBuilder().setAdminDetailSubscriptionUpdate(detail));
                return true;
            case PING_DIAGNOSTIC_SUBSCRIPTION:
                link.pendingPing = request;
                answerPing(link);
                return true;
            case START_UPDATE:
                link.uploadBytes = 0;
                request.sendResponse(PBResponse.newBuilder());
                return true;
            case WRITE_UPDATE: {
                PBRequest.WriteUpdate write = message.getWriteUpdate();
                ProtoServerRequest start = link.proto.getRequestById(write.getUpdateRequestId());
                if (start == null || !start.getRequestMessage().hasStartUpdate()) {
                    refuse(request);
                    return true;
                }
                link.uploadBytes += write.getFileBytes().size();
                request.closeRequest();
                if (write.getWriteFinished()) {
                    unit.firmware = start.getRequestMessage().getStartUpdate().getFilename() + " (" + link.uploadBytes + " bytes)";
                    start.closeRequest();
                    System.out.println(unit.tag + " received " + unit.firmware);
                }
                return true;
            }
            case REBOOT:
            case POWER_OFF:
                final boolean off = message.getBodyCase() == PBRequest.BodyCase.POWER_OFF;
                request.closeRequest().thenOnSuccess((Action1<Boolean>) sent -> dispatcher.dispatch(() -> restart(unit, off)));
                return true;
            case FACTORY_RESET:
                unit.detail = detail = unit.factory.toBuilder();
                unit.pin = unit.factoryPin;
                break;
            case RESYNCHRONIZE_I2C_DEVICES:
                detail.setIsI2CPsDetected(true).setIsI2CDacDetected(true);
                for (AdminDetailSubscriptionUpdate.PBAdminPeripheralDevice.Builder device : detail.getPeripheralDeviceBuilderList()) {
                    device.setStatus(PBPeripheralStatus.PB_PERIPHERAL_STATUS_READY).setErrorCode(PBPeripheralErrorCode.PB_PERIPHERAL_ERROR_CODE_NONE);
                }
                break;
            case SET_CURRENT_NETWORK_INFO:
                detail.setCurrentNetworkInfo("serial " + unit.tag + "\nnetwork " + detail.getNetworkType()
                        + "\nssid " + detail.getWirelessClientSsid() + "\nmesh group " + detail.getMeshGroup()
                        + "\nesp32 " + detail.getEsp32NetworkType() + "\nrelay " + serverTag);
                break;
            case SET_PIN:
                unit.pin = message.getSetPin().getNewPin();
                break;
            case SET_ALIAS:
                detail.setAlias(message.getSetAlias().getNewAlias());
                break;
            case SET_SOLENOID_INVERTED:
                detail.setSolenoidInverted(message.getSetSolenoidInverted().getInverted());
                break;
            case SET_TRIGGER_INVERTED:
                detail.setTriggerInverted(message.getSetTriggerInverted().getInverted());
                break;
            case SET_ESP32_MBCS_MODE:
                detail.setEsp32MbcsMode(message.getSetEsp32MbcsMode().getMbcsMode());
                break;
            case SET_DIGITAL_POT: {
                PBRequest.SetDigitalPot pot = message.getSetDigitalPot();
                if (pot.getWiperNumber() < 0 || pot.getWiperNumber() >= detail.getDigitalPotUpdate().getWiperCount()) {
                    refuse(request);
                    return true;
                }
                PBResponse.DigitalPotUpdate.WiperInfo.Builder wiper = detail.getDigitalPotUpdateBuilder().getWiperBuilder(pot.getWiperNumber());
                PBResponse.DigitalPotUpdate.WiperInfo factory = unit.factory.getDigitalPotUpdate().getWiper(pot.getWiperNumber());
                wiper.setWiperValue(pot.getReset() ? factory.getWiperValue() : pot.getWiperValue())
                        .setWiperEnabled(pot.getReset() ? factory.getWiperEnabled() : pot.getWiperEnabled());
                break;
            }
            default: {
                if (!message.getBodyCase().name().startsWith("SET_")) return false;
                // The other setters carry fields named as the detail's; "reset" asks for the factory value.
                Message body = (Message) message.getField(message.getOneofFieldDescriptor(PBRequest.getDescriptor().getOneofs().get(0)));
                FieldDescriptor resetField = body.getDescriptorForType().findFieldByName("reset");
                Object reset = resetField == null ? null : body.getField(resetField);
                boolean toFactory = Boolean.TRUE.equals(reset) || PBOptionalBool.PB_OPTIONAL_BOOL_TRUE.getValueDescriptor().equals(reset);
                for (FieldDescriptor field : body.getDescriptorForType().getFields()) {
                    FieldDescriptor target = AdminDetailSubscriptionUpdate.getDescriptor().findFieldByName(field.getName());
                    if (target != null) {
                        detail.setField(target, toFactory ? unit.factory.getField(target) : body.getField(field));
                    }
                }
            }
        }
        request.closeRequest();
        push(unit.adminSubs, PBResponse.newBuilder().setAdminDetailSubscriptionUpdate(detail).build());
        pushUnit(unit);
        return true;
    }

    /** After a reboot or a power off its connections drop; a reboot puts an uploaded firmware in place. */
    private void restart(Unit unit, boolean off) {
        for (Link link : new ArrayList<>(links)) {
            if (link.unit == unit) link.tcp.closeSession();
        }
        if (off) {
            unit.powered = false;
            for (ProtoServerRequest subscription : unit.targetSubs) subscription.closeRequest();
            System.out.println(unit.tag + " powered off; type 'on " + unit.tag + "' to switch it on");
        } else if (unit.firmware != null) {
            unit.detail.setSwBuildtime(System.currentTimeMillis());
            System.out.println(unit.tag + " rebooted with " + unit.firmware);
            unit.firmware = null;
        } else {
            System.out.println(unit.tag + " rebooted");
        }
        pushUnit(unit);
    }

    /** Ping diagnostics report the round trips the connection measured, once it has some. */
    private void answerPing(Link link) {
        ProtoServerRequest request = link.pendingPing;
        TcpPingStatistics statistics = link.tcp.getPingStatistics();
        if (request == null || request.isRequestFinished() || statistics.getSampleSize() == 0) return;
        link.pendingPing = null;
        PBResponse.Builder response = PBResponse.newBuilder();
        response.getPingDiagnosticSubscriptionUpdateBuilder().setHostSerial(link.unit.tag).setPingDiagnosticResult(String.format(
                "%s: %d pings on its link, min/avg/max %d/%d/%d ms", link.unit.tag, statistics.getSampleSize(),
                statistics.getMinMilliseconds(), statistics.getAverageMilliseconds(), statistics.getMaxMilliseconds()));
        request.sendResponse(response);
    }
}
