/*
 * Drives a controller's connection to a relay server over TCP. It opens the socket, exchanges a
 * protobuf handshake, may synchronize its clock offset with the server, and then moves request and
 * response bytes between ProtoClientSession and the TcpClient. Every TcpClient callback is
 * re-posted to the main dispatcher and dropped if it comes from a TcpClient that is no longer
 * current. Callers run init, then connectToRelay, and issue requests such as tunnelToMeshNode only
 * in CONNECTED. Observers learn of state and latency changes through the observer channel.
 */
package com.melvarix.controller.net;

import com.melvarix.common.LocalChrono;
import com.melvarix.common.concurrent.Timer;
import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.domain.LatencyMeasurement;
import com.melvarix.common.logging.Logger;
import com.melvarix.common.logging.NullLogger;
import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.SettablePromise;
import com.melvarix.common.session.ProtoClientRequest;
import com.melvarix.common.session.ProtoClientRequestState;
import com.melvarix.common.session.ProtoClientSession;
import com.melvarix.common.tcp.BaseTcpSessionObserver;
import com.melvarix.common.tcp.TcpClient;
import com.melvarix.common.tcp.TcpMessageClass;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.Func0;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.common.util.PublishableObserverChannelFactory;
import com.melvarix.common.util.StringUtils;
import com.melvarix.controller.client.RemoteChrono;
import com.melvarix.protobuf.AtsProtos.PBHandshakeRequest;
import com.melvarix.protobuf.AtsProtos.PBHandshakeResponse;
import com.melvarix.protobuf.AtsProtos.PBRequest;
import com.melvarix.protobuf.AtsProtos.PBResponse;
import com.melvarix.protobuf.AtsProtos.PBResponseCode;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Provider;

public class ControllerClient implements ObserverChannel<ControllerClient.Observer> {
  /**
   * INIT lasts until init and DISCONNECTED holds between sessions. CONNECTING waits for a
   * handshake response, SYNCHRONIZING covers a root session's initial clock sync, and CONNECTED is
   * the only state in which proto requests flow.
   */
  public enum State {
    INIT,
    DISCONNECTED,
    CONNECTING,
    SYNCHRONIZING,
    CONNECTED
  }

  public interface Observer {
    void onStateChanged(ControllerClient client);
    void onLatencyMeasurementChanged(ControllerClient client);
  }

  /**
   * Empty defaults let a listener override just one of the two callbacks.
   */
  public static abstract class BaseObserver implements Observer {
    @Override
    public void onStateChanged(ControllerClient client) {}
    @Override
    public void onLatencyMeasurementChanged(ControllerClient client) {}
  }

  private final Dispatcher mainDispatcher;
  private final Provider<TcpClient> tcpClientProvider;
  private final ProtoClientSession protoClientSession;
  private final Timer timer;
  private final LocalChrono localChrono;
  private final PublishableObserverChannel<Observer> observerChannel;

  private String clientTag;
  /**
   * null while no ping sample exists or after the session closes.
   */
  private LatencyMeasurement latencyMeasurement;
  private InetAddress relayAddress;
  private boolean relayIsLegacyServer;
  private int relayPort;
  private TcpClient tcpClient;
  /**
   * Non-null only from a qualifying first handshake until the TCP session closes.
   */
  private TimeSynchronizer timeSynchronizer;

  /**
   * ProtoClientSession hands back serialized requests and deserialization errors here. Both are
   * ignored outside CONNECTED, so nothing is written during the handshake or the clock sync.
   */
  private final ProtoClientSession.Callback protoSessionCallback = new ProtoClientSession.Callback() {
    @Override public void onRequestReady(byte[] requestBytes) {
      if (state == State.CONNECTED) {
        tcpClient.sendMessage(TcpMessageClass.PB_COMM_REQUEST, requestBytes);
      }
    }

    @Override public void onDeserializationFailure() {
      if (state == State.CONNECTED) {
        tcpClient.closeSessionNow();
      }
    }
  };

  private Logger logger = NullLogger.INSTANCE;
  private State state = State.INIT;
  /**
   * One entry per completed handshake in the current TCP session: the first server at the bottom,
   * then one per mesh hop. It is emptied when the session closes.
   */
  private Stack<SessionInfo> sessionInfoStack = new Stack<SessionInfo>();

  @Inject public ControllerClient(Dispatcher mainDispatcher,
                                  Provider<TcpClient> tcpClientProvider,
                                  ProtoClientSession protoClientSession,
                                  PublishableObserverChannelFactory observerChannelFactory,
                                  Timer timer,
                                  LocalChrono localChrono) {
    this.mainDispatcher = mainDispatcher;
    this.tcpClientProvider = tcpClientProvider;
    this.protoClientSession = protoClientSession;
    this.timer = timer;
    this.localChrono = localChrono;
    // The callback is registered before any request can be opened. The session logs to NullLogger
    // because the real logger only arrives in init.
    protoClientSession.init(NullLogger.INSTANCE, protoSessionCallback);

    this.observerChannel = observerChannelFactory.create();
  }

  /**
   * Publishes on every call, even when the state is unchanged, for example when tunnelling sets
   * CONNECTING again.
   */
  private void setState(final State state) {
    this.state = state;
    observerChannel.publish(new Action1<Observer>() {
      @Override public void call(Observer observer) { observer.onStateChanged(ControllerClient.this); }
    });
  }

  /**
   * Must run on the running main dispatcher. It leaves INIT, and connectToRelay accepts only the
   * resulting DISCONNECTED state.
   */
  public void init(Logger logger, String clientTag) {
    checkDispatcher();
    this.logger = logger.createChildLogger("ControllerClient");
    this.clientTag = clientTag;
    setState(State.DISCONNECTED);
  }

  /**
   * Allowed only from DISCONNECTED, so a second call while a session exists throws. Each
   * connection takes a new TcpClient, which the observer captures as localTcpClient. Every
   * callback compares it with the current tcpClient, so events from a closed or replaced client
   * are ignored.
   */
  public void connectToRelay(InetAddress address, int port, boolean relayIsLegacyServer) {
    checkDispatcher();
    if (state != State.DISCONNECTED) {
      throw new IllegalStateException("Not in a disconnected state");
    }

    relayAddress = address;
    relayPort = port;
    this.relayIsLegacyServer = relayIsLegacyServer;
    setState(State.CONNECTING);

    final TcpClient localTcpClient = tcpClientProvider.get();
    this.tcpClient = localTcpClient;
    tcpClient.addObserver(new BaseTcpSessionObserver() {
      @Override public void onSessionStarted() {
        // Re-posting to the main dispatcher keeps every state change and field access from socket
        // events in that one context.
        mainDispatcher.dispatch(new Runnable() {
          @Override public void run() {
            if (localTcpClient == tcpClient) {
              onTcpSessionStarted();
            }
          }
        });
      }

      @Override public void onMessageReceived(final TcpMessageClass messageClass, final byte[] message) {
        // Only the three protobuf message classes reach the client; every other class the
        // TcpClient reports is discarded here.
        switch (messageClass) {
          case PB_HANDSHAKE_RESPONSE:
          case PB_COMM_RESPONSE:
          case LEGACY_PROTOBUF:
            mainDispatcher.dispatch(new Runnable() {
              @Override public void run() {
                if (localTcpClient == tcpClient) {
                  onTcpMessageReceived(messageClass, message);
                }
              }
            });
            break;
          default:
            break;
        }
      }

      @Override public void onTimeOffsetReceived(final boolean hasServerTime,
                                                 final long minOffsetMs,
                                                 final long maxOffsetMs) {
        mainDispatcher.dispatch(new Runnable() {
          @Override public void run() {
            // timeSynchronizer stays null until a first handshake with protocol version 9 or
            // higher, so earlier offsets are dropped.
            if (localTcpClient == tcpClient && timeSynchronizer != null) {
              timeSynchronizer.processTimeOffset(hasServerTime, minOffsetMs, maxOffsetMs);
            }
          }
        });
      }

      @Override public void onLatencyUpdate() {
        mainDispatcher.dispatch(new Runnable() {
          @Override public void run() {
            if (localTcpClient == tcpClient) {
              onTcpLatencyUpdate();
            }
          }
        });
      }

      @Override public void onSessionClosed() {
        mainDispatcher.dispatch(new Runnable() {
          @Override public void run() {
            if (localTcpClient == tcpClient) {
              onTcpSessionClosed();
            }
          }
        });
      }
    });
    // The handshake follows in onTcpSessionStarted once the socket reports the session started.
    tcpClient.startClient(address, port, this.relayIsLegacyServer);
  }

  public void tunnelToActiveServer() {
    // Sends MeshNodeConnect without a server tag.
    tunnelToMeshNode(null);
  }

  /**
   * Asks the current server to carry this TCP session on to another mesh node. On an OK response
   * that finishes the request, ProtoClientSession is reset, the state returns to CONNECTING, and a
   * fresh handshake goes down the same socket. Its response reaches handleHandshakeResponse and
   * pushes a second SessionInfo. A non-OK code closes the whole session.
   */
  public void tunnelToMeshNode(final String serverTag) {
    checkDispatcher();
    if (state != State.CONNECTED) {
      throw new IllegalStateException("Not in a connected state");
    }

    PBRequest.Builder meshNodeConnectRequest = PBRequest.newBuilder();
    PBRequest.MeshNodeConnect.Builder meshNodeConnectBuilder = meshNodeConnectRequest.getMeshNodeConnectBuilder();
    if (serverTag != null) {
      meshNodeConnectBuilder.setServerTag(serverTag);
    }
    protoClientSession.openRequest(meshNodeConnectRequest, new ProtoClientRequestState() {
      @Override
      public void onResponseReady(ProtoClientRequest request, PBResponse response) {
        if (response.getResponseCode() == PBResponseCode.PB_RESPONSE_OK) {
          // An OK response without requestFinished does nothing; the handshake waits for the final
          // response.
          if (response.getRequestFinished()) {
            protoClientSession.processConnectionReset();
            setState(State.CONNECTING);

            PBHandshakeRequest.Builder handshakeRequestBuilder = PBHandshakeRequest.newBuilder();
            // These fields mirror onTcpSessionStarted, so a change to the handshake contents needs
            // both places.
            handshakeRequestBuilder.setProtocolVersion(34);
            handshakeRequestBuilder.setProtocolVersionIsSnapshot(false);
            handshakeRequestBuilder.setProtocolBuildtime(1708490210690L);
            handshakeRequestBuilder.setClientTag(clientTag);
            logger.debug().mesg("Sending handshake message to server").tag("msg", handshakeRequestBuilder).end();
            tcpClient.sendMessage(TcpMessageClass.PB_HANDSHAKE_REQUEST, handshakeRequestBuilder.build().toByteArray());
          }
        } else {
          logger.error().mesg("Unable to connect to server").tag("ErrCode", response.getResponseCode()).end();
          tcpClient.closeSessionNow();
        }
      }

      @Override
      public void onRequestFinished(ProtoClientRequest request) {}
    });
  }

  /**
   * Runs in CONNECTING once the socket is up, and the handshake is the first message sent on it.
   */
  private void onTcpSessionStarted() {
    PBHandshakeRequest.Builder handshakeRequestBuilder = PBHandshakeRequest.newBuilder();
    handshakeRequestBuilder.setProtocolVersion(34);
    handshakeRequestBuilder.setProtocolVersionIsSnapshot(false);
    handshakeRequestBuilder.setProtocolBuildtime(1708490210690L);
    handshakeRequestBuilder.setClientTag(clientTag);
    tcpClient.sendMessage(TcpMessageClass.PB_HANDSHAKE_REQUEST, handshakeRequestBuilder.build().toByteArray());
  }

  private void onTcpMessageReceived(TcpMessageClass messageClass, byte[] message) {
    // In CONNECTING every forwarded message is parsed as a handshake response, whatever its class.
    // In CONNECTED it goes to ProtoClientSession. In SYNCHRONIZING, DISCONNECTED or INIT it is
    // dropped.
    switch (state) {
      case CONNECTING:
        handleHandshakeResponse(message);
        break;
      case CONNECTED:
        protoClientSession.processResponseBytes(message);
        break;
      default:
        break;
    }
  }

  private void onTcpLatencyUpdate() {
    // Uses the largest ping in the TcpClient's statistics, and only once at least one sample
    // exists, so an empty sample set keeps the previous measurement.
    if (tcpClient.getPingStatistics().getSampleSize() > 0) {
      setLatencyMeasurement(LatencyMeasurement.fromLatency(tcpClient.getPingStatistics().getMaxMilliseconds()));
    }
  }

  /**
   * A parse failure or a non-empty reject reason closes the session. DISCONNECTED then arrives
   * later through onTcpSessionClosed.
   */
  private void handleHandshakeResponse(byte[] message) {
    PBHandshakeResponse response;
    try {
      response = PBHandshakeResponse.parseFrom(message);
    } catch (InvalidProtocolBufferException err) {
      logger.error().mesg("Unable to deserialize handshake response").err(err).end();
      tcpClient.closeSessionNow();
      return;
    }

    if (!StringUtils.isNullOrEmpty(response.getRejectReason())) {
      logger.error().mesg("Connection was rejected by server").tag("reason", response.getRejectReason()).end();
      tcpClient.closeSessionNow();
      return;
    }

    logger.info()
        .mesg("Handshake completed")
        .tag("ServerTag", response.getServerTag())
        .tag("Session UUID", response.getSessionUuid())
        .tag("Server Protocol Version", response.getProtocolVersion())
        .end();
    this.sessionInfoStack.add(new SessionInfo(response.getServerTag(), response.getProtocolVersion(),
        response.getSessionUuid()));
    // Size 1 means this is the first handshake on the socket. For example, a root reporting
    // version 8, or any tunnelled node (size 2), goes straight to CONNECTED without a clock sync.
    if (sessionInfoStack.size() == 1 && response.getProtocolVersion() >= 9) {
      // Only synchronize when the mesh root node was connected to.
      setState(State.SYNCHRONIZING);
      this.timeSynchronizer = new TimeSynchronizer();
    } else {
      setState(State.CONNECTED);
    }
  }

  /**
   * Reached only through the current TcpClient's onSessionClosed. Nulling timeSynchronizer ends
   * its timer loop, and the relay and session fields return to their defaults. Observers see
   * latency cleared before DISCONNECTED.
   */
  private void onTcpSessionClosed() {
    timeSynchronizer = null;
    tcpClient = null;
    protoClientSession.processConnectionReset();
    sessionInfoStack.clear();

    relayAddress = null;
    relayPort = 0;
    relayIsLegacyServer = false;
    setLatencyMeasurement(null);
    setState(State.DISCONNECTED);
  }

  /**
   * Opens the file at once, then sends StartUpdate. When its response arrives, chunks go out as
   * one WriteUpdate request at a time, each started only after the previous request finishes. For
   * example, reads returning 16384, 16384, 7232 and then -1 bytes produce four WriteUpdate
   * requests, and the last carries writeFinished with no bytes.
   */
  public Promise<None> uploadUpdateBinary(String filename, Func0<InputStream> fileOpener) {
    final SettablePromise<None> promise = SettablePromise.create();
    final InputStream fileStream = fileOpener.call();

    PBRequest.Builder request = PBRequest.newBuilder();
    request.getStartUpdateBuilder().setFilename(filename);
    protoClientSession.openRequest(request, new ProtoClientRequestState() {
      @Override
      public void onResponseReady(ProtoClientRequest clientRequest, PBResponse response) {
        final ProtoClientRequest request = clientRequest;

        Runnable runnable = new Runnable() {
          public void run() {
            try {
              // A fresh buffer per chunk, and a short read copies only bytesRead bytes, so a
              // partial chunk never carries leftover data.
              byte[] buffer = new byte[16384];
              PBRequest.Builder chunkRequestBuilder = PBRequest.newBuilder();
              PBRequest.WriteUpdate.Builder writeUpdateBuilder = chunkRequestBuilder.getWriteUpdateBuilder();
              // Each chunk names the StartUpdate request's id, which ties it to this upload.
              writeUpdateBuilder.setUpdateRequestId(request.getRequestMessage().getRequestId());

              Runnable runnable;
              int bytesRead = fileStream.read(buffer);
              if (bytesRead < 0) {
                writeUpdateBuilder.setWriteFinished(true);
                runnable = null;
              } else {
                if (bytesRead == buffer.length) {
                  writeUpdateBuilder.setFileBytes(ByteString.copyFrom(buffer));
                } else {
                  writeUpdateBuilder.setFileBytes(ByteString.copyFrom(buffer, 0, bytesRead));
                }
                // Passing this to the finish handler makes the runnable send the next chunk once
                // the current request finishes.
                runnable = this;
              }

              final Runnable sendNextChunk = runnable;
              protoClientSession.openRequest(chunkRequestBuilder, new ProtoClientRequestState() {
                @Override
                public void onResponseReady(ProtoClientRequest request, PBResponse response) {}

                @Override
                public void onRequestFinished(ProtoClientRequest request) {
                  if (sendNextChunk != null) {
                    sendNextChunk.run();
                  } else {
                    // The upload counts as done only after the writeFinished request has finished.
                    promise.trySet(None.INSTANCE);
                  }
                }
              });
            } catch (IOException e) {
              logger.error().mesg("Unable to read update file").err(e).end();
              // A read error fails the promise, and no further chunk is sent.
              promise.trySetException(e);
            }
          }
        };

        runnable.run();
      }

      @Override
      public void onRequestFinished(ProtoClientRequest request) {
        // Runs when the StartUpdate request ends and closes the stream. If available() still
        // reports unread bytes the promise fails, otherwise it completes. The value -1 remains
        // when available() throws, which counts as complete. trySet lets whichever completion
        // comes first win.
        int bytesRemaining = -1;
        try {
          bytesRemaining = fileStream.available();
          fileStream.close();
        } catch (IOException e) {
          logger.error().mesg("Unable to close update file").err(e).end();
        }

        if (bytesRemaining > 0) {
          promise.trySetException(new Exception("Connection closed before upload completed"));
        } else {
          promise.trySet(None.INSTANCE);
        }
      }
    });

    return promise;
  }

  public Promise<None> reboot() {
    final SettablePromise<None> promise = SettablePromise.create();
    PBRequest.Builder request = PBRequest.newBuilder();
    request.getRebootBuilder();
    protoClientSession.openRequest(request, new ProtoClientRequestState() {
      @Override
      public void onResponseReady(ProtoClientRequest request, PBResponse response) {}

      @Override
      public void onRequestFinished(ProtoClientRequest request) {
        // Completes when the Reboot request finishes, whatever the response contained.
        promise.set(None.INSTANCE);
      }
    });
    return promise;
  }

  public Promise<None> disconnect() {
    if (tcpClient != null) {
      // The returned promise resolves on the main dispatcher, and the state change arrives
      // separately through onTcpSessionClosed.
      return tcpClient.closeSessionNow().thenOnDispatcher(mainDispatcher);
    }

    return SettablePromise.COMPLETED_NONE;
  }

  private void setLatencyMeasurement(LatencyMeasurement latencyMeas) {
    // Reference comparison: observers hear only when a different object, or null, is set.
    if (this.latencyMeasurement != latencyMeas) {
      this.latencyMeasurement = latencyMeas;
      observerChannel.publish(new Action1<Observer>() {
        public void call(Observer observer) { observer.onLatencyMeasurementChanged(ControllerClient.this); }
      });
    }
  }

  /**
   * @return the view of the remote chrono if it is available, null otherwise.
   */
  public RemoteChrono getRemoteChrono() {
    // null until the initial sync finishes, when no server time is available, and after the
    // session closes.
    return timeSynchronizer != null ? timeSynchronizer.remoteChrono : null;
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
   * init, connectToRelay and tunnelToMeshNode call this, so they throw unless invoked inside the
   * running main dispatcher.
   */
  private void checkDispatcher() {
    if (!mainDispatcher.isRunning()) {
      throw new IllegalStateException("Dispatcher not running");
    }

    if (!mainDispatcher.isInDispatcherContext()) {
      throw new IllegalStateException("Not in dispatcher context");
    }
  }

  public LatencyMeasurement getLatencyMeasurement() {
    return latencyMeasurement;
  }

  public ProtoClientSession getProtoClientSession() {
    return protoClientSession;
  }

  public InetAddress getRelayAddress() {
    return relayAddress;
  }

  public boolean getRelayIsLegacyServer() {
    return relayIsLegacyServer;
  }

  public int getRelayPort() {
    return relayPort;
  }

  /**
   * Returns the live stack itself, which onTcpSessionClosed empties.
   */
  public Stack<SessionInfo> getSessionInfoStack() {
    return sessionInfoStack;
  }

  public State getState() {
    return state;
  }

  /**
   * Created after a qualifying first handshake, and its constructor requests the first offset.
   * Each processTimeOffset schedules the next request on timer: 25 ms apart for the first eight
   * samples and 60000 ms apart afterwards. The loop stops once this object is no longer the
   * current synchronizer.
   */
  private class TimeSynchronizer {
    public RemoteChrono remoteChrono;
    private int initialSyncsRemaining = 8;
    private float offset = 0;
    /**
     * -1 until the first sample. After that it holds the width of the chosen or smoothed offset
     * window.
     */
    private float accuracy = -1;

    TimeSynchronizer() {
      tcpClient.requestServerTimeOffset();
    }

    void processTimeOffset(boolean hasServerTime, long minOffsetMs, long maxOffsetMs) {
      final int delayMs;
      if (initialSyncsRemaining > 0) {
        // Without server time the sync is abandoned. The state becomes CONNECTED with no
        // remoteChrono, and the return skips scheduling any further request.
        if (!hasServerTime) {
          logger.info().mesg("Server time synchronization is not available").end();
          initialSyncsRemaining = 0;
          setState(State.CONNECTED);
          return;
        }

        // Midpoint and width of the reported window; for example, min 10 and max 30 give offset 20
        // and accuracy 20.
        float currentOffset = (float) (minOffsetMs + maxOffsetMs) / 2;
        float currentAccuracy = maxOffsetMs - minOffsetMs;

        // The first sample is always taken, and later ones replace it only if their window is
        // narrower, so the initial pass keeps the tightest of eight.
        if (initialSyncsRemaining == 8 || accuracy > currentAccuracy) {
          this.offset = currentOffset;
          this.accuracy = currentAccuracy;
        }

        --initialSyncsRemaining;
        if (initialSyncsRemaining == 0) {
          delayMs = 60000;
          logger.info().mesg("Server time synchronization finished").tag("offset", offset).tag("accuracy", accuracy).end();
          // The offset is truncated to whole milliseconds.
          this.remoteChrono = new RemoteChrono(localChrono, (long) offset);
          setState(State.CONNECTED);
        } else {
          delayMs = 25;
        }
      } else {
        delayMs = 60000;
        if (hasServerTime) {
          float newOffset = (minOffsetMs + maxOffsetMs) / 2.0f;
          float newAccuracy = maxOffsetMs - minOffsetMs;
          // Exponential smoothing with weight 0.25 on the new sample; for example, an offset of 20
          // and a new sample of 40 give 25.
          offset = 0.75f * offset + 0.25f * newOffset;
          accuracy = 0.75f * accuracy + 0.25f * newAccuracy;
          remoteChrono.adjustOffset((long) offset, 60000);
        }
      }

      timer.submit(delayMs, TimeUnit.MILLISECONDS).thenOnDispatcher(mainDispatcher).thenOnSuccess(
          new Action1<None>() {
            @Override
            public void call(None none) {
              // Ends the loop once the session has closed or another synchronizer has replaced
              // this one.
              if (TimeSynchronizer.this == timeSynchronizer) {
                tcpClient.requestServerTimeOffset();
              }
            }
          }
      );
    }
  }

  /**
   * Immutable record of one handshake: the server's tag, its protocol version and its session
   * UUID.
   */
  public static class SessionInfo {
    private final String remoteTag;
    private final int swVersion;
    private final String sessionId;

    public SessionInfo(String remoteTag, int swVersion, String sessionId) {
      this.remoteTag = remoteTag;
      this.swVersion = swVersion;
      this.sessionId = sessionId;
    }

    public String getRemoteTag() {
      return remoteTag;
    }

    public String getSessionId() {
      return sessionId;
    }

    public int getSwVersion() {
      return swVersion;
    }
  }
}
