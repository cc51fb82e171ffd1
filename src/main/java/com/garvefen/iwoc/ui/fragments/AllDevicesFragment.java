/*
 * Builds and drives the list of scanned BLE devices as a plain object rather than a framework
 * fragment. Its constructor injects DeviceManager, inflates the layout and fills an
 * AllDevicesAdapter from the manager's current list. It then subscribes so each BleDeviceData the
 * manager emits reaches the adapter's updateList. A clicked item asks the manager to queue a
 * firmware update and, once accepted, the device is marked queued. The owner must call cleanup to
 * end the subscription.
 */
package com.garvefen.iwoc.ui.fragments;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.garvefen.iwoc.IwocApplication;
import com.garvefen.iwoc.R;
import com.garvefen.iwoc.databinding.FragmentAllDevicesBinding;
import com.garvefen.iwoc.managers.DeviceManager;
import com.garvefen.iwoc.models.BleDeviceData;
import com.garvefen.iwoc.models.bleGattCallbacks.FirmwareUpdateCallback;
import com.garvefen.iwoc.ui.adapters.AllDevicesAdapter;
import com.garvefen.iwoc.ui.other.SmartInsetDividerItemDecoration;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import javax.inject.Inject;

/**
 * This class controls the view for all devices we find during a BLE scan. It is responsible for
 * showing the devices in a list, as well as allowing the user to trigger a firmware update.
 */
public class AllDevicesFragment implements AdapterView.OnItemClickListener {

    /**
     * Passed to DeviceManager.subscribe as this subscriber's name.
     */
    private static final String TAG = AllDevicesFragment.class.getSimpleName();

    @Inject
    DeviceManager deviceManager;

    private FragmentAllDevicesBinding mBinding;
    private Context mContext;
    private AllDevicesAdapter mAllDevicesAdapter;
    /**
     * Set in the constructor and disposed only by cleanup.
     */
    private Disposable mDeviceManagerDisposable;

    private boolean mLoggingOn = true;

    /**
     * Forwards each device the manager emits to the adapter, so it relies on mAllDevicesAdapter
     * existing before the subscription starts.
     */
    private Consumer<BleDeviceData> mBleDeviceDataConsumer = new Consumer<BleDeviceData>() {
        @Override
        public void accept(BleDeviceData bleDeviceData) throws Exception {
            mAllDevicesAdapter.updateList(bleDeviceData);
        }
    };

    AllDevicesFragment(@NonNull final Context context, @NonNull final LayoutInflater inflater, @Nullable final ViewGroup container) {
        // Injection comes first because setupRecyclerView and the subscription both use
        // deviceManager.
        IwocApplication.getApplicationComponent().inject(this);
        mContext = context;
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_all_devices, container, false);

        // Runs before subscribing, so the consumer already has an adapter to update.
        setupRecyclerView();

        // Subscribe to any changes to the device list provided by the device manager
        mDeviceManagerDisposable = deviceManager.subscribe(TAG, mBleDeviceDataConsumer);
    }

    private void setupRecyclerView() {
        RecyclerView allDevicesRecyclerView = mBinding.allDevicesRecyclerView;

        // Customize recycler view divider
        final Drawable dividerDrawable = ContextCompat.getDrawable(mContext, R.drawable.divider_recyclerview);
        final SmartInsetDividerItemDecoration dividerItemDecoration = new SmartInsetDividerItemDecoration(
                dividerDrawable,
                0
        );
        allDevicesRecyclerView.addItemDecoration(dividerItemDecoration);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        allDevicesRecyclerView.setLayoutManager(layoutManager);

        // Starts from the manager's current list and passes this object as the click listener, so
        // clicks come back to onItemClick.
        mAllDevicesAdapter = new AllDevicesAdapter(mContext, deviceManager.getBleDeviceDataList(), this);
        allDevicesRecyclerView.setAdapter(mAllDevicesAdapter);

        // Disable change animations
        ((SimpleItemAnimator) allDevicesRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    public FragmentAllDevicesBinding getBinding() {
        return mBinding;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The position goes to the adapter's getDevice unchanged, and the device it returns goes
        // straight to an update request.
        onUpdateButtonClick(mAllDevicesAdapter.getDevice(position));
    }

    private void onUpdateButtonClick(BleDeviceData bleDeviceData) {
        // Only when updateFirmware returns true does the device show indeterminate progress and
        // the queued status; on false nothing changes.
        if (deviceManager.updateFirmware(
                bleDeviceData,
                new FirmwareUpdateCallback(mContext, bleDeviceData)
        )) {
            // Indicate to the user the update was queued successfully
            bleDeviceData.setUpdatePercentageComplete(BleDeviceData.INDETERMINATE_PROGRESS);
            bleDeviceData.setFwUpdateStatus(mContext.getString(R.string.queued));
        }
    }

    /**
     * This function cleans up resources used by this fragment
     */
    public void cleanup() {
        // A second call finds the disposable already disposed and skips it.
        if (mDeviceManagerDisposable != null && !mDeviceManagerDisposable.isDisposed()) {
            mDeviceManagerDisposable.dispose();
        }
    }
}
