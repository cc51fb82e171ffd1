/*
 * Launches the app and checks that the splash activity hands over to MainActivity. The main
 * screen's content fragment must be MainFragment, with the update control and both recycler views
 * present. The device list must read zero devices with its progress view visible.
 */
package com.garvefen.iwoc;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garvefen.iwoc.ui.fragments.MainFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppHarness {

    @Test
    public void launcherOpensMainScreenWithUpdatePanelAndDeviceList() throws Exception {
        // launch returns the first activity started, which must be the splash screen.
        assertTrue(phone.launch() instanceof SplashActivity);

        assertTrue(phone.waitFor(60_000, () -> phone.getActivity() instanceof MainActivity));
        MainActivity main = (MainActivity) phone.getActivity();
        assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MainFragment);
        assertTrue(main.findViewById(R.id.newUpdatesAvailableControl) != null);
        assertTrue(main.findViewById(R.id.availableUpdatesRecyclerView) instanceof RecyclerView);
        RecyclerView devices = main.findViewById(R.id.allDevicesRecyclerView);
        // Lets posted work run for half a second so the list's child views exist before they are
        // looked up by id.
        phone.run(500);
        assertEquals("Devices in range: 0", ((TextView) devices.findViewById(R.id.numDevices)).getText().toString());
        assertEquals(View.VISIBLE, devices.findViewById(R.id.progress).getVisibility());
    }
}
