/*
 * Pairs a TcpMessage with an integer send priority and orders instances by that number alone, so a
 * smaller value such as PRIORITY_REALTIME (0) sorts before PRIORITY_LOW (3).
 */
package com.melvarix.common.tcp;

/**
 * Placed into the write queue to be sent to the
 * server
 */
public class OutgoingTcpMessage implements Comparable<OutgoingTcpMessage> {
    private final int priority;
    private final TcpMessage message;

    public OutgoingTcpMessage(int priority, TcpMessage message) {
        this.priority = priority;
        this.message = message;
    }

    /**
     * Two messages with equal priority compare as equal; this ordering gives no tie-break between
     * them.
     */
    @Override public int compareTo(OutgoingTcpMessage rhs) {
        return Integer.compare(getPriority(), rhs.getPriority());
    }

    public TcpMessage getMessage() {
        return message;
    }

    public int getPriority() {
        return priority;
    }
}
