package com.melvarix.common.tcp;

import com.melvarix.common.logging.Logger;
import com.melvarix.common.util.BufferUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Stores individual messages received over a TCP connection.
 * 
 */
public class TcpReadQueue {
	/**
	 * Largest accepted message body size, in bytes.
	 */
	private static final int MAX_MESSAGE_SIZE = 0x80000;

	private final Queue<TcpMessage> completedReads = new ArrayDeque<>();
	
	/**
	 * Byte buffer of raw data for the body of the message being read. It is {@code null} if
	 * no body buffer has been allocated.
	 */
	private byte[] messageByteBuffer;
	
	/**
	 * Length of the message header, in bytes. If it is {@code -1}, the length of the header
	 * has not been determined yet.
	 */
	private int headerLength = -1;	

	/**
	 * The class of the message to read. If it is {@link TcpMessageClass#UNKNOWN}, the class has not
	 * been determined yet.
	 */
	private TcpMessageClass messageClass = TcpMessageClass.UNKNOWN;
	
	/**
	 * The size of the message, in bytes. If it is {@code -1}, the message size has not been determined 
	 * yet. For control messages, this field is always 0.
	 */
	private int messageSize = -1;
	
	/**
	 * Scratch-pad byte buffer for the TCP header.
	 */
	private final byte[] headerByteBuffer = new byte[6];
	
	/**
	 * Current position in the current byte buffer.
	 */
	private int bufferPosition = 0;
	
	/**
	 * Whether the legacy protocol is used. If this value is set, all messages start with a 4-byte
	 * length field.
	 */
	private final boolean useLegacyProtocol;
	
	private final Logger logger;
	
	public TcpReadQueue(Logger logger, boolean useLegacyProtocol) {
		this.logger = logger.createChildLogger("RQ");
		this.useLegacyProtocol = useLegacyProtocol;
	}
	
	/**
	 * Processes a collection of raw network bytes. If a message header is discovered, the
	 * length of the body is determined and reading the message proceeds.
	 * If an entire message is read, it is appended to an internal queue.
	 * @param dataBuffer The <strong>flipped</strong> collection of bytes read.
	 * @return {@code true} if message processing was successful, {@code false} otherwise.
	 * The reason is logged.
	 */
	public boolean processReadBytes(ByteBuffer dataBuffer) {
		// Header and body progress is kept in fields, so a message split across several calls
		// resumes where the last call stopped.
		while (dataBuffer.hasRemaining()) {
			if (headerLength < 0) {
				// determine header length
				if (useLegacyProtocol) {
					headerLength = 4;
				} else {
					// The first byte is consumed here, so the header copy below resumes at index
					// 1; the legacy header is copied whole.
					headerByteBuffer[0] = dataBuffer.get();
					++bufferPosition;
					headerLength = 2;
					// The top nibble of the first byte selects the header layout: 0 means a 1-byte
					// header, 0xE adds a 2-byte size, 0xF adds a 4-byte size, and anything else
					// means a 2-byte header.
					byte controlCode = (byte)((headerByteBuffer[0] & 0xF0) >>> 4);
					if (controlCode == 0) {
						headerLength = 1;
					} else if (controlCode == 0xE) {
						headerLength = 4;
					} else if (controlCode == 0xF) {
						headerLength = 6;
					}
				}
			}

			if (messageSize < 0) {
				// determine message size
				int bytesToCopy = Math.min(headerLength - bufferPosition, dataBuffer.remaining());
				// The backing array is read directly, so dataBuffer must be array-backed.
				System.arraycopy(
						dataBuffer.array(),
						dataBuffer.position(),
						headerByteBuffer,
						bufferPosition,
						bytesToCopy);
				((Buffer) dataBuffer).position(dataBuffer.position() + bytesToCopy);
				bufferPosition += bytesToCopy;

				if (bufferPosition == headerLength) {
					if (useLegacyProtocol) {
						messageSize = BufferUtils.fromByteArray(headerByteBuffer);
						if (messageSize > MAX_MESSAGE_SIZE) {
							// reject oversized messages
							logger.error()
								.mesg("Maximum message size exceeded")
								.tag("message size", messageSize)
								.end();
							return false;
						} else if (messageSize >= 0) {
							messageClass = TcpMessageClass.LEGACY_PROTOBUF;
							messageByteBuffer = new byte[messageSize];
						} else {
							// Negative legacy lengths are control codes with no body, so the
							// header state resets at once.
							TcpMessage controlMessage = TcpControlMessage.fromLegacyControlCode(messageSize);
							if (controlMessage == null) {
								logger.warning()
									.mesg("Ignoring unrecognized control code")
									.tag("code", messageSize)
									.end();
							} else {
								completedReads.add(controlMessage);
							}
							
							headerLength = -1;
							messageSize = -1;
							bufferPosition = 0;							
						}
					} else {
						byte controlCode = (byte)((headerByteBuffer[0] & 0xF0) >>> 4);
						if (controlCode == 0) {
							messageSize = 0;
							messageClass = TcpMessageClass.fromIntegerValue(headerByteBuffer[0] & 0x0F);
						} else {
							// The 12-bit class code is the low nibble of byte 0 placed above byte
							// 1, so 0xE3 0x10 gives class 0x310.
							int classCode = (headerByteBuffer[1] & 0xFF) | ((headerByteBuffer[0] & 0x0F) << 8);
							messageClass = TcpMessageClass.fromIntegerValue(classCode);
							
							if (controlCode == 0xE) {
								messageSize = BufferUtils.readIntFromShortNetByteArray(headerByteBuffer, 2);
							} else if (controlCode == 0xF) {
								messageSize = BufferUtils.readIntFromNetByteArray(headerByteBuffer, 2);
							} else {
								// Codes 1 to 0xD carry the body size in the nibble itself, so code
								// 5 means a 4-byte body.
								messageSize = controlCode - 1;
							}
							
							if (messageSize < 0 || messageSize > MAX_MESSAGE_SIZE) {
								// reject oversized or malformed messages
								logger.error()
									.mesg("Maximum message size exceeded")
									.tag("message size", messageSize)
									.end();
								return false;
							}
							
							// A size of 0 leaves messageByteBuffer null, and the message completes
							// below without copying.
							if (messageSize > 0) {
								messageByteBuffer = new byte[messageSize];
							}
						}
					}
					
					if (messageClass == null) {
						messageClass = TcpMessageClass.UNKNOWN;
					}
					// From here on, bufferPosition counts body bytes rather than header bytes.
					bufferPosition = 0;
				}
			}
			
			if (messageSize >= 0) {
				// copy from buffer to message
				int bytesToCopy = Math.min(messageSize - bufferPosition, dataBuffer.remaining());
				if (bytesToCopy > 0) {
					// Bodies of unknown classes are consumed but dropped, which keeps the stream
					// framed for the next message.
					if (messageClass != TcpMessageClass.UNKNOWN) {
						System.arraycopy(
								dataBuffer.array(),
								dataBuffer.position(),
								messageByteBuffer,
								bufferPosition,
								bytesToCopy);
					}
					((Buffer) dataBuffer).position(dataBuffer.position() + bytesToCopy);
					bufferPosition += bytesToCopy;
				}
				
				if (bufferPosition == messageSize) {
					if (messageClass != TcpMessageClass.UNKNOWN) {
						completedReads.add(new TcpMessage(messageClass, messageByteBuffer));
					}
					
					// reset for the next message
					headerLength = -1;
					messageClass = TcpMessageClass.UNKNOWN;
					messageSize = -1;
					messageByteBuffer = null;
					bufferPosition = 0;
				}
			}
		}
		
		return true;
	}
	
	public Queue<TcpMessage> getCompletedReads() {
		return completedReads;
	}
}
