/*
 * Turns a stream of framed bytes into payloads using a three-state machine. Bytes before a start
 * byte are dropped, bytes inside a frame are buffered, and after an escape byte the next byte is
 * stored XORed with 0x20. The state and the partial frame persist across decodePacket calls, so a
 * frame may arrive split over several calls. Each end byte moves the buffer into mResultPackets,
 * and decodePacket returns every frame finished in that call, joined into one array.
 */
package com.garvefen.iwoc.firmware;

import java.util.ArrayList;
import java.util.List;

/**Decodes framed, byte-escaped firmware messages into their packet contents.
 */
public class FirmwareMessageDecoder {
    private static final String TAG = FirmwareMessageDecoder.class.getSimpleName();
    private static boolean mLoggingOn = true;

    /**
     * Frames finished during the current call; frames from an earlier call are dropped once the
     * next call starts.
     */
    private List<byte[]> mResultPackets = new ArrayList<>();
    /**
     * Unescaped bytes of the frame in progress, cleared on each start byte and after each end
     * byte.
     */
    private List<Byte> mPacketBuffer = new ArrayList<>();
    public static final int WAIT_FOR_START_STATE = 1;
    public static final int IN_FRAME_STATE = 2;
    public static final int ESCAPED_BYTE_STATE = 3;

    public static final byte PACKET_START_BYTE = 0x7d;
    public static final byte PACKET_END_BYTE = 0x7f;
    public static final byte PACKET_ESCAPE_BYTE = 0x7e;
    public static final byte PACKET_ESC_START_BYTE = 0x5d;
    public static final byte PACKET_ESC_ESCAPE_BYTE = 0x5e;
    public static final byte PACKET_ESC_END_BYTE = 0x5f;
    public static final int PACKET_FRAMING_XOR_VALUE = 0x20;

    public int mCurrentState = WAIT_FOR_START_STATE;

    public boolean isPacketComplete = false;

    /**
     * Returns null until an end byte has been seen, then the frames that this call completed,
     * joined end to end. Frames returned by an earlier call are not returned again.
     */
    public byte[] decodePacket(byte[] encodedPacket) {
        if (isPacketComplete) {
            mResultPackets.clear();
            isPacketComplete = false;
        }

        for (byte currentByte : encodedPacket) {
            switch(mCurrentState) {
                case WAIT_FOR_START_STATE:
                    processWaitForStart(currentByte);
                    break;
                case IN_FRAME_STATE:
                    processInFrame(currentByte);
                    break;
                case ESCAPED_BYTE_STATE:
                    processEscapedByte(currentByte);
                    break;
            }
        }

        byte[] decodedPacket = null;
        // True only if an end byte was seen in this call. An empty frame such as 7d 7f still gives
        // a zero-length array, not null.
        if (isPacketComplete) {

            int decodedPacketTotalSize = 0;
            int i = 0;
            for (i = 0; i < mResultPackets.size(); i++) {
                byte[] byteArray = mResultPackets.get(i);
                decodedPacketTotalSize += byteArray.length;
            }

            // Frames are joined with no separator: 7d 01 7f 7d 02 7f in one call returns {01, 02},
            // so the caller cannot see frame boundaries.
            decodedPacket = new byte[decodedPacketTotalSize];
            int decodedByteCounter = 0;
            for (i = 0; i < mResultPackets.size(); i++) {
                byte[] byteArray = mResultPackets.get(i);
                for (int j = 0; j < byteArray.length; j ++) {
                    decodedPacket[decodedByteCounter] = byteArray[j];
                    decodedByteCounter ++;
                }
            }
        }

        return decodedPacket;
    }


    private byte[] getCurrentPacket() {
        byte[] currentPacket = new byte[mPacketBuffer.size()];
        for (int i = 0; i < mPacketBuffer.size(); i ++) {
            currentPacket[i] = mPacketBuffer.get(i);
        }

        return currentPacket;
    }

    private int processWaitForStart(byte currentByte) {

        switch (currentByte) {
            case PACKET_START_BYTE:
                mCurrentState = IN_FRAME_STATE;
                mPacketBuffer.clear();
                break;
            default:
                // discard bytes until a start byte arrives
                break;
        }

        return mCurrentState;

    }

    private int processInFrame(byte currentByte) {

        switch (currentByte) {
            // A start byte inside a frame abandons the partial frame and begins a new one.
            case PACKET_START_BYTE:
                mCurrentState = IN_FRAME_STATE;
                mPacketBuffer.clear();
                break;
            case PACKET_ESCAPE_BYTE:
                mCurrentState = ESCAPED_BYTE_STATE;
                break;
            case PACKET_END_BYTE:
                mCurrentState = WAIT_FOR_START_STATE;
                // The buffer is copied out before it is cleared, so the stored frame keeps its
                // bytes.
                mResultPackets.add(getCurrentPacket());
                isPacketComplete = true;
                mPacketBuffer.clear();
                break;
            default:
                mPacketBuffer.add(currentByte);
                break;
        }

        return mCurrentState;
    }


    private int processEscapedByte(byte currentByte) {

        switch (currentByte) {
            case PACKET_START_BYTE:
                mCurrentState = IN_FRAME_STATE;
                mPacketBuffer.clear();
                break;
            // An end or escape byte right after an escape abandons the frame. Its bytes stay
            // buffered until the next start byte clears them.
            case PACKET_END_BYTE:
            case PACKET_ESCAPE_BYTE:
                mCurrentState = WAIT_FOR_START_STATE;
                break;
            case PACKET_ESC_ESCAPE_BYTE:
            case PACKET_ESC_END_BYTE:
            case PACKET_ESC_START_BYTE:
                mCurrentState = IN_FRAME_STATE;
                // 0x5d ^ 0x20 = 0x7d, 0x5e ^ 0x20 = 0x7e and 0x5f ^ 0x20 = 0x7f, which are the
                // start, escape and end values. So 7d 41 7e 5d 7f yields the frame {41, 7d}.
                byte xoredByte = (byte) (currentByte ^ PACKET_FRAMING_XOR_VALUE);
                mPacketBuffer.add(xoredByte);
                break;
            // Any other byte after an escape also abandons the frame.
            default:
                mCurrentState = WAIT_FOR_START_STATE;
                break;
        }

        return mCurrentState;

    }
}
