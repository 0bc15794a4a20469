/*
 * Holds one shared, payload-free TcpMessage for each control class and maps legacy integer control
 * codes onto those instances.
 */
package com.melvarix.common.tcp;

class TcpControlMessage {
    private TcpControlMessage() { }

    /**
     * All four instances share TcpMessage's single empty payload array.
     */
    public static final TcpMessage NOP = new TcpMessage(TcpMessageClass.NOP);
    public static final TcpMessage CLOSE = new TcpMessage(TcpMessageClass.CLOSE);
    public static final TcpMessage PING = new TcpMessage(TcpMessageClass.LOCAL_PING);
    public static final TcpMessage PONG = new TcpMessage(TcpMessageClass.LOCAL_PONG);
    /**
     * Returns the shared instance for each known code, so -10 gives PING. Any other code,
     * including every positive one except 0, yields null, which the caller must handle.
     */
    static TcpMessage fromLegacyControlCode(int controlCode) {
        switch (controlCode) {
            case TcpConstants.LEGACY_CONTROL_NOP:
                return NOP;
            case TcpConstants.LEGACY_CONTROL_CLOSE:
                return CLOSE;
            case TcpConstants.LEGACY_CONTROL_PING:
                return PING;
            case TcpConstants.LEGACY_CONTROL_PONG:
                return PONG;
            default:
                return null;
        }
    }
}
