/*
 * Represents one received request and the responses sent back for it. After init, a handler can
 * attach a ProtoServerRequestState once and then send responses; each response gets this request's
 * id and the next sequence number before going to the session's processOutgoing. Sending a
 * finishing response marks the request finished, which tells the state and then the observers, and
 * later sends are refused.
 */
package com.melvarix.common.session;

import com.melvarix.common.logging.Logger;
import com.melvarix.common.logging.NullLogger;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.SettablePromise;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.common.util.PublishableObserverChannelFactory;
import com.melvarix.protobuf.AtsProtos.PBRequest;
import com.melvarix.protobuf.AtsProtos.PBResponse;
import com.melvarix.protobuf.AtsProtos.PBResponse.Builder;

import javax.inject.Inject;

public class ProtoServerRequest implements ObserverChannel<ProtoServerRequest.Observer> {
    private final PublishableObserverChannel<Observer> observerChannel;

    private PBRequest requestMessage;
    private ProtoServerSession session;
    private ProtoServerRequestState requestState;
    /**
     * Starts as NullLogger.INSTANCE until init replaces it with a child logger named after the
     * request id.
     */
    private Logger requestLogger = NullLogger.INSTANCE;
    private boolean requestFinished;

    /**
     * Numbers responses 0, 1, 2 in send order; it never resets.
     */
    private int responseSeqNoSeed = 0;

    @Inject
    public ProtoServerRequest(PublishableObserverChannelFactory observerChannelFactory) {
        observerChannel = observerChannelFactory.create();
    }

    public void init(Logger logger, ProtoServerSession session, PBRequest requestMessage) {
        // Child logger name example: request id 7 gives "Req-7".
        this.requestLogger = logger.createChildLogger("Req-" + requestMessage.getRequestId());

        this.session = session;
        this.requestMessage = requestMessage;
        this.requestFinished = requestMessage.getRequestFinished();
    }

    public void attachState(ProtoServerRequestState requestState) {
        // Only one state may be attached; a second call throws without replacing the first.
        if (this.requestState != null) throw new IllegalStateException("State object already attached");

        this.requestState = requestState;
        requestState.onRequestAttached(requestLogger, this);
    }

    public int getRequestId() {
        return requestMessage.getRequestId();
    }

    public Promise<Boolean> sendResponse(Builder response) {
        return sendResponse(response, response.getRequestFinished());
    }

    /**
     * Once finished, nothing is sent and the returned promise is already complete with false; for
     * example, a first response gets seq 0, a second with requestFinished true gets seq 1 and
     * closes the request, and a third returns false without using a number.
     */
    public Promise<Boolean> sendResponse(Builder response, boolean requestFinished) {
        if (!this.requestFinished) {
            response.setRequestId(requestMessage.getRequestId());
            response.setResponseSeqNo(responseSeqNoSeed++);
            response.setRequestFinished(requestFinished);

            // The request is marked finished before the message is handed to the session, so a
            // send made from a finish callback is refused.
            if (response.getRequestFinished()) {
                setRequestFinished();
            }

            return session.processOutgoing(response.build());
        }

        return SettablePromise.createFinished(false);
    }

    void setRequestFinished() {
        if (!this.requestFinished) {
            this.requestFinished = true;
            // requestState is null when no state was attached.
            if (this.requestState != null) requestState.onRequestFinished(this);

            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onRequestFinished(ProtoServerRequest.this);
                }
            });
        }
    }

    public Promise<Boolean> closeRequest() {
        // Closes with an empty response whose only content is the id, sequence number and finished
        // flag.
        return sendResponse(PBResponse.newBuilder(), true);
    }

    @Override
    public void addObserver(Observer observer) {
        observerChannel.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer observer) {
        return observerChannel.removeObserver(observer);
    }

    public PBRequest getRequestMessage() {
        return requestMessage;
    }

    public ProtoServerRequestState getRequestState() {
        return requestState;
    }

    public boolean isRequestFinished() {
        return requestFinished;
    }

    public interface Observer {
        void onRequestFinished(ProtoServerRequest request);
    }
}
