package com.melvarix.common.tcp;

import com.melvarix.common.util.BufferUtils;
import com.melvarix.common.util.FifoPriorityQueue;

import java.nio.ByteBuffer;
import java.util.Queue;

/**
 * A Tcp Write Queue.
 *
 * In normal operation (ie. useLegacyProtocol == false) each message header is one of:
 *
 *   - class id below 16 and no data: one byte holding the class id.
 *   - data of up to 12 bytes: the high nibble of byte 0 holds length + 1,
 *     the class id fills the low bits of byte 0 and byte 1.
 *   - data below 65536 bytes: byte 0 starts with 0b1110, the class id fills the
 *     low bits of byte 0 and byte 1, followed by a 2-byte length.
 *   - larger data: byte 0 starts with 0b1111, the class id fills the low bits of
 *     byte 0 and byte 1, followed by a 4-byte length.
 *
 * The message data follows the header.
 *
 * In legacy mode the header is a 4-byte value: the data length for protobuf
 * messages, or a control code (-10 ping, -11 pong, 0 nop, -1 close).
 */
class TcpWriteQueue {
    private final boolean useLegacyProtocol;
    private final Queue<OutgoingTcpMessage> pendingWrites = new FifoPriorityQueue<>();
    /**
     * Once true it never goes back to false, and enqueueMessage refuses messages.
     */
    private boolean finished = false;

    // Internal state for building up a message write buffer.
    private final byte[] writeBufferHeaderBytes = new byte[6];
    /**
     * -1 means no header has been built yet for inProgressWrite.
     */
    private int headerLength = -1;
    /**
     * Runs from -headerLength to -1 while header bytes are copied, then from 0 to the data length.
     */
    private int writePosition;
    private OutgoingTcpMessage inProgressWrite;

    // Buffer shared with the socket writer through getWriteBuffer().
    private final int INTERNAL_BUFFER_SIZE = 1024;
    private final ByteBuffer writeBuffer;

    public TcpWriteQueue(boolean useLegacyProtocol) {
        this.writeBuffer = ByteBuffer.allocate(INTERNAL_BUFFER_SIZE);
        // With position at capacity nothing is remaining, so the first onWrite calls
        // refillWriteBuffer.
        this.writeBuffer.position(this.writeBuffer.capacity());

        this.useLegacyProtocol = useLegacyProtocol;
    }

    public synchronized boolean enqueueMessage(int priority, TcpMessage message) {
        if (finished) { return false; }

        pendingWrites.add(new OutgoingTcpMessage(priority, message));
        return true;
    }

    public synchronized boolean finish() {
        if (finished) { return false; }

        finished = true;
        return true;
    }

    public synchronized void forceFinish() {
        // Unlike finish, this discards pending messages; a partly copied inProgressWrite is kept.
        finished = true;
        pendingWrites.clear();
    }

    public synchronized boolean hasWrites() {
        return !pendingWrites.isEmpty() || inProgressWrite != null || writeBuffer.hasRemaining();
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public synchronized boolean refillWriteBuffer() {
        // Packs up to 1024 bytes and may split a message across calls. Returns false when nothing
        // was added, and leaves the buffer flipped for writing.
        boolean addedContent = false;

        writeBuffer.clear();
        while (writeBuffer.hasRemaining() && !(inProgressWrite == null && pendingWrites.isEmpty())) {
            if (inProgressWrite == null) { inProgressWrite = pendingWrites.remove(); }
            TcpMessage message = inProgressWrite.getMessage();

            if (headerLength < 0) {
                if (useLegacyProtocol) {
                    int headerVal;
                    switch (message.messageClass) {
                        case LEGACY_PROTOBUF:
                        case PB_COMM_REQUEST:
                        case PB_COMM_RESPONSE:
                        case PB_HANDSHAKE_REQUEST:
                        case PB_HANDSHAKE_RESPONSE:
                            headerVal = inProgressWrite.getMessage().messageData.length;
                            break;
                        case LOCAL_PING:
                            headerVal = -10;
                            break;
                        case LOCAL_PONG:
                            headerVal = -11;
                            break;
                        case NOP:
                            headerVal = 0;
                            break;
                        case CLOSE:
                            headerVal = -1;
                            break;
                        default:
                            // Classes with no legacy code are dropped without a header.
                            inProgressWrite = null;
                            continue;
                    }

                    headerLength = 4;
                    BufferUtils.copyIntToNetByteArray(headerVal, writeBufferHeaderBytes);
                } else if (message.messageClass.INTEGER_VALUE < 16 && message.messageData.length == 0){
                    writeBufferHeaderBytes[0] = (byte) message.messageClass.INTEGER_VALUE;
                    headerLength = 1;
                } else {
                    if (message.messageData.length <= 12) {
                        // Length + 1 fills the high nibble, 1 to 13, never 0 or the 14 and 15
                        // marks. Five bytes of class 0x123 give header 0x61 0x23.
                        writeBufferHeaderBytes[0] = (byte) (((message.messageData.length + 1) << 4));
                        headerLength = 2;
                    } else if (message.messageData.length < (1 << 16)) {
                        writeBufferHeaderBytes[0] = (byte) 0b11100000;
                        // Lengths 13 to 65535 go in 2 bytes at offset 2.
                        BufferUtils.copyIntToShortNetByteArray(message.messageData.length, writeBufferHeaderBytes, 2);
                        headerLength = 4;
                    } else {
                        writeBufferHeaderBytes[0] = (byte) 0b11110000;
                        BufferUtils.copyIntToNetByteArray(message.messageData.length, writeBufferHeaderBytes, 2);
                        headerLength = 6;
                    }

                    writeBufferHeaderBytes[0] |= message.messageClass.INTEGER_VALUE >>> 8;
                    writeBufferHeaderBytes[1] = (byte) (message.messageClass.INTEGER_VALUE & 0xFF);
                }

                writePosition = -headerLength;
            }

            if (writePosition < 0) {
                // With headerLength 4 and writePosition -3, copying resumes at header byte 1 with
                // 3 bytes left.
                int headerPosition = writePosition + headerLength;
                int bytesToWrite = Math.min(writeBuffer.remaining(), headerLength-headerPosition);
                writeBuffer.put(writeBufferHeaderBytes, headerPosition, bytesToWrite);
                writePosition += bytesToWrite;
            } else {
                int bytesToWrite = Math.min(writeBuffer.remaining(), message.messageData.length - writePosition);
                writeBuffer.put(message.messageData, writePosition, bytesToWrite);
                writePosition += bytesToWrite;
                // A message with no data completes on the pass after its header, copying 0 bytes.
                if (writePosition == message.messageData.length) {
                    inProgressWrite = null;
                    headerLength = -1;
                }
            }
            addedContent = true;
        }
        writeBuffer.flip();

        return addedContent;
    }

    public ByteBuffer getWriteBuffer() {
        return writeBuffer;
    }
}
