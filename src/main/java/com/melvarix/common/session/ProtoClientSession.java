/*
 * Turns protobuf requests into bytes and incoming bytes into responses for one client connection.
 * openRequest stamps an id, builds the message, creates a ProtoClientRequest and keeps it in
 * openRequests until it finishes, then serializes on the sequential dispatcher and hands the bytes
 * to Callback.onRequestReady on the main dispatcher. processResponseBytes parses on the same
 * sequential dispatcher and looks up the matching open request on the main dispatcher. Three
 * counters per direction check that messages leave each stage in the order they entered, logging a
 * warning otherwise.
 */
package com.melvarix.common.session;

import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.dispatcher.MainDispatcher;
import com.melvarix.common.dispatcher.SequentialThreadPoolDispatcher;
import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.logging.Logger;
import com.melvarix.common.promises.None;
import com.melvarix.common.promises.PromiseUtils;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.DebugUtils;
import com.melvarix.common.util.Func1;
import com.melvarix.protobuf.AtsProtos.PBRequest;
import com.melvarix.protobuf.AtsProtos.PBRequest.Builder;
import com.melvarix.protobuf.AtsProtos.PBResponse;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.inject.Provider;

public class ProtoClientSession {
    /**
     * Open requests keyed by request id; a response whose id is missing here is dropped.
     */
    private final Map<Integer, ProtoClientRequest> openRequests = new TreeMap<>();
    private final Provider<ProtoClientRequest> clientRequestProvider;
    private final SequentialThreadPoolDispatcher serializationDispatcher;
    private final Dispatcher mainDispatcher;
    private final ExceptionManager exceptionManager;

    private Callback callback;
    private Logger logger;
    /**
     * Next request id; processConnectionReset sets it back to 0, so ids restart at 0 on each
     * connection.
     */
    private int requestIdSeed = 0;

    /**
     * A counts messages entering the pipeline, B holds the last value seen after serialization, C
     * the last value seen on the main dispatcher; with messages numbered 1, 2, 3, if 3 is
     * serialized before 2 then B is 3 when 2 arrives, and 3 > 2 logs a warning.
     */
    private int outgoingSanityCheckpointA = 0, outgoingSanityCheckpointB = 0, outgoingSanityCheckpointC = 0;
    private int incomingSanityCheckpointA = 0, incomingSanityCheckpointB = 0, incomingSanityCheckpointC = 0;

    @Inject
    public ProtoClientSession(Provider<ProtoClientRequest> clientRequestProvider,
                              SequentialThreadPoolDispatcher serializationDispatcher,
                              @MainDispatcher Dispatcher mainDispatcher,
                              ExceptionManager exceptionManager) {
        this.clientRequestProvider = clientRequestProvider;
        this.serializationDispatcher = serializationDispatcher;
        this.mainDispatcher = mainDispatcher;
        this.exceptionManager = exceptionManager;
    }

    /**
     * Must be called before openRequest or processResponseBytes, which use logger and callback.
     */
    public void init(Logger upstream, Callback callback) {
        this.logger = upstream.createChildLogger("PB");
        this.callback = callback;
    }

    public ProtoClientRequest openRequest(final Builder requestMessageBuilder, ProtoClientRequestState requestState) {
        // Sending from another thread is allowed but logged.
        if (!mainDispatcher.isInDispatcherContext()) {
            logger.warning().mesg("Sending request message from non-main dispatcher").tag("msg", requestMessageBuilder).end();
        }

        // Post-increment: the first request gets id 0, the next 1, and so on.
        requestMessageBuilder.setRequestId(requestIdSeed++);
        final PBRequest requestMessage = requestMessageBuilder.build();

        final ProtoClientRequest request = clientRequestProvider.get();
        request.init(this, requestMessage, requestState);

        // A request that is finished at creation is never stored, so no response can reach it.
        if (!request.isRequestFinished()) {
            openRequests.put(requestMessage.getRequestId(), request);
        }

        // The number is taken before the asynchronous steps start, fixing this message's place in
        // the expected order.
        final int sanityValue = ++outgoingSanityCheckpointA;

        PromiseUtils.startOnDispatcher(serializationDispatcher)
                .thenOnSuccess(new Func1<None, byte[]>() {
                    @Override
                    public byte[] call(None none) {
                        logger.debug().mesg("Sending request").tag("msg", requestMessage).end();

                        byte[] byteArray = requestMessage.toByteArray();

                        // B advances with each serialized message, so a value above ours means a
                        // later message was serialized first.
                        if (outgoingSanityCheckpointB > sanityValue) {
                            logger.warning()
                                    .mesg("Message order not preserved on client serialization")
                                    .tag("stack", DebugUtils.getStackTraceString())
                                    .end();
                        }

                        outgoingSanityCheckpointB = sanityValue;
                        return byteArray;
                    }
                })
                .thenPostOnDispatcher(mainDispatcher)
                .thenOnSuccess(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] requestBytes) {
                        if (outgoingSanityCheckpointC > sanityValue) {
                            logger.warning()
                                    .mesg("Message order not preserved on client serialization (main dispatch)")
                                    .tag("stack", DebugUtils.getStackTraceString())
                                    .end();
                        }

                        outgoingSanityCheckpointC = sanityValue;

                        // The request was stored in openRequests before serialization began, so a
                        // reply to these bytes can already find it.
                        callback.onRequestReady(requestBytes);
                    }
                });

        // The request is returned at once; its bytes are delivered later, once both dispatcher
        // steps have run.
        return request;
    }

    public void processResponseBytes(final byte[] responseBytes) {
        // Same ordering check as in openRequest, using the incoming counters.
        final int sanityValue = ++incomingSanityCheckpointA;

        PromiseUtils.startOnDispatcher(serializationDispatcher)
                .thenOnSuccess(new Action1<None>() {
                    @Override
                    public void call(None none) {
                        PBResponse response;
                        try {
                            response = PBResponse.parseFrom(responseBytes);
                        } catch (InvalidProtocolBufferException e) {
                            logger.error().mesg("Unable to parse message").err(e).end();
                            // On a parse failure the checkpoint is not advanced and no request is
                            // notified; the callback is told on the main dispatcher instead.
                            handleDeserializationFailure();
                            return;
                        }
                        if (incomingSanityCheckpointB > sanityValue) {
                            logger.warning()
                                    .mesg("Message order not preserved on client deserialization")
                                    .tag("stack", DebugUtils.getStackTraceString())
                                    .end();
                        }

                        incomingSanityCheckpointB = sanityValue;

                        logger.debug().mesg("Response Received").tag("msg", response).end();

                        // Re-post onto main dispatcher and lookup request
                        handleReceivedResponse(response, sanityValue);
                    }
                });
    }

    /**
     * Exceptions thrown by the callback go to the ExceptionManager's unhandled action.
     */
    private void handleDeserializationFailure() {
        PromiseUtils.startOnDispatcher(mainDispatcher)
                .thenOnSuccess(new Action1<None>() {
                    @Override
                    public void call(None result) {
                        callback.onDeserializationFailure();
                    }
                })
                .finallyOnFailure(exceptionManager.getRaiseUnhandledAction());
    }

    /**
     * Runs the lookup on the main dispatcher, where processConnectionReset also changes
     * openRequests.
     */
    private void handleReceivedResponse(final PBResponse response, final int sanityValue) {
        PromiseUtils.startOnDispatcher(mainDispatcher)
                .thenOnSuccess(new Action1<None>() {
                    @Override
                    public void call(None none) {
                        if (incomingSanityCheckpointC > sanityValue) {
                            logger.warning()
                                    .mesg("Message order not preserved on client deserialization (main dispatch)")
                                    .tag("stack", DebugUtils.getStackTraceString())
                                    .end();
                        }

                        incomingSanityCheckpointC = sanityValue;

                        // A response can arrive after its request has finished and been removed,
                        // so a missing entry is ignored rather than treated as an error.
                        ProtoClientRequest request = openRequests.get(response.getRequestId());
                        if (request == null) {
                            logger.verbose().mesg("Ignoring response; request is no longer open").end();
                            return;
                        }

                        request.processResponse(response);
                    }
                })
                .finallyOnFailure(exceptionManager.getRaiseUnhandledAction());
    }

    /**
     * On the main dispatcher, resets ids and finishes every open request, which notifies their
     * states and observers.
     */
    public void processConnectionReset() {
        PromiseUtils.startOnDispatcher(mainDispatcher)
                .thenOnSuccess(new Action1<None>() {
                    @Override
                    public void call(None none) {
                        // Reset the request seed so it can be used for the next connection
                        requestIdSeed = 0;

                        // Notify that all open requests have been terminated.
                        for (ProtoClientRequest request : new ArrayList<>(openRequests.values())) {
                            // markRequestFinished calls removeOpenRequest, which changes
                            // openRequests, so the loop walks a copy of the values instead of the
                            // live map.
                            request.markRequestFinished();
                        }
                    }
                });
    }

    void removeOpenRequest(ProtoClientRequest request) {
        // Removal is by the id stamped in openRequest.
        openRequests.remove(request.getRequestMessage().getRequestId());
    }

    /**
     * Implemented by the connection owner: receives serialized requests to send and learns when
     * incoming bytes could not be parsed.
     */
    public interface Callback {
        void onRequestReady(byte[] requestBytes);
        void onDeserializationFailure();
    }
}
