/*
 * Checks the main screen's device list against fans with chosen addresses, signal strengths and
 * versions. It covers which fans are listed, queried, shown as weak or lost, and offered the
 * update against the served 1.3.0. Further tests check three things. First, rebuilding the main
 * screen, or closing screens before their views exist, leaves the device manager's emitter list
 * the same size. Second, a denied location permission is saved and the next tap opens the app's
 * settings. Third, Bluetooth state broadcasts stop and restart the scan.
 */
package com.garvefen.iwoc;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.garvefen.iwoc.stubs.IwocDevice;
import com.garvefen.iwoc.ui.fragments.DeviceInfoFragment;
import com.garvefen.iwoc.ui.fragments.MainFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DevicesTest extends AppHarness {

    private ShadowBluetoothLeScanner scanner() {
        // The shadow of the default adapter's LE scanner lists the scans the app has running.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    @Test
    public void devicesInRangeAreListedAndQueriedStrongestFirst() throws Exception {
        // Fans 01, 02 and 03 are at -75, -70 and -60 on 1.1.0, 1.2.0 and 1.3.0, so each shown
        // version reveals which fan has been queried.
        device("AA:BB:CC:DD:EE:01", -75, "1.1.0");
        device("AA:BB:CC:DD:EE:02", -70, "1.2.0");
        device("AA:BB:CC:DD:EE:03", -60, "1.3.0");
        startAndAllowLocation();

        assertTrue(phone.waitFor(10_000, () -> shows("Devices in range: 3")));
        assertTrue(shows("Fan 01 | AA:BB:CC:DD:EE:01"));
        // The first one found is queried at once; of the two queued after it, -60 goes first.
        assertTrue(phone.waitFor(10_000, () -> shows("Current version: 1.3.0")));
        // With 1.1.0 already shown, fan 01 must have been the one queried at once; fan 02, the
        // weaker of the two queued at -70, comes last.
        assertTrue(shows("Current version: 1.1.0"));
        // While the other two show versions, fan 02 is still waiting, so it shows two bars and an
        // unknown version.
        assertTrue(shows("Fan 02 | AA:BB:CC:DD:EE:02 | Ready to connect <ic_rssi_2_bar> | Current version: unknown"));
        assertTrue(phone.waitFor(10_000, () -> shows("Current version: 1.2.0")));
    }

    @Test
    public void weakDeviceIsListedButNotQueried() throws Exception {
        // At -85 the fan is listed with the weak signal icon.
        IwocDevice weak = device("AA:BB:CC:DD:EE:01", -85, "1.2.0");
        startAndAllowLocation();

        assertTrue(phone.waitFor(10_000, () -> shows("AA:BB:CC:DD:EE:01 | Weak signal <ic_weak_signal>")));
        phone.run(5_000);
        assertTrue(shows("Current version: unknown"));
        // Five seconds later, still no version has been read and no GATT connection was ever
        // opened to it.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01")).getBluetoothGatts().isEmpty());
    }

    @Test
    public void deviceUnseenForThirtySecondsIsLost() throws Exception {
        IwocDevice leaving = device("AA:BB:CC:DD:EE:01", -60, "1.2.0");
        startAndAllowLocation();
        // At -60 the fan shows three bars, and 1.2.0 behind 1.3.0 gives the update button.
        assertTrue(phone.waitFor(10_000, () -> shows("Ready to connect <ic_rssi_3_bar> | Current version: 1.2.0 | [Update]")));

        // Seen again and again in its first 30 s, then gone.
        phone.run(10_000);
        leaving.setAdvertising(false);
        phone.run(25_000);
        // Advertising stopped at 10 s and the clock is now at 35 s, so the last sighting was about
        // 25 s ago, under 30, and the fan is not yet weak.
        assertFalse(shows("Weak signal"));
        // Within the next 10 s the 30 s mark passes, and the fan turns weak with its update button
        // disabled but its version kept.
        assertTrue(phone.waitFor(10_000, () -> shows("Weak signal <ic_weak_signal> | Current version: 1.2.0 | [Update (disabled)]")));
    }

    @Test
    public void deviceBehindTheCloudVersionOffersAnUpdate() throws Exception {
        device("AA:BB:CC:DD:EE:01", -60, "1.2.0");
        device("AA:BB:CC:DD:EE:02", -65, SERVED_VERSION);
        startAndAllowLocation();

        assertTrue(phone.waitFor(15_000, () -> shows("Fan 01 | AA:BB:CC:DD:EE:01 | Ready to connect <ic_rssi_3_bar> | Current version: 1.2.0 | [Update]")));
        // Fan 02 on the served version gets a check mark and no update button.
        assertTrue(phone.waitFor(15_000, () -> shows("Fan 02 | AA:BB:CC:DD:EE:02 | Current version: 1.3.0 | <ic_check_mark>")));
        assertTrue(shows("New updates available"));
        // The banner names the served version.
        assertTrue(shows("Controller firmware update | Version 1.3.0"));
    }

    @Test
    public void deviceOnANewerVersionIsUpToDate() throws Exception {
        device("AA:BB:CC:DD:EE:01", -60, "1.10.0");
        startAndAllowLocation();

        // Up to date only if the parts are compared as numbers, since 10 > 3; compared as text,
        // "1.10.0" would sort before "1.3.0".
        assertTrue(phone.waitFor(15_000, () -> shows("Current version: 1.10.0 | <ic_check_mark>")));
    }

    @Test
    public void rebuiltOrUnbuiltScreensLeaveNoSubscriptionsBehind() throws Exception {
        startAndAllowLocation();
        phone.run(1_000);
        MainActivity activity = (MainActivity) phone.getActivity();
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment main = fragments.findFragmentById(android.R.id.content);
        // Reads the manager's private list by reflection; its size after startup is the baseline
        // the rebuilds must keep.
        List<?> emitters = ReflectionHelpers.getField(activity.deviceManager, "mBleDeviceDataEmitterList");
        int subscribers = emitters.size();

        for (int i = 0; i < 3; i++) {
            // Detach destroys the fragment's view and attach makes a new one, so each round must
            // give back whatever the old view subscribed. commitNow applies each change before the
            // next line runs.
            fragments.beginTransaction().detach(main).commitNow();
            fragments.beginTransaction().attach(main).commitNow();
            phone.run(500);
        }
        assertEquals(subscribers, emitters.size());

        // Screens closed before their view was made.
        for (Fragment early : new Fragment[]{new MainFragment(), new DeviceInfoFragment()}) {
            // Adding and detaching in one commitNow means the view is never made; removing the
            // fragment then must not throw, and that is the whole check.
            fragments.beginTransaction().add(android.R.id.content, early).detach(early).commitNow();
            fragments.beginTransaction().remove(early).commitNow();
        }
    }

    @Test
    public void deniedLocationIsKeptAndTheNextTapOpensTheAppSettings() throws Exception {
        // Every permission request on this phone is denied.
        phone.setAllowingPermissions(false);
        phone.launch();
        assertTrue(phone.waitFor(60_000, () -> phone.tap("OK")));
        phone.run(1_000);

        // The denial is saved under this key in the IWOC_SETTINGS preferences.
        assertTrue(app.getSharedPreferences("IWOC_SETTINGS", Context.MODE_PRIVATE).getBoolean("locationServicesPermissionDeniedKey", false));
        // With location denied, no scan is started.
        assertTrue(scanner().getActiveScans().isEmpty());
        assertTrue(shows("Allow location access"));
        assertTrue(phone.tap("OK"));
        // Runs the main looper so the tap's work finishes before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The intent opens this app's own details page through a package: uri.
        assertEquals("package:com.garvefen.iwoc", settings.getData().toString());
    }

    @Test
    public void bluetoothTurnedOffStopsTheScanAndOnStartsIt() throws Exception {
        startAndAllowLocation();
        phone.run(1_000);
        // Exactly one scan is running after startup.
        assertEquals(1, scanner().getActiveScans().size());

        // A STATE_OFF broadcast, like the one the system sends, must stop the scan; STATE_ON must
        // start exactly one again.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        phone.run(500);
        assertTrue(scanner().getActiveScans().isEmpty());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        phone.run(500);
        assertEquals(1, scanner().getActiveScans().size());
    }
}
