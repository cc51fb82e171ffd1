/*
 * Screen for driving one device's firmware update by hand. The host must call setBleDeviceData
 * before the view is created; it stores the device and subscribes to status updates, which are
 * only logged. onViewCreated builds a FirmwareUpdateCallback for that device. It wires buttons to
 * query missing blocks, send the reboot-and-update command, or start the upload through
 * DeviceManager, plus a write-delay field and a priority spinner that write into the callback.
 * onDestroy disconnects and disposes.
 */
package com.garvefen.iwoc.ui.fragments;

import android.bluetooth.BluetoothGatt;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.garvefen.iwoc.IwocApplication;
import com.garvefen.iwoc.R;
import com.garvefen.iwoc.databinding.FragmentDeviceInfoBinding;
import com.garvefen.iwoc.managers.DeviceManager;
import com.garvefen.iwoc.models.BleDeviceData;
import com.garvefen.iwoc.models.bleGattCallbacks.FirmwareUpdateCallback;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Locale;

import javax.inject.Inject;

/**
 * This class manages the device info view. The purpose of this view is to provide the user precise
 * control over the firmware update process. It provides the user with certain options to interact
 * with the device, as well as options to update certain device settings.
 */
public class DeviceInfoFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {
    private static final String TAG = DeviceInfoFragment.class.getSimpleName();

    /**
     * Exclusive upper bound on the write delay: a typed value of 90000 or more is ignored.
     */
    private static final int MAX_MILLISECOND_COUNT = 90_000;

    @Inject
    DeviceManager deviceManager;

    private FragmentDeviceInfoBinding mBinding;
    private BleDeviceData mBleDeviceData;
    /**
     * Created in onViewCreated and used by every control handler.
     */
    private FirmwareUpdateCallback mCallback;

    private boolean mLoggingOn = true;

    /**
     * Set by setBleDeviceData and disposed in cleanUp.
     */
    private Disposable deviceDisposable;

    /**
     * Logs each status value when mLoggingOn is true; nothing on screen changes.
     */
    private final Consumer<Integer> mBleDeviceDataStatusConsumer = new Consumer<Integer>() {
        @Override
        public void accept(Integer status) throws Exception {
            if (mLoggingOn) Log.e(TAG, "accept " + status);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Injected here, before any click can reach deviceManager.
        IwocApplication.getApplicationComponent().inject(this);

        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_device_info, container, false);
        return mBinding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Built for whatever device was set beforehand; if none was set, the callback receives
        // null.
        mCallback = new FirmwareUpdateCallback(getContext(), mBleDeviceData);
        setupView();
    }

    private void updateScreen() {
        mBinding.fwWriteDelayEdittext.setText(String.format(Locale.US, "%d", mCallback.getFwWriteDelayMilliseconds()));
        mBinding.bleConnectionPrioritySpinner.setSelection(mCallback.getBluetoothConnectionPriority());
    }

    private void createDeviceObservableForDevice(BleDeviceData device) {
        // Passes TAG as the subscriber name; cleanUp ends the returned Disposable.
        deviceDisposable = device.subscribeToStatusUpdates(TAG, mBleDeviceDataStatusConsumer);
    }

    private void setupView() {
        setupClickListeners();
    }

    private void setupClickListeners() {
        setupQueryMissingBlocksButton();
        setupSendRebootAndUpdateCommandButton();
        setupSendFwImageButton();
        setupFwWriteDelayEditText();
        setupConnectionPrioritySpinner();
    }


    private void setupQueryMissingBlocksButton() {
        mBinding.queryMissingBlocksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.queryForMissingBlocks();
            }
        });
    }

    private void setupSendRebootAndUpdateCommandButton() {
        mBinding.sendRebootAndUpdateCommandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.sendRebootAndUpdateCommand();
            }
        });
    }

    private void setupSendFwImageButton() {
        mBinding.sendFwImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same callback that the delay field and spinner configure, so those
                // settings apply to this upload.
                deviceManager.updateFirmware(
                        mBleDeviceData,
                        mCallback
                );
            }
        });
    }

    private void setupFwWriteDelayEditText() {
        mBinding.fwWriteDelayEdittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text keeps the last delay, so clearing the field does not reset it.
                if (s.length() == 0) {
                    return;
                }
                try {
                    int value = Integer.parseInt(s.toString());
                    // Example: "1500" sets 1500 ms, while "90000" is dropped and the previous
                    // delay stays.
                    if (value < MAX_MILLISECOND_COUNT) {
                        mCallback.setFwWriteDelayMilliseconds(value);
                    }
                } catch (NumberFormatException e) {
                    // So does a number too long for an int.
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Filled after the watcher is attached, so this initial text passes through onTextChanged
        // and stores the callback's own value back.
        mBinding.fwWriteDelayEdittext.setText(String.format(Locale.US, "%d", mCallback.getFwWriteDelayMilliseconds()));
    }

    private void setupConnectionPrioritySpinner() {
        mBinding.bleConnectionPrioritySpinner.setOnItemSelectedListener(this);
        ArrayAdapter<CharSequence> connectionPriorityAdapter = ArrayAdapter.createFromResource(
                getContext(),
                R.array.connection_priority_array,
                android.R.layout.simple_spinner_item
        );
        connectionPriorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mBinding.bleConnectionPrioritySpinner.setAdapter(connectionPriorityAdapter);
        // The priority value serves as the spinner index: BluetoothGatt's BALANCED, HIGH and
        // LOW_POWER are 0, 1 and 2, matching the index mapping in onItemSelected.
        mBinding.bleConnectionPrioritySpinner.setSelection(mCallback.getBluetoothConnectionPriority());
    }

    public BleDeviceData getBleDeviceData() {
        return mBleDeviceData;
    }

    /**
     * Must come before the view is created; each call subscribes to the given device and stores
     * the new Disposable.
     */
    public void setBleDeviceData(BleDeviceData bleDeviceData) {
        mBleDeviceData = bleDeviceData;

        createDeviceObservableForDevice(mBleDeviceData);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup waits for onDestroy, so the GATT link and the subscription outlive
        // onDestroyView.
        cleanUp();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Spinner indexes 0 to 2 map one-to-one onto priorities. Any other index falls back to
        // balanced.
        switch (i) {
            case 0:
                mCallback.setBluetoothConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                break;
            case 1:
                mCallback.setBluetoothConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                break;
            case 2:
                mCallback.setBluetoothConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
                break;
            default:
                mCallback.setBluetoothConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    private void cleanUp() {
        // Disconnects the GATT server through the callback, if the view made one, then drops the
        // status subscription.
        if (mCallback != null) {
            mCallback.disconnectGattServer();
        }

        // Skips a subscription that is missing or already disposed.
        if(deviceDisposable != null && !deviceDisposable.isDisposed()) {
            deviceDisposable.dispose();
        }
    }
}
