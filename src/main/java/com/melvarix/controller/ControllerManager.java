/*
 * Keeps this controller connected to a remote server and mirrors that server's lift units and
 * simulations into the Workspace. It finds a relay in one of two ways: from a configured address
 * or server, or through RelayLocator discovery. It then connects a ControllerClient to that relay,
 * tunnels to the active server, and opens target-list, mesh-node and simulation-list
 * subscriptions. Connection progress runs through ConnectionState, with COOLDOWN between a
 * disconnect and the next attempt. connectionStateIdentity, bumped on every transition, lets
 * delayed callbacks notice they are stale. Commands such as simulation control, solenoid toggles,
 * software updates and event-log fetches travel as requests on the main client's session. State
 * changes are published to Observers through one shared channel, and setOnline is legal only once
 * the constructor's asynchronous init reaches READY.
 */
package com.melvarix.controller;

import com.melvarix.common.AtsVersion;
import com.melvarix.common.concurrent.CancelledException;
import com.melvarix.common.concurrent.ThreadPool;
import com.melvarix.common.concurrent.Timer;
import com.melvarix.common.configuration.AtsConfiguration;
import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.dispatcher.MainDispatcher;
import com.melvarix.common.domain.ExternalTriggerState;
import com.melvarix.common.domain.LatencyMeasurement;
import com.melvarix.common.domain.PowerStatus;
import com.melvarix.common.domain.ProtoConversion;
import com.melvarix.common.domain.Scenario;
import com.melvarix.common.domain.SimulationControl;
import com.melvarix.common.domain.SolenoidState;
import com.melvarix.common.domain.TargetTechnologyCompliance;
import com.melvarix.common.domain.TargetTechnologyType;
import com.melvarix.common.domain.TargetZone;
import com.melvarix.common.domain.TechnologyIdentity;
import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.exceptions.WrappedException;
import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.logging.Logger;
import com.melvarix.common.mdns.MdnsSubscriber;
import com.melvarix.common.mdns.ServerInfo;
import com.melvarix.common.promises.AsyncResult;
import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.PromiseUtils;
import com.melvarix.common.promises.SettablePromise;
import com.melvarix.common.session.ProtoClientRequest;
import com.melvarix.common.session.ProtoClientRequestState;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.FormatUtils;
import com.melvarix.common.util.Func0;
import com.melvarix.common.util.Func1;
import com.melvarix.common.util.IntegerUtils;
import com.melvarix.common.util.Maybe;
import com.melvarix.common.util.ObjectUtils;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.common.util.PublishableObserverChannelFactory;
import com.melvarix.controller.client.RelayLocator;
import com.melvarix.controller.model.AppManager;
import com.melvarix.controller.model.AppProperties;
import com.melvarix.controller.model.ObservedLiftUnit;
import com.melvarix.controller.model.ObservedSimulation;
import com.melvarix.controller.model.ObservedSimulation.Target;
import com.melvarix.controller.model.SimulationEventLogEntry;
import com.melvarix.controller.model.TargetSimulationZoneState;
import com.melvarix.controller.model.Workspace;
import com.melvarix.controller.net.ControllerClient;
import com.melvarix.controller.repository.ControllerRepository;
import com.melvarix.protobuf.AtsProtos.PBExternalTriggerState;
import com.melvarix.protobuf.AtsProtos.PBLatencyMeasurement;
import com.melvarix.protobuf.AtsProtos.PBOptionalBool;
import com.melvarix.protobuf.AtsProtos.PBPowerStatus;
import com.melvarix.protobuf.AtsProtos.PBRelayType;
import com.melvarix.protobuf.AtsProtos.PBRequest;
import com.melvarix.protobuf.AtsProtos.PBResponse;
import com.melvarix.protobuf.AtsProtos.PBResponse.MeshNodeSubscriptionUpdate.NodeInfo.PBNodePeripheralDevice;
import com.melvarix.protobuf.AtsProtos.PBResponse.SimulationListUpdate.SimulationInfo;
import com.melvarix.protobuf.AtsProtos.PBResponseCode;
import com.melvarix.protobuf.AtsProtos.PBSimulationState;
import com.melvarix.protobuf.AtsProtos.PBSimulationTargetZoneState;
import com.melvarix.protobuf.AtsProtos.PBSolenoidState;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * One instance per graph. The socket probe in checkForRangeServer runs on the thread pool and
 * posts back through mainDispatcher before touching fields; relay lookup and timer results are
 * likewise moved onto mainDispatcher first.
 */
@Singleton
public class ControllerManager implements ObserverChannel<ControllerManager.Observer> {
  /**
   * INIT lasts until the constructor's appProperties and workspace loading chain succeeds. Only
   * READY is ever set afterwards, so the state does not move back.
   */
  public enum InitState {
    INIT, READY
  }

  /**
   * Pause after disconnect before either locating a relay again or settling into DISCONNECTED.
   */
  private static final int COOLDOWN_DELAY_MS = 250;
  /**
   * Wait before asking the relay locator again when its previous lookup returned no relay.
   */
  private static final int RESCAN_DELAY_MS = 1000;

  private final ControllerRepository repository;
  private final Provider<ControllerClient> controllerClientProvider;
  private final RelayLocator relayLocator;
  private final MdnsSubscriber mdnsSubscriber;
  private final Dispatcher mainDispatcher;
  private final Timer timer;
  private final Workspace workspace;
  private final LiftUnitAdminSession.Factory liftUnitAdminSessionFactory;
  private final LiftUnitPingDiagnosticSession.Factory liftUnitPingDiagnosticSessionFactory;
  private final AtsConfiguration configuration;
  private final Logger logger;

  /**
   * Shared channel for every notification sent to Observers, including those fired from session
   * and client callbacks.
   */
  private final PublishableObserverChannel<Observer> observerChannel;

  public static final int SIMULATION_TIME_PRECISION_DECIMALS = 2;

  /**
   * Current detail subscription request per lift unit. An entry is removed only by that same
   * request's onRequestFinished, so an older request finishing cannot evict a newer one for the
   * same unit.
   */
  private final Map<ObservedLiftUnit, ProtoClientRequest> openLiftUnitSubscriptions = new HashMap<ObservedLiftUnit, ProtoClientRequest>();
  /**
   * Current subscription request per foreground simulation. closeSimulationSubscription reads the
   * request id from here, and the entry leaves only when the server ends that exact request.
   */
  private final Map<ObservedSimulation, ProtoClientRequest> openSimulationSubscriptions = new HashMap<ObservedSimulation, ProtoClientRequest>();

  private final AppProperties appProperties;
  private final ThreadPool threadPool;

  /**
   * The desired online state. At the end of each cooldown it decides whether a new relay search
   * starts or the state settles at DISCONNECTED.
   */
  private boolean online = false;
  private InitState initState = InitState.INIT;
  private ConnectionState connectionState = ConnectionState.DISCONNECTED;
  /**
   * Incremented on every real ConnectionState change. Async callbacks capture it and return early
   * if it has moved. For example, if a relay lookup is in flight and disconnect switches to
   * COOLDOWN, the late lookup result is ignored.
   */
  private int connectionStateIdentity = 0;
  private LatencyMeasurement latencyMeasurement;

  /**
   * Remote tags of the relay session and the server session. New lift units are flagged as the
   * current relay or server node by comparing their tag with these; both are reset to null on
   * disconnect.
   */
  private String relayTag;
  private String serverTag;
  /**
   * Non-null from connectToRelay until disconnect. Observers compare incoming events against it to
   * drop events from clients that have already been replaced.
   */
  private ControllerClient mainClient;
  /**
   * Also handed to admin and ping diagnostic sessions so they reach the lift units through the
   * same relay.
   */
  private ServerInfo relayInfo;
  private LiftUnitAdminSession activeLiftUnitAdminSession;
  private final Map<ObservedLiftUnit, LiftUnitPingDiagnosticSession> openLiftUnitPingDiagnosticSessions = new HashMap<ObservedLiftUnit, LiftUnitPingDiagnosticSession>();

  private boolean isRangeControlMenuItemVisible = false;

  /**
   * Stores collaborators and starts the async init. appProperties must load before the workspace,
   * because the workspace is initialised with the controller tag read from those properties.
   */
  @Inject
  public ControllerManager(
      final ControllerRepository repository,
      final CoreLogger coreLogger,
      final PublishableObserverChannelFactory observerChannelFactory,
      final Provider<ControllerClient> controllerClientProvider,
      final RelayLocator relayLocator,
      final MdnsSubscriber mdnsSubscriber,
      @MainDispatcher final Dispatcher mainDispatcher,
      final Timer timer,
      final ExceptionManager exceptionManager,
      final Workspace workspace,
      final LiftUnitAdminSession.Factory liftUnitAdminSessionFactory,
      final LiftUnitPingDiagnosticSession.Factory liftUnitPingDiagnosticSessionFactory,
      final AtsConfiguration configuration,
      final ThreadPool threadPool,
      final AppManager appManager) {
    this.repository = repository;
    this.controllerClientProvider = controllerClientProvider;
    this.relayLocator = relayLocator;
    this.mdnsSubscriber = mdnsSubscriber;
    this.mainDispatcher = mainDispatcher;
    this.timer = timer;
    this.workspace = workspace;
    this.liftUnitAdminSessionFactory = liftUnitAdminSessionFactory;
    this.liftUnitPingDiagnosticSessionFactory = liftUnitPingDiagnosticSessionFactory;
    this.configuration = configuration;
    this.logger = coreLogger.createCategoryLogger("ContMgr");
    this.observerChannel = observerChannelFactory.create();
    this.appProperties = new AppProperties(repository, appManager);
    this.threadPool = threadPool;

    // If either step fails, the exception manager's unhandled-failure action receives the error
    // and initState stays INIT. In that case setOnline keeps throwing.
    appProperties.init().thenAsyncOnSuccess(
        new Func1<None, Promise<None>>() {
          @Override
          public Promise<None> call(None arg) {
            return workspace.init(appProperties.getControllerTag());
          }
        }
    ).thenOnSuccess(
        new Action1<None>() {
          @Override
          public void call(None arg) {
            setInitState(InitState.READY);
          }
        }
    ).finallyOnFailure(exceptionManager.getRaiseUnhandledAction());
  }

  /**
   * Switches discovery, publishes onOnlineChanged, then either starts a connection or tears one
   * down.
   */
  public void setOnline(final boolean online) {
    // Precondition: the constructor's init chain must already have set READY.
    if (initState == InitState.INIT)
      throw new IllegalStateException("Property set before init completed");

    // Setting the same value again returns here, without publishing anything or touching the
    // connection.
    if (this.online == online) {
      return;
    } else {
      this.online = online;
    }

    // Only the Automatic and Group binding styles need mDNS discovery; the Address and Server
    // styles take the relay from configured text in locateRelay.
    if (online && (appProperties.getLiftUnitBindingStyle().equals("Automatic") || appProperties.getLiftUnitBindingStyle().equals("Group"))) {
      mdnsSubscriber.startDiscovery();
    }
    // Discovery is stopped on every transition to offline, whatever the binding style.
    if (!online) {
      mdnsSubscriber.stopDiscovery();
    }

    observerChannel.publish(
        new Action1<Observer>() {
          @Override
          public void call(Observer arg) {
            arg.onOnlineChanged(ControllerManager.this);
          }
        }
    );

    // Going online from DISCONNECTED starts a relay search. Every other case goes through
    // disconnect. Offline tears everything down. Online while a connection exists drops it, and
    // the cooldown timer then calls locateRelay because online is true. During COOLDOWN,
    // disconnect returns at once and the pending timer reads the new flag.
    if (online && connectionState == ConnectionState.DISCONNECTED) {
      locateRelay();
    } else {
      disconnect();
    }
  }

  /**
   * Publishes onInitStateChanged only when the value actually changes.
   */
  private void setInitState(final InitState initState) {
    if (this.initState == initState)
      return;
    this.initState = initState;

    observerChannel.publish(
        new Action1<Observer>() {
          @Override
          public void call(Observer arg) {
            arg.onInitStateChanged(ControllerManager.this);
          }
        }
    );
  }

  /**
   * Compared by reference, so only a different object triggers onLatencyMeasurementChanged.
   * disconnect sets null, which observers see as no measurement.
   */
  private void setLatencyMeasurement(final LatencyMeasurement latencyMeasurement) {
    if (this.latencyMeasurement == latencyMeasurement)
      return;
    this.latencyMeasurement = latencyMeasurement;

    observerChannel.publish(
        new Action1<Observer>() {
          @Override
          public void call(Observer arg) {
            arg.onLatencyMeasurementChanged(ControllerManager.this);
          }
        }
    );
  }

  /**
   * Fire-and-forget. The caller's requestState receives the server's responses, and the request is
   * silently dropped unless the connection is CONNECTED_TO_SERVER.
   */
  public void executeSimulation(
      String alias,
      Scenario parameters,
      Map<String, ObservedLiftUnit> targets,
      ProtoClientRequestState requestState) {
    if (connectionState != ConnectionState.CONNECTED_TO_SERVER) {
      logger.info().mesg("Ignoring simulation execution request").tag("state", connectionState).end();
      return;
    }

    // Replaces each lift unit with its target tag, so the scenario sent refers to units by tag.
    // For example, alias key "A" mapped to a unit tagged X becomes "A" mapped to "X".
    Map<String, String> targetTags = new HashMap<String, String>();
    for (Entry<String, ObservedLiftUnit> target : targets.entrySet()) {
      targetTags.put(target.getKey(), target.getValue().getTargetTag());
    }

    PBRequest.Builder builder = PBRequest.newBuilder();
    PBRequest.AddSimulation.Builder sim = builder.getAddSimulationBuilder();
    // The owner tag is this controller's tag. Snapshot handling later compares against it to
    // decide whether this controller resumes a paused simulation.
    sim.setOwnerControllerTag(appProperties.getControllerTag());
    sim.setSimulationAlias(alias);
    sim.setParameters(ProtoConversion.getProtoScenario(parameters, targetTags));
    mainClient.getProtoClientSession().openRequest(builder, requestState);
  }

  /**
   * Sends the control immediately (delay 0) and for the whole simulation rather than one target.
   */
  public Promise<None> requestSimulationControl(
      final ObservedSimulation simulation,
      final SimulationControl control) {
    return requestSimulationControl(simulation, control, 0, null);
  }

  /**
   * Returns a promise that succeeds only on a PB_RESPONSE_OK reply. When not connected it fails at
   * once with CancelledException instead of sending anything.
   */
  private Promise<None> requestSimulationControl(
      final ObservedSimulation simulation,
      final SimulationControl control,
      final int controlDelayMs,
      final String targetTag) {
    if (connectionState != ConnectionState.CONNECTED_TO_SERVER) {
      logger.info().mesg("Ignoring simulation control request").tag("state", connectionState).end();
      return SettablePromise.createFailed(new CancelledException());
    }

    PBRequest.Builder builder = PBRequest.newBuilder();
    PBRequest.ControlSimulation.Builder ctrl = builder.getControlSimulationBuilder();
    ctrl.setSimulationTag(simulation.getTag());
    ctrl.setControl(ProtoConversion.getProtoSimulationControl(control));
    // Delay in milliseconds before the server applies the control. Zero means immediately; RESUME
    // uses a nonzero value for delayed starts.
    ctrl.setControlDelayMs(controlDelayMs);
    if (targetTag != null) {
      ctrl.setTargetTag(targetTag);
    }

    final SettablePromise<None> promise = SettablePromise.create();
    mainClient.getProtoClientSession().openRequest(builder, new ProtoClientRequestState() {
      @Override
      public void onResponseReady(final ProtoClientRequest clientRequest, final PBResponse responseMessage) {
        if (responseMessage.getResponseCode() == PBResponseCode.PB_RESPONSE_OK) {
          promise.trySet(None.INSTANCE);
        } else {
          promise.trySetException(new Exception());
        }
      }

      @Override
      public void onRequestFinished(final ProtoClientRequest clientRequest) {
        // Finishing without an accepted response counts as a failure
        promise.trySetException(new Exception());
      }
    });

    return promise;
  }

  /**
   * Sends the opposite of the unit's last known solenoid state. DOWN becomes UP, and any other
   * state becomes DOWN.
   */
  public void requestSolenoidToggle(ObservedLiftUnit target) {
    if (connectionState != ConnectionState.CONNECTED_TO_SERVER) {
      logger.info().mesg("Ignoring solenoid control request").tag("state", connectionState).end();
      return;
    }

    PBRequest.Builder builder = PBRequest.newBuilder();
    PBRequest.ControlTargetSolenoid.Builder ctrl = builder.getControlTargetSolenoidBuilder();
    ctrl.setTargetTag(target.getTargetTag());
    ctrl.setState(ProtoConversion.getProtoSolenoidState(
        target.getSolenoidState() == SolenoidState.DOWN ? SolenoidState.UP : SolenoidState.DOWN));
    // Marked as finished on send and opened with a null state, so no response is ever handled for
    // this request.
    builder.setRequestFinished(true);
    mainClient.getProtoClientSession().openRequest(builder, null);
  }

  /**
   * Targets one lift unit with no delay. The resulting promise is not returned to the caller.
   */
  public void requestManualStartTarget(ObservedSimulation simulation, ObservedLiftUnit target) {
    requestSimulationControl(simulation, SimulationControl.MANUAL_START_TARGET, 0, target.getTargetTag());
  }

  public void requestManualCancelTarget(ObservedSimulation simulation, ObservedLiftUnit target) {
    requestSimulationControl(simulation, SimulationControl.MANUAL_CANCEL_TARGET, 0, target.getTargetTag());
  }

  /**
   * Uses a second ControllerClient to the same relay as the main client. That client tunnels to
   * the lift unit, uploads the binary, then reboots the unit. The main connection must be up,
   * since its relay address, port and legacy flag are read here.
   */
  public Promise<None> updateLiftUnitSoftware(
      final ObservedLiftUnit observedLiftUnit,
      final String fileName,
      final Func0<InputStream> streamOpener) {
    if (connectionState != ConnectionState.CONNECTED_TO_SERVER) {
      logger.info().mesg("Ignoring lift unit update request").tag("state", connectionState).end();
      return SettablePromise.createFailed(new RuntimeException("Not connected to server"));
    }

    final SettablePromise<None> promise = SettablePromise.create();
    final ControllerClient controllerClient = controllerClientProvider.get();
    // A random UUID gives the updater its own identity, separate from the controller tag the main
    // client uses.
    controllerClient.init(logger, "Updater-" + UUID.randomUUID().toString());
    // The first CONNECTED event means the relay link is up, which triggers the tunnel. The second
    // CONNECTED, after tunnelling, starts the upload. Any DISCONNECTED before the upload finishes
    // fails the promise.
    controllerClient.addObserver(new ControllerClient.BaseObserver() {
      private boolean tunnelled = false;
      private boolean updateFinished = false;

      @Override
      public void onStateChanged(final ControllerClient eventClient) {
        // A disconnect after the upload has finished is expected (reboot)
        if (eventClient.getState() == ControllerClient.State.DISCONNECTED
            && ! updateFinished) {
          promise.trySetException(new RuntimeException("Disconnected from relay"));
        } else if (eventClient.getState() == ControllerClient.State.CONNECTED) {
          if (! tunnelled) {
            eventClient.tunnelToMeshNode(observedLiftUnit.getTargetTag());
            tunnelled = true;
          } else {
            // Begin actual update
            eventClient.uploadUpdateBinary(fileName, streamOpener)
              .thenAsyncOnSuccess(
                new Func1<None, Promise<None>>() {
                  @Override
                  public Promise<None> call(None arg) {
                    // Set before rebooting, so the disconnect the reboot causes is not reported as
                    // a failure.
                    updateFinished = true;
                    return controllerClient.reboot();
                  }
                }
              )
              .then(
                new Action1<AsyncResult<None>>() {
                  @Override
                  public void call(AsyncResult<None> arg) {
                    // The outer promise takes the reboot result, or the upload failure if the
                    // upload failed. The updater client is then disconnected in either case.
                    promise.setAsyncResult(arg);
                    controllerClient.disconnect();
                  }
                }
              );

          }
        }
      }
    });
    controllerClient.connectToRelay(
        mainClient.getRelayAddress(),
        mainClient.getRelayPort(),
        mainClient.getRelayIsLegacyServer());
    return promise;
  }

  /**
   * On a real change, bumps the identity counter before publishing, so observers and pending
   * callbacks see consistent values.
   */
  private void setConnectionState(final ConnectionState connectionState) {
    if (this.connectionState == connectionState)
      return;
    this.connectionState = connectionState;
    this.connectionStateIdentity++;

    observerChannel.publish(new Action1<Observer>() {
      @Override
      public void call(final Observer arg) {
        arg.onConnectionStateChanged(ControllerManager.this);
      }
    });
  }

  /**
   * Only with the Server binding style and an active server connection. It tries a TCP connect to
   * port 80 of the configured server address with a 500 ms timeout on the thread pool. Any
   * exception, such as an unresolvable name, a refused connection or a timeout, counts as
   * unreachable.
   */
  public void checkForRangeServer() {
    logger.debug().mesg("Start checkForRangeServer()").end();
    if (ObjectUtils.equal(appProperties.getLiftUnitBindingStyle(), "Server") && connectionState == ConnectionState.CONNECTED_TO_SERVER) {
      final int RANGE_SERVER_TIMEOUT_MS = 500;
      PromiseUtils.startOnDispatcher(threadPool).then(new Action1<AsyncResult<None>>() {
        @Override
        public void call(AsyncResult<None> arg) {
          try {
            logger.debug().mesg("Create socket to test connection to liftunit server").end();

            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(appProperties.getLiftUnitBindingServerAddress(), 80), RANGE_SERVER_TIMEOUT_MS);
            socket.close();

            // Visibility changes are posted to the main dispatcher so the flag and observer
            // notifications stay off the pool thread.
            mainDispatcher.post(new Runnable() {
              @Override
              public void run() {
                setRangeControlMenuItemVisible(true);
              }
            });

          } catch (Exception err) {
            logger.error().mesg("End checkForRangeServer()").err(err).end();
            mainDispatcher.post(new Runnable() {
              @Override
              public void run() {
                setRangeControlMenuItemVisible(false);
              }
            });
          }
        }
      });
    } else {
      // Any other binding style, or any connection state short of CONNECTED_TO_SERVER, hides the
      // range control at once.
      setRangeControlMenuItemVisible(false);
    }
    // Logged as soon as the probe is scheduled, which can be before the probe itself completes.
    logger.debug().mesg("End checkForRangeServer()").end();
  }

  /**
   * Publishes onRangeServerReachable or onRangeServerUnreachable only when visibility flips, so
   * repeated probes with the same outcome stay silent.
   */
  private void setRangeControlMenuItemVisible(final boolean isVisible) {
    if (isRangeControlMenuItemVisible != isVisible) {
      if (isVisible) {
        isRangeControlMenuItemVisible = true;

        observerChannel.publish(new Action1<Observer>() {
          @Override
          public void call(final Observer arg) {
            arg.onRangeServerReachable(ControllerManager.this);
          }
        });
      } else {
        isRangeControlMenuItemVisible = false;
        observerChannel.publish(new Action1<Observer>() {
          @Override
          public void call(final Observer arg) {
            arg.onRangeServerUnreachable(ControllerManager.this);
          }
        });
      }
    }
  }

  /**
   * Either resolves a configured address or asks RelayLocator. The outcome then leads to
   * connectToRelay, a delayed rescan, or an immediate retry.
   */
  private void locateRelay() {
    setConnectionState(ConnectionState.LOCATING_RELAY);

    Promise promise;
    // Captured after the LOCATING_RELAY transition, so any later transition such as disconnect
    // makes this attempt's callbacks stale.
    final int currentStateIdentity = connectionStateIdentity;
    if (ObjectUtils.equal(appProperties.getLiftUnitBindingStyle(), "Address") || ObjectUtils.equal(appProperties.getLiftUnitBindingStyle(), "Server")) {
      final String desiredAddress;
      if (ObjectUtils.equal(appProperties.getLiftUnitBindingStyle(), "Address")) {
        desiredAddress = appProperties.getLiftUnitBindingAddress();
      } else {
        desiredAddress = appProperties.getLiftUnitBindingServerAddress();
      }

      final String address;
      int port = -1;
      // Splits "host:port" at the first colon. "host:9000" gives port 9000. A bare "host" keeps
      // -1, and "host:x" also yields -1 because safeParse falls back to its second argument. Both
      // of those then fall back to 21447.
      final int i = desiredAddress.indexOf(':');
      if (i >= 0) {
        port = IntegerUtils.safeParse(desiredAddress.substring(i + 1), -1);
        address = desiredAddress.substring(0, i);
      } else
        address = desiredAddress;
      // Fall back to the default relay port
      final int finalPort = port <= 0 ? 21447 : port;

      // getByName may block on DNS, so the lookup runs on the thread pool. An UnknownHostException
      // is wrapped so it reaches the failure handler below, which logs it and calls locateRelay
      // again.
      promise = PromiseUtils.startOnDispatcher(threadPool).then(new Func1<AsyncResult<None>, ServerInfo>() {
        @Override
        public ServerInfo call(AsyncResult<None> arg) {
          try {
            return new ServerInfo("", InetAddress.getByName(address), finalPort, false);
          } catch (UnknownHostException err) {
            throw WrappedException.wrap(err);
          }
        }
      });
    } else {
      // Automatic style passes a null group, and Group style restricts discovery to the configured
      // group name.
      String group = ObjectUtils.equal(appProperties.getLiftUnitBindingStyle(), "Group") ?
          appProperties.getLiftUnitBindingGroup() : null;
      promise = relayLocator.locate(group, null);
    }

    // Results are handled on the main dispatcher, where the connection state is read and changed.
    promise.thenOnDispatcher(mainDispatcher).thenOnSuccess(new Action1<ServerInfo>() {
      @Override
      public void call(ServerInfo arg) {
        // Disregard result if state changed
        if (currentStateIdentity != connectionStateIdentity)
          return;

        // A null ServerInfo means no relay was found. A rescan is scheduled after RESCAN_DELAY_MS
        // and is skipped if the state has changed by then.
        if (arg != null) {
          connectToRelay(arg);
        } else {
          // Wait a second and rescan for relays
          timer.submit(RESCAN_DELAY_MS, TimeUnit.MILLISECONDS).thenOnDispatcher(mainDispatcher).then(new Action1<AsyncResult<None>>() {
            @Override
            public void call(AsyncResult<None> arg) {
              if (currentStateIdentity != connectionStateIdentity)
                return;
              locateRelay();
            }
          });
          return;
        }
      }
    }).finallyOnFailure(new Action1<Throwable>() {
      @Override
      public void call(Throwable arg) {
        logger.error().mesg("Unexpected error locating relay").err(arg).end();

        if (currentStateIdentity != connectionStateIdentity)
          return;
        locateRelay();
      }
    });

  }

  /**
   * Each attempt builds a fresh ControllerClient and records the relay, which admin and ping
   * sessions reuse.
   */
  private void connectToRelay(ServerInfo relayInfo) {
    setConnectionState(ConnectionState.CONNECTING_TO_RELAY);
    this.relayInfo = relayInfo;

    mainClient = controllerClientProvider.get();
    mainClient.init(logger, appProperties.getControllerTag());
    // Events from a client that is no longer mainClient are only logged. This keeps a discarded
    // client's DISCONNECTED event from tearing down a newer connection.
    mainClient.addObserver(new ControllerClient.BaseObserver() {
      @Override
      public void onStateChanged(ControllerClient eventClient) {
        if (eventClient != mainClient) {
          // Old client that has been disconnected...
          logger.debug().mesg("State change on discarded ControllerClient").tag("NewState", eventClient.getState()).end();
          return;
        }

        handleMainClientStateChange(eventClient.getState());
      }

      @Override
      public void onLatencyMeasurementChanged(final ControllerClient eventClient) {
        if (eventClient != mainClient) {
          // Old client that has been disconnected...
          logger.debug().mesg("Latency change on discarded ControllerClient").tag("LatencyMeasurement", eventClient.getLatencyMeasurement()).end();
          return;
        }

        setLatencyMeasurement(eventClient.getLatencyMeasurement());
      }
    });
    mainClient.connectToRelay(relayInfo.getAddress(), relayInfo.getPort(), relayInfo.isLegacyServer());
    // Reads the client's measurement right after connecting, so observers see its value without
    // waiting for the first change event.
    setLatencyMeasurement(mainClient.getLatencyMeasurement());
  }

  /**
   * DISCONNECTED at any stage leads to disconnect. CONNECTED means the relay link is up while
   * CONNECTING_TO_RELAY, and the server tunnel is up while CONNECTING_TO_SERVER; CONNECTED in any
   * other state is ignored.
   */
  private void handleMainClientStateChange(ControllerClient.State newState) {
    if (newState == ControllerClient.State.DISCONNECTED) {
      disconnect();
    } else if (connectionState == ConnectionState.CONNECTING_TO_RELAY && newState == ControllerClient.State.CONNECTED) {
      handleConnectedToRelay();
    } else if (connectionState == ConnectionState.CONNECTING_TO_SERVER && newState == ControllerClient.State.CONNECTED) {
      handleConnectedToServer();
    }
  }

  private void handleConnectedToRelay() {
    // At this point the top of the session stack is the relay session.
    relayTag = mainClient.getSessionInfoStack().peek().getRemoteTag();

    setConnectionState(ConnectionState.CONNECTING_TO_SERVER);
    // Tunnelling produces a second CONNECTED event, which handleMainClientStateChange routes to
    // handleConnectedToServer.
    mainClient.tunnelToActiveServer();
  }

  private void handleConnectedToServer() {
    // After tunnelling, the top of the stack is the server session; doesServerSupportDelayedStart
    // reads its software version from there.
    serverTag = mainClient.getSessionInfoStack().peek().getRemoteTag();
    // The state must be CONNECTED_TO_SERVER before checkForRangeServer and the subscriptions,
    // because both rely on that check.
    setConnectionState(ConnectionState.CONNECTED_TO_SERVER);

    checkForRangeServer();

    openTargetListSubscription();
    openMeshNodeSubscription();
    openSimulationListSubscription();
  }

  /**
   * Creates the ObservedSimulation on first sight, using the server's clock from mainClient. Its
   * observer follows foreground changes: it subscribes while foreground, online and connected, and
   * otherwise closes the subscription. The observer detaches once the simulation disconnects.
   */
  private void updateObservedSimulation(final SimulationInfo simInfo) {
    ObservedSimulation sim = workspace.getSimulationByTag(simInfo.getSimulationTag());
    if (sim == null) {
      sim = workspace.addSimulation(simInfo.getSimulationTag(), mainClient.getRemoteChrono());
      sim.addObserver(new ObservedSimulation.BaseObserver() {
        @Override
        public void onForegroundChanged(final ObservedSimulation simulation) {
          if (online && simulation.isForeground() && mainClient != null) {
            openSimulationSubscription(simulation);
          } else {
            closeSimulationSubscription(simulation);
          }
        }

        @Override
        public void onDisconnectedChanged(ObservedSimulation simulation) {
          simulation.removeObserver(this);
        }
      });
    }

    // Also covers simulations that are already foreground, such as after a reconnect, when they
    // have no subscription yet.
    if (sim.isForeground() && openSimulationSubscriptions.get(sim) == null) {
      openSimulationSubscription(sim);
    }

    // Owner tag and alias are overwritten on every list update, so later renames reach the local
    // copy.
    if (simInfo.getOwnerControllerTag() != null) {
      sim.setOwnerControllerTag(simInfo.getOwnerControllerTag());
    }
    if (simInfo.getSimulationAlias() != null) {
      sim.setAlias(simInfo.getSimulationAlias());
    }
  }

  /**
   * Requires an active server connection whose software version is at least 9. For example,
   * version 8 gives false, and the resume delay then stays 0.
   */
  public boolean doesServerSupportDelayedStart() {
    return connectionState == ConnectionState.CONNECTED_TO_SERVER && mainClient.getSessionInfoStack().peek().getSwVersion() >= 9;
  }

  /**
   * Keeps one simulation in sync through three message kinds. SETUP builds the target list,
   * SNAPSHOT sets absolute values, and UPDATE applies deltas and partial zone changes.
   */
  private void openSimulationSubscription(final ObservedSimulation observedSimulation) {
    final Func1<PBSimulationTargetZoneState, TargetSimulationZoneState> convertZoneState =
        new Func1<PBSimulationTargetZoneState, TargetSimulationZoneState>() {
          @Override
          public TargetSimulationZoneState call(PBSimulationTargetZoneState arg) {
            // PASSIVE maps to NEUTRAL. UNDEF and any unlisted value map to null.
            switch (arg) {
              case PB_SIMULATION_TARGET_ZONE_STATE_NEGATIVE:
                return TargetSimulationZoneState.NEGATIVE;

              case PB_SIMULATION_TARGET_ZONE_STATE_PASSIVE:
                return TargetSimulationZoneState.NEUTRAL;

              case PB_SIMULATION_TARGET_ZONE_STATE_POSITIVE:
                return TargetSimulationZoneState.POSITIVE;

              default:
                return null;
            }
          }
        };

    PBRequest.Builder builder = PBRequest.newBuilder();
    PBRequest.SimulationSubscription2.Builder subscriptionRequest = builder.getSimulationSubscription2Builder();
    subscriptionRequest.setSimulationTag(observedSimulation.getTag());

    // Stored so closeSimulationSubscription can find the request id to close.
    openSimulationSubscriptions.put(observedSimulation, mainClient.getProtoClientSession().openRequest(builder, new ProtoClientRequestState() {
      @Override
      public void onResponseReady(final ProtoClientRequest clientRequest, final PBResponse responseMessage) {
        switch (responseMessage.getBodyCase()) {
          case SIMULATION_SETUP_2:
          {
            PBResponse.SimulationSetup2 simulationSetup = responseMessage.getSimulationSetup2();
            List<Target> targets = new ArrayList<Target>(simulationSetup.getTargetsCount());
            for (PBResponse.SimulationSetup2.TargetInfo pTarget : simulationSetup.getTargetsList()) {
              targets.add(observedSimulation.createTarget(pTarget.getTargetTag(),
                  pTarget.getTargetProfileName(), ProtoConversion.getDomainTargetStyle(pTarget.getTargetStyle()),
                  pTarget.getDistanceYards(), pTarget.getOffsetYards()));
            }
            observedSimulation.processSimulationSetup(targets, simulationSetup.getSimulationTimeoutMs(), simulationSetup.getManualMode());
            break;
          }

          case SIMULATION_SNAPSHOT_2:
          {
            PBResponse.SimulationSnapshot2 simulationSnapshot = responseMessage.getSimulationSnapshot2();

            // Update general simulation info
            ObservedSimulation.State simState = ObservedSimulation.State.UNKNOWN;
            // Any server state not listed, including UNDEF, becomes UNKNOWN.
            switch (simulationSnapshot.getState()) {
              case PB_SIMULATION_STATE_PAUSED:
                simState = ObservedSimulation.State.PAUSED;
                break;

              case PB_SIMULATION_STATE_PENDING_START:
                simState = ObservedSimulation.State.PENDING_START;
                break;

              case PB_SIMULATION_STATE_RUNNING:
                simState = ObservedSimulation.State.RUNNING;
                break;

              case PB_SIMULATION_STATE_COMPLETED:
                simState = ObservedSimulation.State.FINISHED;
                break;

              default:
                break;
            }
            observedSimulation.processSnapshot(simState, simulationSnapshot.getCurrentScore(),
                simulationSnapshot.getSimulationMsElapsed(),
                simulationSnapshot.getTargetsRemaining(), simulationSnapshot.getTargetsCompleted(),
                simulationSnapshot.getTargetsTimedOut(), simulationSnapshot.getTargetsFailed(),
                simulationSnapshot.getSimulationEpoch(), simulationSnapshot.getMsElapsedAtSimulationEpoch());

            // Update each active target
            for (PBResponse.SimulationSnapshot2.ActiveTargetInfo activeTarget : simulationSnapshot.getActiveTargetsList()) {
              Target target = observedSimulation.getTarget(activeTarget.getTargetTag());
              // Active targets whose tag was not in the setup are skipped.
              if (target == null)
                continue;

              target.setTargetZoneState(TargetZone.ZONE_1,
                  convertZoneState.call(activeTarget.getZone1State()));
              target.setTargetZoneState(TargetZone.ZONE_2,
                  convertZoneState.call(activeTarget.getZone2State()));
              target.setTargetZoneState(TargetZone.ZONE_3,
                  convertZoneState.call(activeTarget.getZone3State()));
              target.setTargetZoneState(TargetZone.ZONE_4,
                  convertZoneState.call(activeTarget.getZone4State()));
            }

            // A paused simulation owned by this controller is resumed automatically, with the
            // buzzer flagged. For example, if the server supports delayed start and the active
            // scenario has a delayed start of 5000 ms, RESUME is sent with a 5000 ms delay;
            // otherwise the delay is 0.
            if (simState == ObservedSimulation.State.PAUSED && observedSimulation.getOwnerControllerTag().equals(appProperties.getControllerTag())) {
              int controlDelayMs = (doesServerSupportDelayedStart() && workspace.getActiveScenario().isDelayedStart()) ? workspace.getActiveScenario().getDelayedStartTimeoutMillis() : 0;
              observedSimulation.setPlayBuzzerSound(true);
              requestSimulationControl(observedSimulation, SimulationControl.RESUME, controlDelayMs, null);
            }

            break;
          }

          case SIMULATION_UPDATE_2:
          {
            PBResponse.SimulationUpdate2 simulationUpdate = responseMessage.getSimulationUpdate2();

            // Process global sim data
            if (simulationUpdate.getNewState() != PBSimulationState.PB_SIMULATION_STATE_UNDEF) {
              ObservedSimulation.State simState = ObservedSimulation.State.UNKNOWN;
              switch (simulationUpdate.getNewState()) {
                case PB_SIMULATION_STATE_PAUSED:
                  simState = ObservedSimulation.State.PAUSED;
                  break;

                case PB_SIMULATION_STATE_PENDING_START:
                  simState = ObservedSimulation.State.PENDING_START;
                  break;

                case PB_SIMULATION_STATE_RUNNING:
                  simState = ObservedSimulation.State.RUNNING;
                  break;

                case PB_SIMULATION_STATE_COMPLETED:
                  simState = ObservedSimulation.State.FINISHED;
                  break;

                default:
                  break;
              }
              observedSimulation.setState(simState);
            }

            // Update game time
            if (simulationUpdate.getNewState() == PBSimulationState.PB_SIMULATION_STATE_COMPLETED) {
              // On completion, the elapsed time is pinned to the server's completion time.
              observedSimulation.setMillisecondsElapsed(simulationUpdate.getCompletionTimeMs());
            }
            observedSimulation.updateServerTime(simulationUpdate.getSimulationEpoch(),
                simulationUpdate.getMsElapsedAtSimulationEpoch());

            // Update global sim scores
            observedSimulation.setScore(observedSimulation.getScore() +
                simulationUpdate.getScoreDelta());
            observedSimulation.setTargetsRemaining(observedSimulation.getTargetsRemaining() +
                simulationUpdate.getTargetsRemainingDelta());
            observedSimulation.setTargetsCompleted(observedSimulation.getTargetsCompleted() +
                simulationUpdate.getTargetsCompletedDelta());
            observedSimulation.setTargetsTimedOut(observedSimulation.getTargetsTimedOut() +
                simulationUpdate.getTargetsTimedOutDelta());
            observedSimulation.setTargetsFailed(observedSimulation.getTargetsFailed() +
                simulationUpdate.getTargetsFailedDelta());

            // Update targets
            for (PBResponse.SimulationUpdate2.TargetInfo updatedTarget : simulationUpdate.getTargetUpdatesList()) {
              Target target = observedSimulation.getTarget(updatedTarget.getTargetTag());
              if (target == null)
                continue;

              // Targets that are no longer active get all zones neutralized
              if (updatedTarget.getTargetActive() == PBOptionalBool.PB_OPTIONAL_BOOL_FALSE) {
                target.setTargetZoneState(TargetZone.ZONE_1, TargetSimulationZoneState.NEUTRAL);
                target.setTargetZoneState(TargetZone.ZONE_2, TargetSimulationZoneState.NEUTRAL);
                target.setTargetZoneState(TargetZone.ZONE_3, TargetSimulationZoneState.NEUTRAL);
                target.setTargetZoneState(TargetZone.ZONE_4, TargetSimulationZoneState.NEUTRAL);
                continue;
              }

              // Update target zones, if included
              if (updatedTarget.getZone1State() != PBSimulationTargetZoneState.PB_SIMULATION_TARGET_ZONE_STATE_UNDEF) {
                target.setTargetZoneState(TargetZone.ZONE_1,
                    convertZoneState.call(updatedTarget.getZone1State()));
              }
              if (updatedTarget.getZone2State() != PBSimulationTargetZoneState.PB_SIMULATION_TARGET_ZONE_STATE_UNDEF) {
                target.setTargetZoneState(TargetZone.ZONE_2,
                    convertZoneState.call(updatedTarget.getZone2State()));
              }
              if (updatedTarget.getZone3State() != PBSimulationTargetZoneState.PB_SIMULATION_TARGET_ZONE_STATE_UNDEF) {
                target.setTargetZoneState(TargetZone.ZONE_3,
                    convertZoneState.call(updatedTarget.getZone3State()));
              }
              if (updatedTarget.getZone4State() != PBSimulationTargetZoneState.PB_SIMULATION_TARGET_ZONE_STATE_UNDEF) {
                target.setTargetZoneState(TargetZone.ZONE_4,
                    convertZoneState.call(updatedTarget.getZone4State()));
              }
            }
            break;
          }

          default:
            break;
        }
      }

      @Override
      public void onRequestFinished(final ProtoClientRequest clientRequest) {
        // Removes the entry only if it still belongs to this request, so a newer subscription for
        // the same simulation survives.
        if (openSimulationSubscriptions.get(observedSimulation) == clientRequest) {
          openSimulationSubscriptions.remove(observedSimulation);
        }
      }
    }));
  }


  /**
   * Sends a CloseRequest naming the original request id. The map entry stays until the server ends
   * the subscription and onRequestFinished removes it. Nothing is sent when disconnected or when
   * no subscription exists.
   */
  private void closeSimulationSubscription(final ObservedSimulation observedSimulation) {
    ProtoClientRequest subReq = openSimulationSubscriptions.get(observedSimulation);
    if (subReq != null && connectionState == ConnectionState.CONNECTED_TO_SERVER) {
      PBRequest.Builder builder = PBRequest.newBuilder();
      PBRequest.CloseRequest.Builder closeRequest = builder.getCloseRequestBuilder();
      closeRequest.setOriginalRequestId(subReq.getRequestMessage().getRequestId());
      mainClient.getProtoClientSession().openRequest(builder, null);
    }
  }

  /**
   * On first sight of a tag, adds the unit and flags whether it is the current relay or server
   * node. It also attaches an observer that keeps the detail subscription in step with the unit's
   * bindings.
   */
  private ObservedLiftUnit getOrCreateObservedLiftUnit(String targetTag) {
    ObservedLiftUnit observedLiftUnit = workspace.getLiftUnitByTag(targetTag);
    if (observedLiftUnit == null) {
      observedLiftUnit = workspace.addLiftUnit(targetTag);
      observedLiftUnit.setCurrentRelayNode(ObjectUtils.equal(targetTag, relayTag));
      observedLiftUnit.setCurrentServerNode(ObjectUtils.equal(targetTag, serverTag));

      // If the lift unit has any model bound to it, subscribe to detail messages
      final boolean subscribeToDetail = observedLiftUnit.isTargetBindingAvailable() && observedLiftUnit.getModelBindingCount() > 0;
      if (subscribeToDetail) {
        openLiftUnitSubscription(observedLiftUnit);
      }
      observedLiftUnit.addObserver(new ObservedLiftUnit.BaseObserver() {
        // Tracks whether a detail subscription is active, so only transitions act. For example, a
        // model count going 0 to 1 opens it, 1 to 2 does nothing, and 2 to 0 closes it.
        private boolean detailSubscriptionActive = subscribeToDetail;

        @Override
        public void onModelBindingCountChanged(final ObservedLiftUnit observedLiftUnit, final int newCount) {
          maintainLiftUnitSubscription(observedLiftUnit);
        }

        @Override
        public void onTargetBindingAvailableChanged(final ObservedLiftUnit observedLiftUnit) {
          maintainLiftUnitSubscription(observedLiftUnit);
        }

        private void maintainLiftUnitSubscription(final ObservedLiftUnit observedLiftUnit) {
          final boolean subscribeToDetail = observedLiftUnit.isTargetBindingAvailable() && observedLiftUnit.getModelBindingCount() > 0;
          if (subscribeToDetail && ! detailSubscriptionActive) {
            openLiftUnitSubscription(observedLiftUnit);
          } else if (! subscribeToDetail && detailSubscriptionActive) {
            closeLiftUnitSubscription(observedLiftUnit);
          }
          detailSubscriptionActive = subscribeToDetail;
        }

        @Override
        public void onDisconnectedChanged(final ObservedLiftUnit observedLiftUnit) {
          // The observer detaches when the unit disconnects; a later heartbeat or summary for the
          // tag creates a fresh unit and observer.
          observedLiftUnit.removeObserver(this);
        }
      });
    }
    return observedLiftUnit;
  }

  /**
   * Collects event entries across every response on a one-off event subscription, and resolves
   * with the list when the request finishes. A non-OK response fails the promise.
   */
  public Promise<List<SimulationEventLogEntry>> getSimulationEventLog(final ObservedSimulation simulation) {
    final SettablePromise<List<SimulationEventLogEntry>> promise = new SettablePromise<List<SimulationEventLogEntry>>();

    PBRequest.Builder builder = PBRequest.newBuilder();
    PBRequest.SimulationEventSubcription.Builder subscriptionRequest = builder.getSimulationEventSubcriptionBuilder();
    subscriptionRequest.setSimulationTag(simulation.getTag());

    final List<SimulationEventLogEntry> eventList = new ArrayList<SimulationEventLogEntry>();
    // A one-element array lets the anonymous callback update the previous event time; -1 means no
    // event seen yet.
    final int[] prevEventTime = {-1};
    mainClient.getProtoClientSession().openRequest(builder, new ProtoClientRequestState() {
      @Override
      public void onResponseReady(final ProtoClientRequest clientRequest, final PBResponse responseMessage) {
        if (responseMessage.getResponseCode() != PBResponseCode.PB_RESPONSE_OK) {
          promise.trySetException(new RuntimeException(
            "Unable to retrieve simulation event log. Err code = " + responseMessage.getResponseCode()));
          return;
        }

        if (responseMessage.hasSimulationEventUpdates()) {
          for (PBResponse.SimulationEventCollection.SimulationEvent eventMsg : responseMessage.getSimulationEventUpdates().getSimulationEventsList()) {
            // Empty events are skipped before the delta bookkeeping, so they do not shift the
            // previous time.
            if (eventMsg.getEventCase() == PBResponse.SimulationEventCollection.SimulationEvent.EventCase.EVENT_NOT_SET)
              continue;

            // Calculate the delta
            long eventOffsetTime = eventMsg.getEventSimulationTimeMs();
            Maybe<Long> deltaTimeValue;
            // For example, events at 1200 ms and 1850 ms give the second a delta of 650; the first
            // event gets an empty delta.
            if (prevEventTime[0] >= 0) {
              deltaTimeValue = Maybe.of(eventOffsetTime - prevEventTime[0]);
            } else {
              deltaTimeValue = Maybe.empty();
            }

            SimulationEventLogEntry.Action action = null;
            TargetZone targetZone = null;
            String targetDispName = null;
            String targetTag = null;

            if (eventMsg.hasTargetPresented()) {
              action = SimulationEventLogEntry.Action.TARGET_PRESENTED;
              targetTag = eventMsg.getTargetPresented().getTargetTag();

            } else if (eventMsg.hasTargetCompleted()) {
              action = SimulationEventLogEntry.Action.TARGET_COMPLETED;
              targetTag = eventMsg.getTargetCompleted().getTargetTag();

            } else if (eventMsg.hasTargetTimedOut()) {
              action = SimulationEventLogEntry.Action.TARGET_TIMED_OUT;
              targetTag = eventMsg.getTargetTimedOut().getTargetTag();

            } else if (eventMsg.hasTargetHit()) {
              action = SimulationEventLogEntry.Action.TARGET_HIT;
              targetTag = eventMsg.getTargetHit().getTargetTag();
              targetZone = ProtoConversion.getDomainTargetZone(eventMsg.getTargetHit().getZone());
              targetDispName = eventMsg.getTargetHit().getZoneDisplayName();

            } else if (eventMsg.hasTargetFailed()) {
              action = SimulationEventLogEntry.Action.TARGET_FAILED;
              targetTag = eventMsg.getTargetFailed().getTargetTag();

            } else if (eventMsg.hasTargetCanceled()) {
              action = SimulationEventLogEntry.Action.TARGET_CANCELED;
              targetTag = eventMsg.getTargetCanceled().getTargetTag();

            } else if (eventMsg.hasTargetShorted()) {
              action = SimulationEventLogEntry.Action.TARGET_SHORTED;
              targetTag = eventMsg.getTargetShorted().getTargetTag();
              targetZone = ProtoConversion.getDomainTargetZone(eventMsg.getTargetShorted().getZone());
              targetDispName = eventMsg.getTargetHit().getZoneDisplayName();

            } else if (eventMsg.hasTargetUnshorted()) {
              action = SimulationEventLogEntry.Action.TARGET_UNSHORTED;
              targetTag = eventMsg.getTargetUnshorted().getTargetTag();
              targetZone = ProtoConversion.getDomainTargetZone(eventMsg.getTargetUnshorted().getZone());
              targetDispName = eventMsg.getTargetHit().getZoneDisplayName();
            }

            // Look up the observed lift unit to show its display name
            ObservedLiftUnit observedLiftUnit = workspace.getLiftUnitByTag(targetTag);
            // Falls back to the raw tag when the workspace has no unit for it.
            String targetName = (observedLiftUnit != null) ? observedLiftUnit.getDisplayName() : targetTag;

            // Event kinds not matched above leave action null and add no entry, but their time
            // still becomes the previous time for the next delta.
            if (action != null) {
              // Create new event object
              SimulationEventLogEntry entry = new SimulationEventLogEntry(
                  eventOffsetTime, deltaTimeValue, targetName, action, targetZone, targetDispName);
              eventList.add(entry);
            }

            // Save for future delta calculations
            prevEventTime[0] = eventMsg.getEventSimulationTimeMs();
          }
        }
      }

      @Override
      public void onRequestFinished(final ProtoClientRequest clientRequest) {
        promise.trySet(eventList);
      }
    });
    return promise;
  }

  /**
   * Builds the same event stream as text, one line per event, such as "[time] (+delta): Target
   * 'tag' hit on Zone #n", with times formatted to SIMULATION_TIME_PRECISION_DECIMALS places. Only
   * presented, completed, timed-out and hit events get a description after the colon.
   */
  public Promise<String> getSimulationEventLogAsString(final ObservedSimulation simulationState) {
    final SettablePromise<String> promise = new SettablePromise<String>();
    PBRequest.Builder builder = PBRequest.newBuilder();
    PBRequest.SimulationEventSubcription.Builder subscriptionRequest = builder.getSimulationEventSubcriptionBuilder();
    subscriptionRequest.setSimulationTag(simulationState.getTag());

    final StringBuilder sbMessage = new StringBuilder();

    final int[] prevEventTime = {-1};
    mainClient.getProtoClientSession().openRequest(builder, new ProtoClientRequestState() {
      @Override
      public void onResponseReady(final ProtoClientRequest clientRequest, final PBResponse responseMessage) {
        if (responseMessage.getResponseCode() != PBResponseCode.PB_RESPONSE_OK) {
          promise.trySetException(new RuntimeException(
              "Unable to retrieve simulation event log. Err code = " + responseMessage.getResponseCode()));
          return;
        }

        if (responseMessage.hasSimulationEventUpdates()) {
          for (PBResponse.SimulationEventCollection.SimulationEvent eventMsg : responseMessage.getSimulationEventUpdates().getSimulationEventsList()) {
            if (eventMsg.getEventCase() == PBResponse.SimulationEventCollection.SimulationEvent.EventCase.EVENT_NOT_SET)
              continue;

            // The newline goes between lines only, so the text has no trailing newline.
            if (sbMessage.length() > 0)
              sbMessage.append("\n");

            sbMessage.append("[")
                .append(FormatUtils.formatTime(eventMsg.getEventSimulationTimeMs(), SIMULATION_TIME_PRECISION_DECIMALS))
                .append("]");

            // Time since the previous event
            if (prevEventTime[0] >= 0) {
              sbMessage.append(" (+")
                  .append(FormatUtils.formatTime(eventMsg.getEventSimulationTimeMs() - prevEventTime[0], SIMULATION_TIME_PRECISION_DECIMALS))
                  .append(")");
            }

            sbMessage.append(": ");

            if (eventMsg.hasTargetPresented()) {
              sbMessage.append("Target '")
                  .append(eventMsg.getTargetPresented().getTargetTag())
                  .append("' presented");
            } else if (eventMsg.hasTargetCompleted()) {
              sbMessage.append("Target '")
                  .append(eventMsg.getTargetCompleted().getTargetTag())
                  .append("' completed");
            } else if (eventMsg.hasTargetTimedOut()) {
              sbMessage.append("Target '")
                  .append(eventMsg.getTargetTimedOut().getTargetTag())
                  .append("' timed out");
            } else if (eventMsg.hasTargetHit()) {
              sbMessage.append("Target '")
                  .append(eventMsg.getTargetHit().getTargetTag())
                  .append("' hit on Zone #")
                  .append(ProtoConversion.getDomainTargetZone(eventMsg.getTargetHit().getZone()).getOrdinal() + 1);
            }

            prevEventTime[0] = eventMsg.getEventSimulationTimeMs();
          }
        }
      }

      @Override
      public void onRequestFinished(final ProtoClientRequest clientRequest) {
        promise.trySet(sbMessage.toString());
      }
    });
    return promise;
  }

  /**
   * The first TargetUpdate initialises the unit's detail in full. Later updates are partial: UNDEF
   * fields leave values unchanged, positive hit data reports a hit, and cleared flags are
   * collected into one clearHitCounts call.
   */
  private void openLiftUnitSubscription(final ObservedLiftUnit observedLiftUnit) {
    PBRequest.Builder builder = PBRequest.newBuilder();
    PBRequest.TargetSubscription.Builder targetSub = builder.getTargetSubscriptionBuilder();
    targetSub.setTargetTag(observedLiftUnit.getTargetTag());

    openLiftUnitSubscriptions.put(observedLiftUnit, mainClient.getProtoClientSession().openRequest(builder, new ProtoClientRequestState() {
      private boolean initialResponseReceived = false;
      @Override
      public void onResponseReady(final ProtoClientRequest clientRequest, final PBResponse responseMessage) {
        if (! responseMessage.hasTargetUpdate())
          return;

        PBResponse.TargetUpdate targetUpdate = responseMessage.getTargetUpdate();
        if (! initialResponseReceived) {
          // The first update defaults the external trigger to DISCONNECTED when the server leaves
          // it UNDEF.
          ExternalTriggerState externalTriggerState = ExternalTriggerState.DISCONNECTED;
          if (targetUpdate.getExternalTriggerState() != PBExternalTriggerState.PB_EXTERNAL_TRIGGER_STATE_UNDEF) {
            externalTriggerState = ProtoConversion.getDomainExternalTriggerState(targetUpdate.getExternalTriggerState());
          }

          observedLiftUnit.initDetail(ProtoConversion.getDomainSolenoidState(targetUpdate.getSolenoidState()),
              targetUpdate.getZone1HitData(),
              targetUpdate.getZone2HitData(),
              targetUpdate.getZone3HitData(),
              targetUpdate.getZone4HitData(),
              (targetUpdate.getZone1Shorted() == PBOptionalBool.PB_OPTIONAL_BOOL_TRUE),
              (targetUpdate.getZone2Shorted() == PBOptionalBool.PB_OPTIONAL_BOOL_TRUE),
              (targetUpdate.getZone3Shorted() == PBOptionalBool.PB_OPTIONAL_BOOL_TRUE),
              (targetUpdate.getZone4Shorted() == PBOptionalBool.PB_OPTIONAL_BOOL_TRUE),
              externalTriggerState);


          initialResponseReceived = true;
        } else {
          if (targetUpdate.getSolenoidState() != PBSolenoidState.PB_SOLENOID_STATE_UNDEF) {
            observedLiftUnit.setSolenoidState(
              ProtoConversion.getDomainSolenoidState(targetUpdate.getSolenoidState()));
          }

          if (targetUpdate.getZone1Shorted() != PBOptionalBool.PB_OPTIONAL_BOOL_UNDEF) {
            observedLiftUnit.setZoneShorted(TargetZone.ZONE_1, (targetUpdate.getZone1Shorted() == PBOptionalBool.PB_OPTIONAL_BOOL_TRUE));
          }
          if (targetUpdate.getZone2Shorted() != PBOptionalBool.PB_OPTIONAL_BOOL_UNDEF) {
            observedLiftUnit.setZoneShorted(TargetZone.ZONE_2, (targetUpdate.getZone2Shorted() == PBOptionalBool.PB_OPTIONAL_BOOL_TRUE));
          }
          if (targetUpdate.getZone3Shorted() != PBOptionalBool.PB_OPTIONAL_BOOL_UNDEF) {
            observedLiftUnit.setZoneShorted(TargetZone.ZONE_3, (targetUpdate.getZone3Shorted() == PBOptionalBool.PB_OPTIONAL_BOOL_TRUE));
          }
          if (targetUpdate.getZone4Shorted() != PBOptionalBool.PB_OPTIONAL_BOOL_UNDEF) {
            observedLiftUnit.setZoneShorted(TargetZone.ZONE_4, (targetUpdate.getZone4Shorted() == PBOptionalBool.PB_OPTIONAL_BOOL_TRUE));
          }

          if (targetUpdate.getZone1HitData() > 0) {
            observedLiftUnit.handleZoneHit(TargetZone.ZONE_1, targetUpdate.getZone1HitData());
          }
          if (targetUpdate.getZone2HitData() > 0) {
            observedLiftUnit.handleZoneHit(TargetZone.ZONE_2, targetUpdate.getZone2HitData());
          }
          if (targetUpdate.getZone3HitData() > 0) {
            observedLiftUnit.handleZoneHit(TargetZone.ZONE_3, targetUpdate.getZone3HitData());
          }
          if (targetUpdate.getZone4HitData() > 0) {
            observedLiftUnit.handleZoneHit(TargetZone.ZONE_4, targetUpdate.getZone4HitData());
          }

          // Cleared zones are gathered first, so several clears in one update reach the unit as a
          // single call.
          EnumSet<TargetZone> zonesCleared = EnumSet.noneOf(TargetZone.class);
          if (targetUpdate.getZone1HitDataCleared()) {
            zonesCleared.add(TargetZone.ZONE_1);
          }
          if (targetUpdate.getZone2HitDataCleared()) {
            zonesCleared.add(TargetZone.ZONE_2);
          }
          if (targetUpdate.getZone3HitDataCleared()) {
            zonesCleared.add(TargetZone.ZONE_3);
          }
          if (targetUpdate.getZone4HitDataCleared()) {
            zonesCleared.add(TargetZone.ZONE_4);
          }
          if (! zonesCleared.isEmpty()) {
            observedLiftUnit.clearHitCounts(zonesCleared);
          }

          if (targetUpdate.getExternalTriggerState() != PBExternalTriggerState.PB_EXTERNAL_TRIGGER_STATE_UNDEF) {
            observedLiftUnit.setExternalTriggerState(ProtoConversion.getDomainExternalTriggerState(targetUpdate.getExternalTriggerState()));
          }
        }
      }

      @Override
      public void onRequestFinished(final ProtoClientRequest clientRequest) {
        // Clear internal map
        if (openLiftUnitSubscriptions.get(observedLiftUnit) == clientRequest) {
          openLiftUnitSubscriptions.remove(observedLiftUnit);
        }
        // Detail is cleared whenever the subscription ends, even if it will be reopened.
        observedLiftUnit.clearDetail();

        // Resubscribe if model binding is still active
        // NOTE: must wait for pending callbacks, as we might not know yet whether the lift unit is still in use
        mainDispatcher.post(new Runnable() {
          @Override
          public void run() {
            // Reopens only if the connection is still up, the unit is connected with at least one
            // model bound, and no newer subscription was opened in the meantime, which prevents
            // duplicates.
            if (connectionState == ConnectionState.CONNECTED_TO_SERVER &&
                observedLiftUnit.getState() == ObservedLiftUnit.State.CONNECTED &&
                observedLiftUnit.getModelBindingCount() > 0 &&
                openLiftUnitSubscriptions.get(observedLiftUnit) == null) {
              logger.verbose().mesg("Lift Unit subscription closed while in use: re-opening").tag("Tag", observedLiftUnit.getTargetTag()).end();
              openLiftUnitSubscription(observedLiftUnit);
            }
          }
        });
      }
    }));
  }

  /**
   * Same close mechanics as closeSimulationSubscription. The map entry stays until the request's
   * onRequestFinished removes it.
   */
  private void closeLiftUnitSubscription(final ObservedLiftUnit observedLiftUnit) {
    ProtoClientRequest subReq = openLiftUnitSubscriptions.get(observedLiftUnit);
    if (subReq != null && connectionState == ConnectionState.CONNECTED_TO_SERVER) {
      PBRequest.Builder builder = PBRequest.newBuilder();
      PBRequest.CloseRequest.Builder closeRequest = builder.getCloseRequestBuilder();
      closeRequest.setOriginalRequestId(subReq.getRequestMessage().getRequestId());
      mainClient.getProtoClientSession().openRequest(builder, null);
    }
  }

  /**
   * Feeds lift-unit heartbeats. A removed node keeps its unit when the target list still reports a
   * summary for it, and disconnects the unit otherwise; openTargetListSubscription mirrors this,
   * so a unit disconnects only when both sources have dropped it.
   */
  private void openMeshNodeSubscription() {
    PBRequest.Builder builder = PBRequest.newBuilder();
    builder.getMeshNodeSubscriptionBuilder();

    mainClient.getProtoClientSession().openRequest(builder, new ProtoClientRequestState() {
      @Override
      public void onResponseReady(final ProtoClientRequest clientRequest, final PBResponse responseMessage) {
        if (! responseMessage.hasMeshNodeSubscriptionUpdate())
          return;
        for (PBResponse.MeshNodeSubscriptionUpdate.NodeInfo nodeInfo : responseMessage.getMeshNodeSubscriptionUpdate().getNodesList()) {
          if (nodeInfo.getNodeRemoved()) {
            ObservedLiftUnit observedLiftUnit = workspace.getLiftUnitByTag(nodeInfo.getNodeSerial());
            if (observedLiftUnit != null) {
              if (! observedLiftUnit.hasSummary())
                observedLiftUnit.disconnect();
              else
                observedLiftUnit.clearHeartbeat();
            }
          } else {
            ObservedLiftUnit observedLiftUnit = getOrCreateObservedLiftUnit(nodeInfo.getNodeSerial());
            // Power status is NOT_PROVIDED when the node leaves it UNDEF.
            PowerStatus powerStatus = PowerStatus.NOT_PROVIDED;
            if (nodeInfo.getPowerStatus() != PBPowerStatus.PB_POWER_STATUS_UNDEF) {
              powerStatus = ProtoConversion.getDomainPowerStatus(nodeInfo.getPowerStatus());
            }

            observedLiftUnit.setHeartbeat(nodeInfo.getNodeAlias(), new AtsVersion(nodeInfo.getSwVersion(), nodeInfo.getSwVersionIsSnapshot(), nodeInfo.getSwBuildtime()), (nodeInfo.getRelayType() == PBRelayType.PB_RELAY_TYPE_ACTIVE_SERVER), powerStatus,
                nodeInfo.getBatteryImbalance(),
                ProtoConversion.getDomainVoltageStatus(nodeInfo.getVoltageStatus()), nodeInfo.getHasAdminPin(),
                (nodeInfo.getSwVersion() < 18) ? TargetTechnologyType.HIT_SYNC_LEGACY : ProtoConversion.getDomainTargetTechnologyType(nodeInfo.getTargetTechnologyType()),
                (nodeInfo.getSwVersion() < 18) ? TechnologyIdentity.ATS_LEGACY : ProtoConversion.getDomainTechnologyIdentity(nodeInfo.getTechnologyIdentity()),
                (nodeInfo.getSwVersion() < 18) ? TargetTechnologyCompliance.COMPATIBLE : ProtoConversion.getDomainTargetTechnologyCompliance(nodeInfo.getTargetTechnologyCompliance()));

            // Peripheral devices are read only from nodes at version 18 or later.
            if (nodeInfo.getSwVersion() >= 18) {
              for (PBNodePeripheralDevice device : nodeInfo.getPeripheralDeviceList()) {
                observedLiftUnit.setPeripheralDevice(device.getId(), ProtoConversion.getDomainPeripheralType(device.getType()), ProtoConversion.getDomainPeripheralStatus(device.getStatus()), ProtoConversion.getDomainPeripheralErrorCode(device.getErrorCode()), device.getUpdateCompletionPercent());
              }
            }
          }
        }
      }

      // Losing this subscription drops the whole connection, and the cooldown then decides on
      // reconnecting.
      @Override
      public void onRequestFinished(final ProtoClientRequest clientRequest) {
        logger.debug().mesg("Lost mesh node subscription; disconnecting").end();
        disconnect();
      }
    });
  }

  /**
   * Feeds lift-unit summaries (running flag and latency). A removed target keeps its unit while
   * heartbeats continue, and disconnects it otherwise.
   */
  private void openTargetListSubscription() {
    PBRequest.Builder builder = PBRequest.newBuilder();
    builder.getTargetListSubscriptionBuilder();

    mainClient.getProtoClientSession().openRequest(builder, new ProtoClientRequestState() {
      @Override
      public void onResponseReady(final ProtoClientRequest clientRequest, final PBResponse responseMessage) {
        if (! responseMessage.hasTargetListUpdate())
          return;
        for (PBResponse.TargetListUpdate.TargetInfo targetInfo : responseMessage.getTargetListUpdate().getTargetsList()) {
          if (targetInfo.getTargetRemoved()) {
            ObservedLiftUnit observedLiftUnit = workspace.getLiftUnitByTag(targetInfo.getTargetTag());
            if (observedLiftUnit != null) {
              if (! observedLiftUnit.hasHeartbeat())
                observedLiftUnit.disconnect();
              else
                observedLiftUnit.clearSummary();
            }
          } else {
            ObservedLiftUnit observedLiftUnit = getOrCreateObservedLiftUnit(targetInfo.getTargetTag());
            final LatencyMeasurement latencyMeasurement;
            // Unset or unrecognised latency values are shown as ZERO_BARS.
            if (targetInfo.getLatencyMeasurement() == PBLatencyMeasurement.PB_LATENCY_MEASUREMENT_UNDEF || targetInfo.getLatencyMeasurement() == PBLatencyMeasurement.UNRECOGNIZED) {
              latencyMeasurement = LatencyMeasurement.ZERO_BARS;
            } else {
              latencyMeasurement = ProtoConversion.getDomainLatencyMeasurement(targetInfo.getLatencyMeasurement());
            }

            observedLiftUnit.setSummary(targetInfo.getTargetRunning(), latencyMeasurement);
          }
        }
      }

      @Override
      public void onRequestFinished(final ProtoClientRequest clientRequest) {
        logger.debug().mesg("Lost target list subscription; disconnecting").end();
        disconnect();
      }
    });
  }

  /**
   * Tracks which simulations exist and restricts the list to the configured serial when local
   * control is on. Removal disconnects the ObservedSimulation; other entries go through
   * updateObservedSimulation.
   */
  private void openSimulationListSubscription() {
    PBRequest.Builder builder = PBRequest.newBuilder();
    PBRequest.SimulationListSubscription.Builder simListSub = builder.getSimulationListSubscriptionBuilder();
    if (appProperties.getLocalControl()) {
      simListSub.setTargetTag(appProperties.getLocalControlSerial());
    }

    mainClient.getProtoClientSession().openRequest(builder, new ProtoClientRequestState() {
      @Override
      public void onResponseReady(final ProtoClientRequest clientRequest, final PBResponse responseMessage) {
        if (! responseMessage.hasSimulationListUpdate())
          return;

        for (PBResponse.SimulationListUpdate.SimulationInfo simInfo : responseMessage.getSimulationListUpdate().getSimulationsList()) {
          if (simInfo.getSimulationRemoved()) {
            ObservedSimulation observedSimulation = workspace.getSimulationByTag(simInfo.getSimulationTag());
            if (observedSimulation != null) {
              observedSimulation.disconnect();
            }
          } else {
            // Skip range control simulations unless they are to be shown
            if (!appProperties.getShowRangeControlSimulations() && simInfo.getOwnerControllerTag().contains("|"))
              continue;

            updateObservedSimulation(simInfo);
          }
        }

      }
      // As with the other list subscriptions, losing it drops the whole connection.
      @Override
      public void onRequestFinished(final ProtoClientRequest clientRequest) {
        logger.debug().mesg("Lost mesh node subscription; disconnecting").end();
        disconnect();
      }
    });
  }

  /**
   * Returns early in DISCONNECTED or COOLDOWN, so several subscriptions ending together cause one
   * teardown. Entering COOLDOWN first also makes any disconnect call triggered while mainClient
   * shuts down return at once.
   */
  public void disconnect() {
    if (connectionState == ConnectionState.DISCONNECTED || connectionState == ConnectionState.COOLDOWN)
      return;
    setConnectionState(ConnectionState.COOLDOWN);
    relayInfo = null;

    if (mainClient != null) {
      // mainClient is cleared after disconnecting, so later events from the old client are treated
      // as coming from a discarded client.
      mainClient.disconnect();
      mainClient = null;
    }

    if (activeLiftUnitAdminSession != null) {
      activeLiftUnitAdminSession.disconnect();
    }

    for (LiftUnitPingDiagnosticSession session : getPingDiagnosticSessions()) {
      if (session != null) {
        session.disconnect();
      }
    }

    setLatencyMeasurement(null);
    relayTag = null;
    serverTag = null;
    // Loops over copies, so the iteration is unaffected if disconnecting changes the workspace
    // collections.
    for (ObservedLiftUnit unit : new ArrayList<ObservedLiftUnit>(workspace.getLiftUnits())) {
      unit.disconnect();
    }
    for (ObservedSimulation simulation : new ArrayList<ObservedSimulation>(workspace.getSimulations())) {
      simulation.disconnect();
    }

    // Wait about a quarter-second before reconnecting
    timer.submit(COOLDOWN_DELAY_MS, TimeUnit.MILLISECONDS).thenOnDispatcher(mainDispatcher).then(new Action1<AsyncResult<None>>() {
      @Override
      public void call(AsyncResult<None> arg) {
        if (online) {
          locateRelay();
        } else {
          setConnectionState(ConnectionState.DISCONNECTED);
          setRangeControlMenuItemVisible(false);
        }
      }
    });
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
   * Allows at most one admin session. A request is ignored while one exists, or when the unit is
   * disconnected or has no heartbeat. Observers are notified when a session opens and again when
   * it reports DISCONNECTED while still active.
   */
  public void requestOpenLiftUnitAdminSession(ObservedLiftUnit observedLiftUnit) {
    if (activeLiftUnitAdminSession == null) {
      if (!observedLiftUnit.isDisconnected() && observedLiftUnit.hasHeartbeat()) {
        activeLiftUnitAdminSession = liftUnitAdminSessionFactory.create(observedLiftUnit, relayInfo);
        activeLiftUnitAdminSession.addObserver(new LiftUnitAdminSession.BaseObserver() {
          @Override
          public void onStateChanged(final LiftUnitAdminSession session) {
            if (session.getState() == LiftUnitAdminSession.State.DISCONNECTED &&
                session == activeLiftUnitAdminSession) {
              activeLiftUnitAdminSession = null;

              observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(final Observer arg) {
                  arg.onActiveLiftUnitAdminSessionChanged(ControllerManager.this);
                }
              });
            }
          }
        });
        observerChannel.publish(new Action1<Observer>() {
          @Override
          public void call(final Observer arg) {
            arg.onActiveLiftUnitAdminSessionChanged(ControllerManager.this);
          }
        });
      }
    }
  }

  /**
   * Only asks the session to disconnect; the observer registered on open clears the field and
   * notifies observers.
   */
  public void requestCloseLiftUnitAdminSession() {
    if (activeLiftUnitAdminSession != null) {
      activeLiftUnitAdminSession.disconnect();
    }
  }

  /**
   * Returns the map's values view, so it reflects later additions and removals.
   */
  public Collection<LiftUnitPingDiagnosticSession> getPingDiagnosticSessions() {
    return openLiftUnitPingDiagnosticSessions.values();
  }

  public boolean pingUtilityAvailable() {
    return connectionState == ConnectionState.CONNECTED_TO_SERVER;
  }

  /**
   * Each call restarts diagnostics. It disconnects every existing session, then opens new ones for
   * connected units that have a heartbeat and software version 17 or later. Returns true when the
   * map holds at least one session afterwards, and false when the server connection is down.
   */
  public boolean requestOpenLiftUnitPingDiagnosticSession() {
    logger.debug().mesg("requestOpenLiftUnitPingDiagnosticSession").end();

    boolean result = false;
    if (pingUtilityAvailable()) {

      // Open ping diagnostic sessions for lift units that support it
      for (ObservedLiftUnit observedLiftUnit : workspace.getLiftUnits()) {
        // Close any existing Ping Diagnostic Sessions connected to this lift unit
        LiftUnitPingDiagnosticSession session = openLiftUnitPingDiagnosticSessions.get(observedLiftUnit);
        if (session != null) {
          session.disconnect();
          logger.debug().mesg("ping diagnostic session already exists...").tag("serial",observedLiftUnit.getTargetTag()).end();
        }

        if (!observedLiftUnit.isDisconnected() && observedLiftUnit.hasHeartbeat()) {
          // Create a new diagnostic session for lift units with software version 17 and above
          if (observedLiftUnit.getSwVersionInfo().version >= 17) {
            logger.debug().mesg("creating ping diagnostic session").tag("serial",observedLiftUnit.getTargetTag()).end();
            session = liftUnitPingDiagnosticSessionFactory.create(observedLiftUnit, relayInfo);
            openLiftUnitPingDiagnosticSessions.put(observedLiftUnit, session);
            session.addObserver(new LiftUnitPingDiagnosticSession.BaseObserver() {
              @Override
              public void onStateChanged(final LiftUnitPingDiagnosticSession session) {
                // Removes the session from the map once it reports DISCONNECTED, unless a newer
                // session for the unit has replaced it there.
                if (session.getState() == LiftUnitPingDiagnosticSession.State.DISCONNECTED &&
                    openLiftUnitPingDiagnosticSessions.get(session.getLiftUnit()) == session) {

                  logger.debug().mesg("ping diagnostic session closed, removing from collection").tag("serial", session.getLiftUnit().getTargetTag()).end();
                  openLiftUnitPingDiagnosticSessions.remove(session.getLiftUnit());
                }
              }
            });
          }
        }
      }
      result = openLiftUnitPingDiagnosticSessions.size() > 0 ? true : false;
    }
    return result;
  }

  /**
   * Only asks each session to disconnect; entries leave the map through the observer added when
   * the session was created.
   */
  public void requestClosePingDiagnosticSessions() {
    for (LiftUnitPingDiagnosticSession session : openLiftUnitPingDiagnosticSessions.values()) {
      if (session != null) {
        session.disconnect();
      }
    }
  }

  public LiftUnitAdminSession getActiveLiftUnitAdminSession() {
    return activeLiftUnitAdminSession;
  }

  public AppProperties getAppProperties() {
    return appProperties;
  }

  public ConnectionState getConnectionState() {
    return connectionState;
  }

  public InitState getInitState() {
    return initState;
  }

  public LatencyMeasurement getLatencyMeasurement() {
    return latencyMeasurement;
  }

  public ControllerRepository getRepository() {
    return repository;
  }

  public Workspace getWorkspace() {
    return workspace;
  }

  public boolean isOnline() {
    return online;
  }

  public boolean isRangeControlMenuItemVisible() {
    return isRangeControlMenuItemVisible;
  }

  /**
   * Each callback receives the manager itself, and listeners read the new values through its
   * getters.
   */
  public static interface Observer {
    public void onConnectionStateChanged(final ControllerManager eventManager);
    public void onActiveLiftUnitAdminSessionChanged(final ControllerManager eventManager);
    public void onOnlineChanged(final ControllerManager eventManager);
    public void onInitStateChanged(final ControllerManager eventManager);
    public void onLatencyMeasurementChanged(final ControllerManager eventManager);
    public void onRangeServerReachable(final ControllerManager eventManager);
    public void onRangeServerUnreachable(final ControllerManager eventManager);
  }

  /**
   * No-op defaults, so listeners override only the events they need.
   */
  public static abstract class BaseObserver implements Observer {
    @Override
    public void onConnectionStateChanged(final ControllerManager eventManager) {}
    @Override
    public void onActiveLiftUnitAdminSessionChanged(final ControllerManager eventManager) {}
    @Override
    public void onOnlineChanged(final ControllerManager eventManager) {};
    @Override
    public void onInitStateChanged(final ControllerManager eventManager) {}
    @Override
    public void onLatencyMeasurementChanged(final ControllerManager eventManager) {}
    @Override
    public void onRangeServerReachable(final ControllerManager eventManager) {}
    @Override
    public void onRangeServerUnreachable(final ControllerManager eventManager) {}
  }

  /**
   * Each constant carries a fixed number that getDescription returns unchanged.
   */
  public static enum ConnectionState {
    DISCONNECTED(1),
    LOCATING_RELAY(2),
    CONNECTING_TO_RELAY(3),
    CONNECTING_TO_SERVER(4),
    CONNECTED_TO_SERVER(5),
    COOLDOWN(6),
    ;

    private final int descriptionKey;

    private ConnectionState(final int descriptionKey) {
      this.descriptionKey = descriptionKey;
    }

    public int getDescription() {
      return descriptionKey;
    }
  }
}
