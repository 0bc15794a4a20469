/*
 * Server side of a protobuf request session that moves each message across two dispatchers in
 * order. processIncoming parses bytes on the sequential serialization dispatcher.
 * handleReceivedRequest then runs on the main dispatcher, tracks the new ProtoServerRequest in
 * openRequests while it is unfinished, and either handles a close request or offers the request to
 * the Callback. processOutgoing runs the other way: it updates openRequests, serializes on the
 * serialization dispatcher, and hands the bytes to the Callback on the main dispatcher. init must
 * come first, since logger and callback are unset until then.
 */
package com.melvarix.common.session;

import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.dispatcher.SequentialThreadPoolDispatcher;
import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.logging.Logger;
import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.PromiseUtils;
import com.melvarix.common.promises.SettablePromise;
import com.melvarix.common.tcp.TcpMessageClass;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.Boxed;
import com.melvarix.common.util.DebugUtils;
import com.melvarix.common.util.Func1;
import com.melvarix.protobuf.AtsProtos.PBRequest;
import com.melvarix.protobuf.AtsProtos.PBResponse;
import com.melvarix.protobuf.AtsProtos.PBResponseCode;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Server side of a protobuf session.
 * 
 * Incoming requests are deserialized on a serialization dispatcher and handed
 * to the {@link Callback} on the main dispatcher; outgoing responses are
 * serialized the same way before being passed back to the {@link Callback}.
 * 
 */
public class ProtoServerSession {
	public interface Callback {
		/**
		 * A request has been received and parsed.
		 * 
		 * @return true if the request was processed, false if it wasn't handled.
		 */
		boolean onRequestOpened(ProtoServerRequest request);

		/**
		 * A serialized response is ready for sending.
		 */
		void onResponseReady(byte[] streamMessage);

		/**
		 * Unable to handle the request due to a deserialization failure.
		 */
		void onDeserializationFailure();
	}

	private Logger logger;

	/**
	 * Must run before processIncoming or processOutgoing, because both paths log through this
	 * child logger and report to callback.
	 */
	public void init(Logger logger, Callback callback) {
		this.logger = logger.createChildLogger("PB");
		this.callback = callback;
	}

	/**
	 * Closes all open requests by calling
	 * {@link ProtoServerRequest#closeRequest()} on each of them, and completes
	 * once every one of them has been closed.
	 * 
	 * The session UUID stays the same.
	 */
	public Promise<None> reset() {
		return PromiseUtils.startOnDispatcher(mainDispatcher)
				.thenAsyncOnSuccess(new Func1<None, Promise<None>>() {

					@Override
					public Promise<None> call(None arg) {
						// With nothing open, the countdown below would never reach zero, so an
						// already completed promise is returned instead.
						if (openRequests.isEmpty()) {
							return SettablePromise.COMPLETED_NONE;
						}
						final SettablePromise<None> allClosedPromise = SettablePromise
								.create();
						// The countdown starts at the number of open requests. Each successful
						// close subtracts one, and the close that brings it to zero completes
						// allClosedPromise; for example, three requests count 3, 2, 1, 0.
						final Boxed<Integer> requestsToClose = Boxed
								.of(openRequests.size());
						// Iterates over a copy, so the loop is unaffected if openRequests changes
						// while requests are being closed.
						for (ProtoServerRequest request : new ArrayList<ProtoServerRequest>(
								openRequests.values())) {
							request.closeRequest().thenOnSuccess(
									new Action1<Boolean>() {
										@Override
										public void call(Boolean arg0) {
											requestsToClose.set(requestsToClose
													.get() - 1);
											if (requestsToClose.get() == 0) {
												allClosedPromise
														.set(None.INSTANCE);
											}

										}
									}).finallyOnFailure(
									exceptionManager
											.getRaiseUnhandledAction());
						}
						return allClosedPromise;

					}

				});
	}

	public Collection<ProtoServerRequest> getOpenRequests() {
		return openRequests.values();
	}

	public ProtoServerRequest getRequestById(int requestId) {
		return openRequests.get(requestId);
	}

	public void processIncoming(final TcpMessageClass tmc, final byte[] message) {
		// The sequence number is taken on the caller's thread before dispatch, so it records
		// arrival order; later stages compare it against the B and C checkpoints.
		final int sanityValue = ++incomingSanityCheckpointA;
		PromiseUtils.startOnDispatcher(serializationDispatcher)
				.thenOnSuccess(new Action1<None>() {

					@Override
					public void call(None arg) {
						PBRequest request;
						try {
							request = PBRequest.parseFrom(message);
						} catch (InvalidProtocolBufferException e) {
							logger.error().mesg("Unable to parse message")
									.err(e).end();
							// A parse failure skips the order checkpoints and only notifies the
							// callback, on the main dispatcher.
							handleDeserializationFailure();
							return;
						}
						// A later message that already passed this stage leaves its higher number
						// here. For example, if message 2 is parsed before message 1, B holds 2,
						// so message 1 sees 2 > 1 and warns.
						if (incomingSanityCheckpointB > sanityValue) {
							logger.warning()
									.mesg("Message order not preserved on server deserialization")
									.tag("stack", DebugUtils.getStackTraceString())
									.end();
						}
						incomingSanityCheckpointB = sanityValue;
						logger.debug().mesg("Request Received").tag("msg", request).end();
						handleReceivedRequest(request, sanityValue);
					}

				}).finallyOnFailure(exceptionManager.getRaiseUnhandledAction());

	}

	private void handleDeserializationFailure() {
		PromiseUtils.startOnDispatcher(mainDispatcher)
				.thenOnSuccess(new Action1<None>() {

					@Override
					public void call(None arg) {
						callback.onDeserializationFailure();
					}

				}).finallyOnFailure(exceptionManager.getRaiseUnhandledAction());
	}

	private void handleReceivedRequest(final PBRequest request,
			final int sanityValue) {

		PromiseUtils.startOnDispatcher(mainDispatcher)
				.thenOnSuccess(new Action1<None>() {

					@Override
					public void call(None arg) {
						// Make sure to preserve order!
						if (incomingSanityCheckpointC > sanityValue) {
							// Complain about out-of-order delivery
							logger.warning()
									.mesg("Message order not preserved on server deserialization (main dispatch)")
									.tag("stack", DebugUtils.getStackTraceString())
									.end();
						}
						// Stores this message's number after the check, so the next message can
						// tell whether it was overtaken during the hop to the main dispatcher.
						incomingSanityCheckpointC = sanityValue;

						if (sessionClosed) {
							return; // Drop pending requests, now that the
									// session has been closed
						}
						// A ProtoServerRequest is obtained from the provider and bound to this
						// session and the parsed message before anything else uses it.
						ProtoServerRequest serverRequest = serverRequestProvider
								.get();
						serverRequest.init(logger,
								ProtoServerSession.this, request);
						// Only requests still unfinished after init are tracked, so
						// processOutgoing and close requests can find them by id.
						if (!serverRequest.isRequestFinished()) {
							openRequests.put(serverRequest.getRequestId(),
									serverRequest);
						}
						switch (request.getBodyCase()) {
						case CLOSE_REQUEST:
							processCloseRequest(serverRequest);
							break;
						// Default case - pass to callback
						default:
							if (!callback.onRequestOpened(serverRequest)) {
								logger.verbose()
										.mesg("Received unrecognized request")
										.tag("Message",
												serverRequest
														.getRequestMessage())
										.end();
								// When the callback declines a request that is still unfinished, a
								// finished response with PB_RESPONSE_REQUEST_TYPE_UNKNOWN is sent
								// for it.
								if (!serverRequest.isRequestFinished()) {
									PBResponse.Builder responseBuilder = PBResponse
											.newBuilder();
									responseBuilder.setRequestFinished(true);
									responseBuilder
											.setResponseCode(PBResponseCode.PB_RESPONSE_REQUEST_TYPE_UNKNOWN);
									serverRequest.sendResponse(responseBuilder);
								}
							}
							break;
						}
					}

				}).finallyOnFailure(exceptionManager.getRaiseUnhandledAction());
	}

	private void processCloseRequest(ProtoServerRequest request) {
		com.melvarix.protobuf.AtsProtos.PBRequest.CloseRequest closeRequestMessage = request
				.getRequestMessage().getCloseRequest();
		// Looks up the request named by the close message; the close request itself is already
		// tracked under its own id if it was unfinished.
		ProtoServerRequest openRequest = openRequests.get(closeRequestMessage
				.getOriginalRequestId());

		// When the target is found, it is closed, and then the close request is closed as its
		// acknowledgement. Otherwise the close request is answered as finished with
		// PB_RESPONSE_REQUEST_ID_NOT_FOUND.
		if (openRequest != null) {
			openRequest.closeRequest();
			request.closeRequest(); // Acknowledge closed
		} else {
			PBResponse.Builder responseBuilder = PBResponse.newBuilder();
			responseBuilder.setRequestFinished(true);
			responseBuilder
					.setResponseCode(PBResponseCode.PB_RESPONSE_REQUEST_ID_NOT_FOUND);
			request.sendResponse(responseBuilder);
		}
	}

	Promise<Boolean> processOutgoing(final PBResponse response) {
		// A response whose id is not in openRequests is dropped. The returned promise is already
		// finished with false, and nothing is serialized.
		if (!openRequests.containsKey(response.getRequestId())) {
			logger.warning().mesg("Outgoing response received, but request is already closed").end();
			return SettablePromise
					.<Boolean> createFinished(Boolean.FALSE);
		}
		// A final response removes its request at once, before serialization, so any later
		// response for the same id is dropped by the check above.
		if (response.getRequestFinished()) {
			openRequests.remove(response.getRequestId());
		}

		// Responses are expected to be sent from the main dispatcher
		if (!mainDispatcher.isInDispatcherContext()) {
			logger.warning().mesg("Sending response message from non-main dispatcher").tag("msg", response).end();
		}
		// Uses the same three-step order check as processIncoming: A counts on the calling thread,
		// B is checked after serialization, and C is checked after the hop back to the main
		// dispatcher.
		final int sanityValue = ++outgoingSanityCheckpointA;
		Promise<Boolean> promise = PromiseUtils
				.startOnDispatcher(serializationDispatcher)
				.thenOnSuccess(new Func1<None, byte[]>() {

					@Override
					public byte[] call(None arg0) {
						logger.debug().mesg("Sending response").tag("msg", response).end();
						byte[] messageArray = response.toByteArray();
						if (outgoingSanityCheckpointB > sanityValue) {
							logger.warning()
									.mesg("Message order not preserved on server serialization")
									.tag("stack", DebugUtils.getStackTraceString())
									.end();
						}
						outgoingSanityCheckpointB = sanityValue;
						return messageArray;
					}

				}).thenPostOnDispatcher(mainDispatcher)
				.thenOnSuccess(new Func1<byte[], Boolean>() {

					@Override
					public Boolean call(byte[] arg) {
						if (outgoingSanityCheckpointC > sanityValue) {
							logger.warning()
									.mesg("Message order not preserved on server serialization (main dispatch)")
									.tag("stack", DebugUtils.getStackTraceString())
									.end();
						}
						outgoingSanityCheckpointC = sanityValue;
						// The returned promise resolves to true once the bytes have been handed to
						// the callback on the main dispatcher.
						callback.onResponseReady(arg);
						return true;
					}

				});
		promise.finallyOnFailure(exceptionManager.getRaiseUnhandledAction());
		return promise;

	}

	public UUID getSessionUUID() {
		return sessionUUID;
	}

	private Callback callback;
	/**
	 * Holds unfinished requests keyed by request id. In this class, only handleReceivedRequest
	 * adds entries and only processOutgoing removes them.
	 */
	private final Map<Integer, ProtoServerRequest> openRequests = new TreeMap<Integer, ProtoServerRequest>();
	/**
	 * Random per instance and never reassigned, so reset keeps the same UUID.
	 */
	private final UUID sessionUUID = UUID.randomUUID();

	private final Provider<ProtoServerRequest> serverRequestProvider;
	private final SequentialThreadPoolDispatcher serializationDispatcher;
	private final Dispatcher mainDispatcher;
	private final ExceptionManager exceptionManager;

	@Inject
	public ProtoServerSession(Provider<ProtoServerRequest> requestProvider,
			SequentialThreadPoolDispatcher dispatcher,
			Dispatcher mainDispatcher, ExceptionManager exceptionManager) {
		this.serverRequestProvider = requestProvider;
		this.serializationDispatcher = dispatcher;
		this.mainDispatcher = mainDispatcher;
		this.exceptionManager = exceptionManager;
	}

	// Message order preservation sanity values
	private int outgoingSanityCheckpointA = 0, outgoingSanityCheckpointB = 0,
			outgoingSanityCheckpointC = 0, incomingSanityCheckpointA = 0,
			incomingSanityCheckpointB = 0, incomingSanityCheckpointC = 0;

	/**
	 * While true, handleReceivedRequest drops each message that reaches the main dispatcher before
	 * any request is created.
	 */
	private boolean sessionClosed = false;
 
}
