/*
 * Drives the device info screen for one fan on 1.2.0 while the cloud serves 1.3.0. Setup opens the
 * app, waits for the update offer, taps the fan and checks that DeviceInfoFragment is shown. One
 * test edits the write delay and connection priority, sends the image, queries missing blocks,
 * then leaves and expects the connection closed. The other asks for reboot and update before the
 * image is complete and expects a failure message with the version unchanged.
 */
package com.garvefen.iwoc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.widget.EditText;
import android.widget.Spinner;

import com.garvefen.iwoc.stubs.IwocDevice;
import com.garvefen.iwoc.ui.fragments.DeviceInfoFragment;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import static com.garvefen.iwoc.protos.FirmwareUpdateMessages.firmwareUpdateMessage.UPDATE_COMMAND.EVALUATE_FIRMWARE_READY;
import static com.garvefen.iwoc.protos.FirmwareUpdateMessages.firmwareUpdateMessage.UPDATE_COMMAND.REBOOT_AND_UDPATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceInfoTest extends AppHarness {

    private IwocDevice fan;

    @Before
    public void openTheFansInfo() throws Exception {
        fan = device("AA:BB:CC:DD:EE:01", -60, "1.2.0");
        startAndAllowLocation();
        // [Update] appears only once the fan's version has been read and found behind 1.3.0, so
        // the tap happens after that query.
        assertTrue(phone.waitFor(15_000, () -> shows("[Update]")));
        assertTrue(phone.tap("Fan 01"));
        phone.run(500);
        assertTrue(((MainActivity) phone.getActivity()).getSupportFragmentManager()
                .findFragmentById(android.R.id.content) instanceof DeviceInfoFragment);
    }

    private BluetoothGatt lastConnection() {
        // Each connect leaves a BluetoothGatt on the device's shadow, and the last one is the
        // screen's current connection.
        List<BluetoothGatt> connections = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01")).getBluetoothGatts();
        return connections.get(connections.size() - 1);
    }

    @Test
    public void controlsActOnTheDevicesUpdateAndLeavingDisconnects() {
        EditText writeDelay = phone.getActivity().findViewById(R.id.fwWriteDelayEdittext);
        // The field starts at 5.
        assertEquals("5", writeDelay.getText().toString());
        writeDelay.setText("2000");
        writeDelay.setText("");
        writeDelay.setText("90000");
        writeDelay.setText("99999999999");
        ((Spinner) phone.getActivity().findViewById(R.id.bleConnectionPrioritySpinner)).setSelection(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
        phone.run(500);

        assertTrue(phone.tap("Send firmware image"));
        assertTrue(phone.waitFor(10_000, () -> fan.getReceivedBlockNumbers().size() == 1));
        // The first block arrives at t0. At 2000 ms per block, the next comes at t0+2000, inside
        // the 3000 ms run, and a third would need t0+4000, so the count is 2.
        phone.run(3_000);
        // One block each 2000 ms: the empty field, 90000 and 99999999999 left the delay as it was.
        assertEquals(2, fan.getReceivedBlockNumbers().size());
        // The spinner position is used as the priority value, so selecting LOW_POWER's index must
        // reach the connection.
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER, shadowOf(lastConnection()).getConnectionPriority());

        assertTrue(phone.tap("Query missing blocks"));
        phone.run(1_500);
        // The second command the fan received is the one sent by the query tap.
        assertEquals(EVALUATE_FIRMWARE_READY, fan.getReceivedCommands().get(1));

        phone.getActivity().onBackPressed();
        phone.run(500);
        // Going back closes the GATT connection and returns to the list with the fan and the
        // banner.
        assertTrue(shadowOf(lastConnection()).isClosed());
        assertTrue(shows("Fan 01 | AA:BB:CC:DD:EE:01"));
        assertTrue(shows("New updates available"));
    }

    @Test
    public void rebootAndUpdateBeforeTheImageIsCompleteIsRefused() {
        ((EditText) phone.getActivity().findViewById(R.id.fwWriteDelayEdittext)).setText("1000");
        assertTrue(phone.tap("Send firmware image"));
        assertTrue(phone.waitFor(10_000, () -> fan.getReceivedBlockNumbers().size() == 2));

        assertTrue(phone.tap("Send reboot and update"));
        assertTrue(phone.waitFor(5_000, () -> shows("The update did not succeed. Please restart the app and try again.")));
        // The command does reach the fan, yet the fan stays on 1.2.0 and the app reports failure.
        assertTrue(fan.getReceivedCommands().contains(REBOOT_AND_UDPATE));
        assertEquals("1.2.0", fan.getVersion());
    }
}
