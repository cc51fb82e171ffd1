/*
 * Runs FirmwareDownloadManager's firmware check against the local cloud and compares the status
 * codes it reports, in order, with an expected list. It also inspects the files and settings the
 * check leaves behind. The cases are a production check that downloads and stores the image, a
 * development check that reads the firmware list, an offline check that falls back to cached
 * values, and refused tokens.
 */
package com.garvefen.iwoc.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvefen.iwoc.AppHarness;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FirmwareCheckTest extends AppHarness {

    private FirmwareDownloadManager manager() {
        return FirmwareDownloadManager.getInstance(app);
    }

    private SharedPreferences settings() {
        // The manager's settings store, opened under the same name and mode to read back the saved
        // version and release notes.
        return app.getSharedPreferences("IWOC_SETTINGS", Context.MODE_PRIVATE);
    }

    @Test
    public void productionCheckDownloadsTheFirmwareAndSavesItsVersion() throws Exception {
        FirmwareDownloadManager manager = manager();

        assertEquals(Arrays.asList(101, 103, 109, 111, 200), check(manager, 5));
        // The stored copy must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(FIRMWARE, "FW000013.B64").toPath()),
                Files.readAllBytes(app.getFileStreamPath("FW000013.B64").toPath()));
        assertEquals(SERVED_VERSION, settings().getString("FW000013VERSION", ""));
        assertEquals(new String(Files.readAllBytes(new File(FIRMWARE, "FW000013.notes").toPath())).trim(),
                settings().getString("FW000013REL_NOTES", ""));

        // After the stored image is deleted, a second check reports a shorter code sequence and
        // writes no file, so a version already saved is not downloaded again.
        app.getFileStreamPath("FW000013.B64").delete();
        assertEquals(Arrays.asList(101, 103, 200), check(manager, 3));
        assertFalse(app.getFileStreamPath("FW000013.B64").exists());
    }

    @Test
    public void developmentCheckGetsTheFirmwareList() {
        // The flavor is read from a system property, so it is set before the manager is obtained.
        System.setProperty("iwoc.flavor", "development");
        FirmwareDownloadManager manager = manager();

        assertEquals(Arrays.asList(101, 113), check(manager, 2));
        assertEquals(SERVED_VERSION, manager.getFirmwareDownloadManagerStatus().getDevOnlyBASFirmwareInfoList()
                .getFirmwareList().get(0).getVersionFriendly());
    }

    @Test
    public void offlineCheckLoadsTheCachedVersion() {
        // The cached version and notes are written before going offline, so the check has
        // something to load.
        settings().edit().putString("FW000013VERSION", "1.2.9").putString("FW000013REL_NOTES", "cached notes").commit();
        phone.goOffline();
        FirmwareDownloadManager manager = manager();

        assertEquals(Arrays.asList(112), check(manager, 1));
        assertEquals("1.2.9", manager.getFirmwareDownloadManagerStatus().getBASFirmwareInfo(0).getVersion());
        assertEquals("cached notes", manager.getFirmwareDownloadManagerStatus().getBASFirmwareInfo(0).getReleaseNotes());
        assertTrue(manager.isCachedFirmwareAvailable());
    }

    @Test
    public void refusedTokenFailsAfterThreeAttempts() {
        cloud.setIssuingTokens(false);
        FirmwareDownloadManager manager = manager();

        assertEquals(Arrays.asList(102), check(manager, 1));
        // Counts the manager's retry log lines: two retries after the first refusal make three
        // token attempts in all.
        long attempts = ShadowLog.getLogsForTag("FirmwareDownloadManager").stream()
                .filter(log -> log.msg.startsWith("try again")).count();
        assertEquals(2, attempts);
        assertFalse(manager.isCachedFirmwareAvailable());
    }

    @Test
    public void developmentCheckWithRefusedTokenFallsBackToTheCache() {
        System.setProperty("iwoc.flavor", "development");
        cloud.setIssuingTokens(false);

        // The development check is expected to end with the same code the offline test gets when
        // it loads the cache.
        assertEquals(Arrays.asList(102, 112), check(manager(), 2));
    }
}
