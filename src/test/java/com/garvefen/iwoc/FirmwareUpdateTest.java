/*
 * Drives the app's firmware update against one fan on version 1.2.0, from the Update tap to the
 * row showing the new version. It checks the updater's recovery paths through the fan's logs of
 * received block numbers and commands: lost blocks, BUSY, TOO_MANY_MISSING_BLOCKS and FLASH_ERROR
 * answers, a dropped link and failed connections. Most tests set the fan's faults before calling
 * pressUpdate, so the faults are in place before the first block is sent. The last test sets its
 * failures only after the Update button has appeared.
 */
package com.garvefen.iwoc;

import com.garvefen.iwoc.stubs.IwocDevice;

import org.junit.Before;
import org.junit.Test;

import java.util.Collections;

import static com.garvefen.iwoc.protos.FirmwareUpdateMessages.firmwareUpdateMessage.UPDATE_COMMAND.ERASE_START;
import static com.garvefen.iwoc.protos.FirmwareUpdateMessages.firmwareUpdateMessage.UPDATE_COMMAND.EVALUATE_FIRMWARE_READY;
import static com.garvefen.iwoc.protos.FirmwareUpdateMessages.serverMessage.UPDATE_STATUS.BUSY;
import static com.garvefen.iwoc.protos.FirmwareUpdateMessages.serverMessage.UPDATE_STATUS.FLASH_ERROR;
import static com.garvefen.iwoc.protos.FirmwareUpdateMessages.serverMessage.UPDATE_STATUS.TOO_MANY_MISSING_BLOCKS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FirmwareUpdateTest extends AppHarness {

    /**
     * Row text expected once the update has finished; every successful test waits for it with the
     * same 60 second limit.
     */
    private static final String UPDATED = "Fan 01 | AA:BB:CC:DD:EE:01 | Current version: 1.3.0 | <ic_check_mark>";

    private IwocDevice fan;

    @Before
    public void fanBehindTheCloud() throws Exception {
        fan = device("AA:BB:CC:DD:EE:01", -60, "1.2.0");
    }

    /**
     * Tapping before the button exists would fail the tap assertion, so this first waits up to 15
     * seconds for it to be shown.
     */
    private void pressUpdate() throws Exception {
        startAndAllowLocation();
        assertTrue(phone.waitFor(15_000, () -> shows("[Update]")));
        assertTrue(phone.tap("Update"));
    }

    /**
     * Counts one block number in the fan's ordered log, which keeps resends, so 1 means the block
     * went once and 2 means it was sent again.
     */
    private int timesSent(int blockNumber) {
        return Collections.frequency(fan.getReceivedBlockNumbers(), blockNumber);
    }

    @Test
    public void updateButtonInstallsTheServedFirmware() throws Exception {
        pressUpdate();
        assertTrue(phone.waitFor(5_000, () -> shows("[Queued (disabled)]")));
        assertTrue(phone.waitFor(10_000, () -> shows("[Updating (disabled)]")));

        assertTrue(phone.waitFor(60_000, () -> shows(UPDATED)));
        assertEquals(SERVED_VERSION, fan.getVersion());
        // Block 1 arriving only once shows the image went through in a single pass with no
        // restart.
        assertEquals(1, timesSent(1));
    }

    @Test
    public void lostBlocksAreSentAgain() throws Exception {
        // Blocks 3 and 7 are dropped the first time they arrive, so the readiness check reports
        // them as missing. The expected counts are 2 for each of them and 1 for a neighbour such
        // as 4, which shows that only the missing blocks are resent.
        fan.loseBlocks(3, 7);
        pressUpdate();

        assertTrue(phone.waitFor(60_000, () -> shows(UPDATED)));
        assertEquals(2, timesSent(3));
        assertEquals(2, timesSent(7));
        assertEquals(1, timesSent(4));
    }

    @Test
    public void busyDeviceGetsTheWholeImageAgainFromTheFirstBlock() throws Exception {
        // Queued answers are used up one per command, so only the first readiness check gets BUSY
        // and later ones are answered normally. Block 1 arriving twice means the image was resent
        // from its start.
        fan.answer(EVALUATE_FIRMWARE_READY, BUSY);
        pressUpdate();

        assertTrue(phone.waitFor(60_000, () -> shows(UPDATED)));
        assertEquals(2, timesSent(1));
    }

    @Test
    public void tooManyMissingBlocksErasesAndSendsTheWholeImageAgain() throws Exception {
        fan.answer(EVALUATE_FIRMWARE_READY, TOO_MANY_MISSING_BLOCKS);
        pressUpdate();

        assertTrue(phone.waitFor(60_000, () -> shows(UPDATED)));
        assertEquals(2, timesSent(1));
        // ERASE_START arriving twice shows the flash was erased again before the second pass.
        assertEquals(2, Collections.frequency(fan.getReceivedCommands(), ERASE_START));
    }

    @Test
    public void sixthFlashErrorGivesUpWithTheErrorDialog() throws Exception {
        // Six queued FLASH_ERROR answers cover every readiness check the updater makes. Six checks
        // are expected before it gives up, and the fan must still report 1.2.0.
        fan.answer(EVALUATE_FIRMWARE_READY, FLASH_ERROR, FLASH_ERROR, FLASH_ERROR, FLASH_ERROR, FLASH_ERROR, FLASH_ERROR);
        pressUpdate();

        assertTrue(phone.waitFor(60_000, () -> shows("The update did not succeed. Please restart the app and try again.")));
        assertTrue(shows("= dialog\n<ic_baf_logo_yellow_45>\nError"));
        assertEquals(6, Collections.frequency(fan.getReceivedCommands(), EVALUATE_FIRMWARE_READY));
        assertEquals("1.2.0", fan.getVersion());
    }

    @Test
    public void droppedConnectionIsMadeAgainAndTheTransferGoesOn() throws Exception {
        // The fan drops the link with a GATT error just after storing block 5. Blocks 1 and 5 each
        // counted once means the updater reconnected and went on from there instead of starting
        // over.
        fan.dropConnectionAtBlock(5);
        pressUpdate();

        assertTrue(phone.waitFor(60_000, () -> shows(UPDATED)));
        assertEquals(1, timesSent(1));
        assertEquals(1, timesSent(5));
    }

    @Test
    public void thirdFailedConnectionMarksTheDeviceLost() throws Exception {
        startAndAllowLocation();
        assertTrue(phone.waitFor(15_000, () -> shows("[Update]")));
        // Set after the button appears, so the earlier scan and version read still succeed. The
        // next three connection attempts each fail after half a second, and the row must fall back
        // to the weak-signal state with no block ever sent.
        fan.failConnections(3);
        assertTrue(phone.tap("Update"));

        assertTrue(phone.waitFor(30_000, () -> shows("Fan 01 | AA:BB:CC:DD:EE:01 | Weak signal <ic_weak_signal>")));
        assertTrue(fan.getReceivedBlockNumbers().isEmpty());
    }
}
