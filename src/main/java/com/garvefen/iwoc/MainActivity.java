package com.garvefen.iwoc;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.garvefen.iwoc.managers.DeviceManager;
import com.garvefen.iwoc.managers.FirmwareDownloadManager;
import com.garvefen.iwoc.network.BleDeviceDiscoverer;
import com.garvefen.iwoc.ui.adapters.AllDevicesAdapter;
import com.garvefen.iwoc.ui.fragments.BaseFragment;
import com.garvefen.iwoc.ui.fragments.DeviceInfoFragment;
import com.garvefen.iwoc.ui.fragments.MainFragment;
import com.garvefen.iwoc.utils.LocationServicesUtils;

import javax.inject.Inject;

/**
 * Hosts the main screen, and the device info screen over it. Scanning starts once the location
 * permission is granted.
 */
public class MainActivity extends AppCompatActivity
        implements BaseFragment.BackStackInterface, LocationServicesUtils.RequestPermissionCallback {

    @Inject
    BleDeviceDiscoverer bleDeviceDiscoverer;
    @Inject
    DeviceManager deviceManager;
    @Inject
    LocationServicesUtils locationServicesUtils;
    @Inject
    FirmwareDownloadManager firmwareDownloadManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IwocApplication.getApplicationComponent().inject(this);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MainFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        locationServicesUtils.checkPermissionAndShowDialogIfNotGranted(this, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        locationServicesUtils.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void granted() {
        bleDeviceDiscoverer.startDiscovery();
        deviceManager.startListeningForDevices();
    }

    @Override
    public void denied() {
        // The dialog comes back, so that its next tap can lead to the app's settings.
        locationServicesUtils.checkPermissionAndShowDialogIfNotGranted(this, this);
    }

    @Override
    public void setSelectedFragment(BaseFragment fragment) {
        // Back is left to the fragment back stack, which needs nothing from here.
    }

    /**
     * A tap on a device row (android:onClick in list_item_all_devices) opens that device's info
     * screen over the main screen, which is only hidden, so that back shows it as it was.
     */
    public void showDeviceInfo(View row) {
        RecyclerView list = (RecyclerView) row.getParent();
        DeviceInfoFragment deviceInfoFragment = new DeviceInfoFragment();
        deviceInfoFragment.setBleDeviceData(((AllDevicesAdapter) list.getAdapter()).getDevice(list.getChildAdapterPosition(row)));
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .hide(fragmentManager.findFragmentById(android.R.id.content))
                .add(android.R.id.content, deviceInfoFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * A tap on the "new updates available" control (android:onClick in
     * new_updates_available_control) shows which versions are available, with their release notes.
     */
    public void showUpdateAlert(View control) {
        if (firmwareDownloadManager.isFirmwareUpdateAvailable()) {
            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme))
                    .setMessage(firmwareDownloadManager.buildFirmwareUpdateMessage()
                            + Constants.NEWLINE + firmwareDownloadManager.getReleaseNotes())
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            bleDeviceDiscoverer.cleanUp();
            deviceManager.cleanup();
            firmwareDownloadManager.cleanup();
        }
    }
}
