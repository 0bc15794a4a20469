/*
 * Callbacks a ProtoClientRequest invokes, before notifying its observers, when a response arrives
 * and when the request finishes.
 */
package com.melvarix.common.session;

import com.melvarix.protobuf.AtsProtos.PBResponse;

public interface ProtoClientRequestState {
    void onResponseReady(ProtoClientRequest clientRequest, PBResponse response);

    void onRequestFinished(ProtoClientRequest clientRequest);
}
