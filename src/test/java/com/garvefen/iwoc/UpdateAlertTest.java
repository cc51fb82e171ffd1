/*
 * Checks the "New updates available" control. With a fan on 1.2.0, tapping it opens a dialog
 * giving the served version and its release notes. With a fan already on the served version, the
 * download manager reports no update.
 */
package com.garvefen.iwoc;

import com.garvefen.iwoc.managers.FirmwareDownloadManager;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UpdateAlertTest extends AppHarness {

    @Test
    public void tappingNewUpdatesShowsTheVersionAndReleaseNotes() throws Exception {
        device("AA:BB:CC:DD:EE:01", -60, "1.2.0");
        startAndAllowLocation();
        assertTrue(phone.waitFor(15_000, () -> shows("New updates available")));

        assertTrue(phone.tap("New updates available"));
        phone.run(500);
        assertTrue(shows("= dialog"));
        assertTrue(shows("Firmware 1.3.0 is available for your devices."));
        assertTrue(shows("Steadier connection to the wall control"));
    }

    @Test
    public void noUpdateIsAvailableWhenEveryDeviceIsCurrent() throws Exception {
        device("AA:BB:CC:DD:EE:01", -60, SERVED_VERSION);
        startAndAllowLocation();
        // The check mark shows the fan's version was read and compared before the manager is
        // asked.
        assertTrue(phone.waitFor(15_000, () -> shows("<ic_check_mark>")));

        assertFalse(FirmwareDownloadManager.getInstance(app).isFirmwareUpdateAvailable());
    }
}
