/*
 * Pairs a message class with its payload; a null payload becomes one shared empty array, so
 * messageData is never null.
 */
package com.melvarix.common.tcp;

class TcpMessage {
    final TcpMessageClass messageClass;
    final byte[] messageData;

    TcpMessage(TcpMessageClass tmc) {
        this(tmc, NO_DATA);
    }

    TcpMessage(TcpMessageClass tmc, byte[] data) {
        this.messageClass = tmc;
        this.messageData = (data == null) ? NO_DATA : data;
    }

    private static final byte[] NO_DATA = new byte[0];
}
