/*
 * Feeds a RecyclerView with one header row followed by one row per discovered BLE device from the
 * inherited mList. The header shows the device count and a spinner while the list is empty. Each
 * device row shows name, address, signal bars, firmware version and an update button, whose state
 * comes from the injected FirmwareDownloadManager and the averaged RSSI. Adapter positions are one
 * greater than list indexes because the header comes first, so binding, getDevice and the button
 * clicks all subtract or add one. Each bound row also subscribes to its device's status and
 * firmware-update streams, so it redraws itself as an update progresses.
 */
package com.garvefen.iwoc.ui.adapters;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garvefen.iwoc.IwocApplication;
import com.garvefen.iwoc.R;
import com.garvefen.iwoc.databinding.ListHeaderAllDevicesBinding;
import com.garvefen.iwoc.databinding.ListItemAllDevicesBinding;
import com.garvefen.iwoc.managers.FirmwareDownloadManager;
import com.garvefen.iwoc.models.BleDeviceData;
import com.garvefen.iwoc.models.FirmwareUpdaterStatus;
import com.garvefen.iwoc.utils.Utils;

import io.reactivex.functions.Consumer;

import java.util.List;

import javax.inject.Inject;

/**
 * Adapter for {@link BleDeviceData} List
 */
public class AllDevicesAdapter extends SingleHeaderBaseAdapter<BleDeviceData> {
    private static final String TAG = AllDevicesAdapter.class.getSimpleName();
    /**
     * Package-private so the injector can assign it. It stays null until the constructor's inject
     * call, and setUpdateButton dereferences it, so no row may be bound before construction
     * finishes.
     */
    @Inject
    FirmwareDownloadManager firmwareDownloadManager;

    /**
     * Receives the header-inclusive adapter position of the row whose update button was tapped,
     * the same numbering getDevice expects.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener;

    public AllDevicesAdapter(Context context, List<BleDeviceData> discoveredDevicesList, AdapterView.OnItemClickListener onItemClickListener) {
        super(context, discoveredDevicesList);
        // Runs after super so the base class has its context and list, and before any binding
        // reads firmwareDownloadManager.
        IwocApplication.getApplicationComponent().inject(this);
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        // The codes 2 and 1 must match the view types the base class reports for the header and
        // device rows; any other code throws.
        switch (viewType) {
            case 2: // header
                final ListHeaderAllDevicesBinding header = DataBindingUtil.inflate(LayoutInflater.from(mContext),
                        R.layout.list_header_all_devices, viewGroup, false);
                holder = new HeaderViewHolder(header);
                break;
            case 1: // device item
                final ListItemAllDevicesBinding item = DataBindingUtil.inflate(LayoutInflater.from(mContext),
                        R.layout.list_item_all_devices, viewGroup, false);
                holder = new DeviceViewHolder(item);
                break;
            default:
                throw new RuntimeException("View type " + viewType + " unexpected");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // The count is the device list size, so the header itself is not counted.
            headerHolder.updateNumDevices(mContext.getString(R.string.num_devices, mList.size()));

            // The spinner shows only while no device has been found yet; it is hidden once the
            // first device arrives and the header is rebound.
            if (mList.size() > 0) {
                headerHolder.getBinding().progress.setVisibility(View.GONE);
            } else {
                headerHolder.getBinding().progress.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof DeviceViewHolder) {
            DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
            // Example: adapter position 3 maps to list index 2. An index outside the list skips
            // binding, and the recycled row keeps whatever it showed before.
            position--; // Offset due to header list item
            if (position < mList.size() && position >= 0) {

                BleDeviceData bleDeviceData = mList.get(position);
                deviceHolder.setBleDeviceData(bleDeviceData);
                updateDeviceStatus(deviceHolder, bleDeviceData);

                // Adds the offset back so the click listener gets the adapter position, not the
                // list index.
                deviceHolder.setUpdateButtonClickListener(position + 1);
            }
        }
    }

    /**
     * Name, address and signal are always refreshed. The update button is touched only when the
     * version is known and no update is running, so during an update the button keeps the text the
     * firmware-status consumer gave it.
     */
    private void updateDeviceStatus(DeviceViewHolder deviceHolder, BleDeviceData bleDeviceData) {
        deviceHolder.updateDeviceName(bleDeviceData.getBluetoothDevice().getName());
        deviceHolder.updateDeviceMacId(bleDeviceData.getBluetoothDevice().getAddress());
        deviceHolder.updateRssi(bleDeviceData.getAverageRssi(), bleDeviceData.isConnected());

        String currentVersion = bleDeviceData.getSwVersion();
        // An unknown version shows the localized placeholder and skips the update-button setup
        // entirely.
        if (currentVersion.equals(BleDeviceData.UNKNOWN_SW_VERSION)) {
            deviceHolder.updateCurrentVersion(mContext.getString(R.string.unknown));
        } else {
            deviceHolder.updateCurrentVersion(currentVersion);

            if (!bleDeviceData.isUpdating()) {
                setUpdateButton(deviceHolder, bleDeviceData);
            }
        }
    }

    private void setUpdateButton(DeviceViewHolder deviceHolder, BleDeviceData bleDeviceData) {
        //If firmware is not up to date show update button
        if (!firmwareDownloadManager.isFirmwareUpToDate(bleDeviceData)) {
            deviceHolder.getBinding().updateButton.setText(R.string.update);
            // Example: an average of -81 dBm disables the button and -80 enables it, the same
            // cutoff getStringResource uses for "ready to connect".
            if (bleDeviceData.getAverageRssi() < -80) {
                deviceHolder.getBinding().updateButton.setEnabled(false);
            } else {
                deviceHolder.getBinding().updateButton.setEnabled(true);
            }

            deviceHolder.getBinding().updateButton.setVisibility(View.VISIBLE);

            //Don't show checkbox icon
            deviceHolder.getBinding().checkMark.setVisibility(View.GONE);

            //Show the signal information
            deviceHolder.getBinding().signalTextAndImage.setVisibility(View.VISIBLE);

            //Don't show the progress bar, but set its progress to 0
            deviceHolder.getBinding().progressBar.setVisibility(View.INVISIBLE);
            // Reset to zero so a later update's progress starts from an empty bar.
            deviceHolder.getBinding().progressBar.setProgress(0);
        } else {
            //If firmware is up to date do not show the button, show checkbox icon for uptodate
            deviceHolder.getBinding().updateButton.setEnabled(false);
            // Disabled as well as hidden, so the up-to-date row cannot start an update.
            deviceHolder.getBinding().updateButton.setVisibility(View.GONE);

            //Show checkbox icon
            deviceHolder.getBinding().checkMark.setVisibility(View.VISIBLE);

            //Don't show the signal information
            deviceHolder.getBinding().signalTextAndImage.setVisibility(View.GONE);
        }
    }

    public List<BleDeviceData> getDeviceList() {
        return mList;
    }

    /**
     * Reverses the binding offset. Returns null for the header at position 0 and for any position
     * past the end, so callers must check for null.
     */
    public BleDeviceData getDevice(int position) {
        BleDeviceData bleDeviceData = null;
        position--; // Offset due to header list item
        if (position < mList.size() && position >= 0) {
            bleDeviceData = mList.get(position);
        }
        return bleDeviceData;
    }

    /**
     * Set the new Connection Status Text View.
     *
     * @param connectionStatusTextView - Text view for connection status with compound drawable
     * @param rssi                     - RSSI reading
     * @param isConnected              - Whether the device is actually connected
     */
    private void setConnectionStatusTextAndImage(TextView connectionStatusTextView, int rssi, boolean isConnected) {
        // Bands are tested from strongest to weakest. For example, -68 fails >= -67 but passes >=
        // -70, so it gets two bars; -85 passes none and gets the weak-signal icon. Only the icon
        // depends on the band; the text comes from getStringResource in every branch.
        if (rssi >= -30) {
            setTextBasedOnEnvironment(connectionStatusTextView, getStringResource(rssi, isConnected), rssi);
            connectionStatusTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getDrawable(R.drawable.ic_rssi_4_bar), null);
        } else if (rssi >= -67) {
            setTextBasedOnEnvironment(connectionStatusTextView, getStringResource(rssi, isConnected), rssi);
            connectionStatusTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getDrawable(R.drawable.ic_rssi_3_bar), null);
        } else if (rssi >= -70) {
            setTextBasedOnEnvironment(connectionStatusTextView, getStringResource(rssi, isConnected), rssi);
            connectionStatusTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getDrawable(R.drawable.ic_rssi_2_bar), null);
        } else if (rssi >= -80) {
            setTextBasedOnEnvironment(connectionStatusTextView, getStringResource(rssi, isConnected), rssi);
            connectionStatusTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getDrawable(R.drawable.ic_rssi_1_bar), null);
        } else {
            setTextBasedOnEnvironment(connectionStatusTextView, getStringResource(rssi, isConnected), rssi);
            connectionStatusTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getDrawable(R.drawable.ic_weak_signal), null);
        }
    }

    /**
     * Connection outranks signal. A connected device at -90 still reads "connected" even though
     * its icon shows a weak signal.
     */
    private int getStringResource(int rssi, boolean isConnected) {
        int stringResource;
        if (isConnected) {
            stringResource = R.string.connected;
        } else if (rssi >= -80) {
            stringResource = R.string.ready_to_connect;
        } else {
            stringResource = R.string.weak_signal;
        }

        return stringResource;
    }

    private void setTextBasedOnEnvironment(TextView connectionStatusTextView, int stringResource, int rssi) {
        // Development builds pass the RSSI as a format argument, so those strings can show the
        // reading; other builds format without arguments.
        if (Utils.isDevelopmentBuild()) {
            connectionStatusTextView.setText(mContext.getString(stringResource, rssi));
        } else {
            connectionStatusTextView.setText(mContext.getString(stringResource));
        }
    }

    /**
     * Holds the header binding, and lets binding code update the count text and toggle the
     * spinner.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView mNumDevices;
        private ListHeaderAllDevicesBinding mBinding;

        HeaderViewHolder(ListHeaderAllDevicesBinding binding) {
            super(binding.getRoot());
            mBinding = binding;
            mNumDevices = binding.numDevices;
        }

        void updateNumDevices(String numDevices) {
            mNumDevices.setText(numDevices);
        }

        public ListHeaderAllDevicesBinding getBinding() {
            return mBinding;
        }
    }

    /**
     * View Holder for the Card View
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        private TextView mDeviceNameView;
        private TextView mDeviceMacIdView;
        private TextView mConnectionStatusView;
        private TextView mCurrentVersion;
        private ListItemAllDevicesBinding mBinding;
        /**
         * Kept so the stream consumers below read the device currently bound to this holder.
         */
        private BleDeviceData mBleDeviceData;

        DeviceViewHolder(ListItemAllDevicesBinding binding) {
            super(binding.getRoot());
            mBinding = binding;
            mDeviceNameView = binding.deviceName;
            mDeviceMacIdView = binding.deviceMacId;
            mConnectionStatusView = binding.signalTextAndImage;
            mCurrentVersion = binding.currentVersion;
        }

        void updateDeviceName(String name) {
            mDeviceNameView.setText(name);
        }

        void updateDeviceMacId(String macId) {
            mDeviceMacIdView.setText(macId);
        }

        void updateRssi(int rssi, boolean isConnected) {
            setConnectionStatusTextAndImage(mConnectionStatusView, rssi, isConnected);
        }

        /**
         * @return the device row binding.
         */
        public ListItemAllDevicesBinding getBinding() {
            return mBinding;
        }

        void updateCurrentVersion(String fwVersion) {
            mCurrentVersion.setText(mContext.getString(R.string.current_version, fwVersion));
        }

        /**
         * Set the data displayed in the device view holder
         *
         * @param bleDeviceData The device whose data should be displayed in the view holder.
         */
        void setBleDeviceData(BleDeviceData bleDeviceData) {

            mBleDeviceData = bleDeviceData;

            // The holder's toString serves as the breadcrumb that identifies this subscriber.
            mBleDeviceData.subscribeToStatusUpdates(toString(), new Consumer<Integer>() {
                @Override
                public void accept(Integer updateCode) throws Exception {
                    // On a new, known software version, stop the installing progress
                    if (updateCode == BleDeviceData.SW_VERSION_UPDATED
                            && !mBleDeviceData.getSwVersion().equals(BleDeviceData.UNKNOWN_SW_VERSION)) {
                        // The timer is stopped only once the device reports a real version,
                        // meaning the install finished. An unknown version leaves it running.
                        mBleDeviceData.cancelInstallingProgressTimer();
                        // Hide the progress bar, and set its progress to 0
                        mBinding.progressBar.setVisibility(View.INVISIBLE);
                        mBinding.progressBar.setProgress(0);
                    }
                    // Runs for every status code, not only version changes, so any status change
                    // redraws the row.
                    updateDeviceStatus(DeviceViewHolder.this, mBleDeviceData);
                }
            });

            mBleDeviceData.subscribeToFirmwareUpdateStatus(toString(), new Consumer<FirmwareUpdaterStatus>() {
                @Override
                public void accept(FirmwareUpdaterStatus firmwareUpdaterStatus) throws Exception {

                    // Show the progress bar unless the device is reconnecting
                    if (!TextUtils.equals(firmwareUpdaterStatus.getStatusMessage(), mContext.getString(R.string.reconnecting))) {
                        mBinding.progressBar.setVisibility(View.VISIBLE);
                    }

                    // Update the progress bar and text
                    mBinding.progressBar.setProgress(firmwareUpdaterStatus.getUpdatePercentageComplete());
                    mBinding.updateButton.setText(firmwareUpdaterStatus.getStatusMessage());

                    // Marking the device as updating stops updateDeviceStatus from resetting the
                    // button while the update is queued or running.
                    if (firmwareUpdaterStatus.getStatusMessage().equals(mContext.getString(R.string.queued))) {
                        mBinding.updateButton.setEnabled(false);
                        mBleDeviceData.setIsUpdating(true);
                    }

                    setProgressBarIndeterminate(firmwareUpdaterStatus);
                }

                // Progress equal to BleDeviceData.INDETERMINATE_PROGRESS switches the bar to
                // indeterminate; any other value turns that mode off again.
                private void setProgressBarIndeterminate(FirmwareUpdaterStatus firmwareUpdaterStatus) {
                    // Set indeterminate if progress is -1
                    mBinding.progressBar.setIndeterminate((firmwareUpdaterStatus.getUpdatePercentageComplete() == BleDeviceData.INDETERMINATE_PROGRESS));
                }
            });
        }

        public void setUpdateButtonClickListener(final int position) {
            mBinding.updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The parent argument is null and the button's view id is passed as the item
                    // id, so the listener must rely only on position and view.
                    mOnItemClickListener.onItemClick(null, view, position, view.getId());
                }
            });
        }
    }
}
