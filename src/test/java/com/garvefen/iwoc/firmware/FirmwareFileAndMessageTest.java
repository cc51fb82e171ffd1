/*
 * Plain JVM tests for two jobs: cutting a firmware image into fixed-size blocks, and rebuilding
 * framed, byte-escaped messages that arrive split over several notifications. The decoder keeps
 * state between decodePacket calls, so the tests feed pieces in order and read isPacketComplete
 * between them.
 */
package com.garvefen.iwoc.firmware;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class FirmwareFileAndMessageTest {

    @Test
    public void fileIsCutIntoBlocksWithAShortLastOne() throws IOException {
        FirmwareFile file = new FirmwareFile();
        // Seven bytes in blocks of 3 give blocks 1 2 3, 4 5 6 and 7: three blocks indexed from 0,
        // the last one short. Any index outside 0 to 2 gives null.
        file.blockFirmwareFile(new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5, 6, 7}), 3);

        assertEquals(3, file.getNumBlocks());
        assertArrayEquals(new byte[]{4, 5, 6}, file.getBlock(1));
        assertArrayEquals(new byte[]{7}, file.getBlock(2));
        assertNull(file.getBlock(3));
        assertNull(file.getBlock(-1));
    }

    @Test
    public void blockSizeOfZeroGivesNoBlocks() throws IOException {
        FirmwareFile file = new FirmwareFile();
        // A zero block size must leave the file empty rather than throw.
        file.blockFirmwareFile(new ByteArrayInputStream(new byte[]{1, 2}), 0);

        assertEquals(0, file.getBlockSize());
        assertEquals(0, file.getNumBlocks());
    }

    @Test
    public void readErrorReachesTheCallerInsteadOfAShortImage() {
        // Yields five bytes of 1 and then throws, so the failure comes partway through the image
        // and must surface as an IOException.
        InputStream failing = new InputStream() {
            int left = 5;

            @Override
            public int read() throws IOException {
                if (left-- <= 0) throw new IOException("read failed");
                return 1;
            }
        };
        try {
            new FirmwareFile().blockFirmwareFile(failing, 2);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void escapedBytesOfAFrameSplitOverTwoNotificationsAreRestoredAndReturnedOnce() {
        FirmwareMessageDecoder decoder = new FirmwareMessageDecoder();

        // The 0x55 before the start byte 0x7D is skipped and 0x01 is kept. The pair 0x7E 0x5D
        // restores 0x7D (0x5D XOR 0x20). With no end byte 0x7F yet, nothing is returned.
        assertNull(decoder.decodePacket(new byte[]{0x55, 0x7d, 0x01, 0x7e, 0x5d}));
        assertFalse(decoder.isPacketComplete);
        // The pairs 0x7E 0x5E and 0x7E 0x5F restore 0x7E and 0x7F. The end byte then closes the
        // frame, giving 01 7D 7E 7F 02 across both notifications.
        byte[] message = decoder.decodePacket(new byte[]{0x7e, 0x5e, 0x7e, 0x5f, 0x02, 0x7f});

        assertArrayEquals(new byte[]{0x01, 0x7d, 0x7e, 0x7f, 0x02}, message);
        // A finished frame must not be returned again; the next frame, 0x09, comes back only when
        // its own end byte arrives.
        assertNull(decoder.decodePacket(new byte[]{0x7d, 0x09}));
        assertArrayEquals(new byte[]{0x09}, decoder.decodePacket(new byte[]{0x7f}));
    }

    @Test
    public void badEscapeDropsTheFrameUntilTheNextStart() {
        FirmwareMessageDecoder decoder = new FirmwareMessageDecoder();

        // 0x7E followed by 0x10 would restore 0x30, which is outside 0x7D to 0x7F. The whole frame
        // is therefore discarded and its end byte yields nothing, while the following frame still
        // decodes to 0x03.
        assertNull(decoder.decodePacket(new byte[]{0x7d, 0x01, 0x7e, 0x10, 0x02, 0x7f}));
        assertArrayEquals(new byte[]{0x03}, decoder.decodePacket(new byte[]{0x7d, 0x03, 0x7f}));
    }
}
