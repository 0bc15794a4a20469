/*
 * Gives every TcpSessionObserver callback an empty body, so a subclass overrides only the session
 * events it needs.
 */
package com.melvarix.common.tcp;

public abstract class BaseTcpSessionObserver implements TcpSessionObserver {
    @Override public void onSessionStarted() {}

    @Override public void onMessageReceived(TcpMessageClass tmc, byte[] data) {}

    @Override public void onTimeOffsetReceived(boolean valid, long minOffset, long maxOffset) {}

    @Override public void onLatencyUpdate() {}

    @Override public void onSessionClosed() {}
}
