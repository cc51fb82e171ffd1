/*
 * Renders DevicesQueueAdapter in a RecyclerView laid out at 1000 by 2000 pixels, then reads the
 * header row and one row per device. The header text follows the adapter's queue flag, and each
 * row's signal icon follows that device's signal strength.
 */
package com.garvefen.iwoc.ui.adapters;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.iwoc.R;
import com.garvefen.iwoc.models.BleDeviceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicesQueueAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds two devices, one at -20 and one at -85, then forces measure and layout so the rows
     * exist as children without an activity.
     */
    private RecyclerView show(boolean areDevicesInQueue) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(new DevicesQueueAdapter(app, Arrays.asList(
                new BleDeviceData(app, adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), -20),
                new BleDeviceData(app, adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"), -85)), areDevicesInQueue));
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int icon(View row) {
        // Reads the resource the row's signal image was created from, through Robolectric's
        // drawable shadow, so the icon can be compared by id.
        return shadowOf(((ImageView) row.findViewById(R.id.rssiImage)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void headerSaysQueueAndRowsShowEachDeviceWithItsSignal() {
        RecyclerView queue = show(true);

        // A header plus two device rows; the 2000 pixel height is expected to fit all three.
        assertEquals(3, queue.getChildCount());
        assertEquals("Queue", text(queue.getChildAt(0), R.id.headerText));
        assertEquals("AA:BB:CC:DD:EE:01", text(queue.getChildAt(1), R.id.deviceId));
        // A signal of -20 is expected to give the four-bar icon, and -85 the weak-signal icon.
        assertEquals(R.drawable.ic_rssi_4_bar, icon(queue.getChildAt(1)));
        assertEquals("AA:BB:CC:DD:EE:02", text(queue.getChildAt(2), R.id.deviceId));
        assertEquals(R.drawable.ic_weak_signal, icon(queue.getChildAt(2)));

        // With the flag false, the same list is headed "Not in queue".
        assertEquals("Not in queue", text(show(false).getChildAt(0), R.id.headerText));
    }
}
