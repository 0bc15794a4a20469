/*
 * Events one connection reports to its subscribers: received payloads, start, latency updates,
 * close, and time offsets.
 */
package com.melvarix.common.tcp;

public interface TcpSessionObserver {
    void onMessageReceived(TcpMessageClass messageClass, byte[] messageBytes);

    void onSessionStarted();
    void onLatencyUpdate();
    void onSessionClosed();

    void onTimeOffsetReceived(boolean validOffset, long offsetInMs, long roundTripInMs);
}
