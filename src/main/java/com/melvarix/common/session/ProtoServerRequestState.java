/*
 * Hooks told when a state is attached to a ProtoServerRequest and when that request finishes.
 */
package com.melvarix.common.session;

import com.melvarix.common.logging.Logger;

public interface ProtoServerRequestState {
    void onRequestAttached(Logger logger, ProtoServerRequest request);
    void onRequestFinished(ProtoServerRequest request);
}
