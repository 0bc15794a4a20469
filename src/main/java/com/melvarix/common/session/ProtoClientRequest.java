/*
 * Tracks one client request over its lifetime: the session creates it, calls init, routes each
 * parsed response to processResponse, and ends it through markRequestFinished. Each response and
 * the finish are reported first to the optional ProtoClientRequestState and then to observers
 * through the observer channel. Once finished, the request is removed from its session's open
 * requests.
 */
package com.melvarix.common.session;

import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.common.util.PublishableObserverChannelFactory;
import com.melvarix.protobuf.AtsProtos.PBRequest;
import com.melvarix.protobuf.AtsProtos.PBResponse;

import javax.inject.Inject;

public class ProtoClientRequest implements ObserverChannel<ProtoClientRequest.Observer> {
    private final PublishableObserverChannel<Observer> observerChannel;

    private PBRequest requestMessage;
    private ProtoClientSession session;
    private ProtoClientRequestState requestState;
    private boolean requestFinished;

    @Inject
    public ProtoClientRequest(PublishableObserverChannelFactory observerChannelFactory) {
        observerChannel = observerChannelFactory.create();
    }

    /**
     * init must be called before any response arrives, because processResponse and
     * markRequestFinished use session; requestState may be null and is then skipped.
     */
    public void init(ProtoClientSession session, PBRequest requestMessage, ProtoClientRequestState requestState) {
        this.session = session;
        this.requestMessage = requestMessage;
        this.requestState = requestState;

        // A request message already marked finished starts finished, so the session never keeps it
        // as open and markRequestFinished does nothing for it.
        this.requestFinished = requestMessage.getRequestFinished();
    }

    void processResponse(final PBResponse response) {
        if (requestState != null) requestState.onResponseReady(this, response);

        observerChannel.publish(new Action1<Observer>() {
            @Override
            public void call(Observer observer) {
                observer.responseReady(ProtoClientRequest.this, response);
            }
        });

        // The finish is handled after the response is published, so observers see responseReady
        // before requestFinished.
        if (response.getRequestFinished()) {
            markRequestFinished();
        }
    }

    void markRequestFinished() {
        // The flag makes finishing happen once, whether it comes from a final response or from a
        // connection reset.
        if (!requestFinished) {
            requestFinished = true;
            session.removeOpenRequest(this);
            if (requestState != null) requestState.onRequestFinished(this);

            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.requestFinished(ProtoClientRequest.this);
                }
            });
        }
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

    public ProtoClientSession getSession() {
        return session;
    }

    public boolean isRequestFinished() {
        return requestFinished;
    }

    public interface Observer {
        void responseReady(ProtoClientRequest request, PBResponse response);
        void requestFinished(ProtoClientRequest request);
    }
}
