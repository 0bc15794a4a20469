/*
 * Shared TCP session settings: ping sample count, send priorities (a lower number sorts first in
 * OutgoingTcpMessage), legacy control codes, and timing and size limits.
 */
package com.melvarix.common.tcp;

public class TcpConstants {

    public static final int PING_STATS_SAMPLE_SIZE = 5;

    /* Outgoing messages can be prioritized with one of these constants. */
    public static final int PRIORITY_REALTIME = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;
    public static final int PRIORITY_LOW = 3;

    /**
     * Each legacy code maps to one shared message in TcpControlMessage.fromLegacyControlCode.
     */
    public static final int LEGACY_CONTROL_NOP = 0;
    public static final int LEGACY_CONTROL_CLOSE = -1;
    public static final int LEGACY_CONTROL_PING = -10;
    public static final int LEGACY_CONTROL_PONG = -11;

    /**
     * 30000 ms for the timeout and 1000 ms between pings; TcpClient copies both in startClient.
     */
    public static final int TIMEOUT_DURATION_MS = 30 * 1000;
    public static final int PING_FREQUENCY_MS = 1000;

    /**
     * 524288 bytes.
     */
    public static final int MAX_MESSAGE_SIZE_BYTES = 512 * 1024;
}
