/*
 * Lists the message classes with their integer codes and finds a class by code through a map that
 * is filled once, when the enum loads.
 */
package com.melvarix.common.tcp;

import java.util.HashMap;
import java.util.Map;

public enum TcpMessageClass {
    UNKNOWN(-1),
    NOP(0),
    LOCAL_PING(1),
    LOCAL_PONG(2),
    CLOSE(3),
    LEGACY_PROTOBUF(16),
    PB_HANDSHAKE_REQUEST(17),
    PB_HANDSHAKE_RESPONSE(18),
    PB_COMM_REQUEST(19),
    PB_COMM_RESPONSE(20),
    PROTOCOL_VERSION_REQUEST(21),
    PROTOCOL_VERSION_RESPONSE(22),
    SERVER_TIME_REQUEST(23),
    SERVER_TIME_RESPONSE(24)
    ;
    public final int INTEGER_VALUE;
    /**
     * Declared before the static block, so the map exists when the block fills it.
     */
    private static final Map<Integer, TcpMessageClass> mapByIntegerValue = new HashMap<>();
    static {
        for (TcpMessageClass tmc : TcpMessageClass.values()) {
            mapByIntegerValue.put(tmc.INTEGER_VALUE, tmc);
        }
    }
    /**
     * Returns null, not UNKNOWN, for any unlisted code such as 4 or 15; UNKNOWN comes back only
     * for -1.
     */
    public static TcpMessageClass fromIntegerValue(int intValue) {
        return mapByIntegerValue.get(intValue);
    }

    TcpMessageClass(int integerValue) {
        this.INTEGER_VALUE = integerValue;
    }
}
