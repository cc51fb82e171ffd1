/*
 * Shows BLE devices in a RecyclerView under a single header row, building on
 * SingleHeaderBaseAdapter, which owns the list and puts the header at position 0.
 * onCreateViewHolder inflates a data-bound header or device row by view type. onBindViewHolder
 * sets the header text from a flag fixed at construction. For device rows it reads the item at
 * position minus one and shows its Bluetooth address and an RSSI icon chosen by setRssiImage. The
 * two view holders only keep the bound views and offer setters for them.
 */
package com.garvefen.iwoc.ui.adapters;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.iwoc.R;
import com.garvefen.iwoc.databinding.ListHeaderDevicesInRangeBinding;
import com.garvefen.iwoc.databinding.ListItemDevicesInRangeBinding;
import com.garvefen.iwoc.models.BleDeviceData;

import java.util.List;

public class DevicesQueueAdapter extends SingleHeaderBaseAdapter<BleDeviceData> {
    private static final String TAG = DevicesQueueAdapter.class.getSimpleName();
    /**
     * Set once in the constructor and read on every header bind: true shows the queue string,
     * false the not-in-queue string.
     */
    private boolean mAreDevicesInQueue;

    public DevicesQueueAdapter(Context context, List<BleDeviceData> list, boolean areDevicesInQueue) {
        super(context, list);
        mAreDevicesInQueue = areDevicesInQueue;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types come from the base class's getItemViewType, which returns VIEW_TYPE_HEADER
        // only for position 0; any other value ends in a RuntimeException.
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                // attachToParent is false because the RecyclerView adds the row view itself.
                final ListHeaderDevicesInRangeBinding headerBinder = DataBindingUtil.inflate(
                        LayoutInflater.from(mContext),
                        R.layout.list_header_devices_in_range,
                        parent,
                        false
                );
                return new HeaderViewHolder(headerBinder);
            case VIEW_TYPE_NORMAL:
                final ListItemDevicesInRangeBinding deviceBinder = DataBindingUtil.inflate(
                        LayoutInflater.from(mContext),
                        R.layout.list_item_devices_in_range,
                        parent,
                        false
                );
                return new DeviceViewHolder(deviceBinder);
            default:
                throw new RuntimeException("View type " + viewType + " unexpected");
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            if (mAreDevicesInQueue) {
                headerViewHolder.updateHeaderText(mContext.getString(R.string.queue));
            } else {
                headerViewHolder.updateHeaderText(mContext.getString(R.string.not_in_queue));
            }

        } else if (holder instanceof DeviceViewHolder) {
            DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;

            // offset by 1 for header
            int adjustedPosition = position - 1;
            // Guards the list read: header position 0 maps to -1, and a position past the list end
            // is skipped, so the holder keeps whatever it showed before.
            if (adjustedPosition < mList.size() && adjustedPosition >= 0) {
                BleDeviceData bleDeviceData = mList.get(adjustedPosition);
                deviceViewHolder.updateDeviceId(bleDeviceData.getBluetoothDevice().getAddress());
                // The icon comes from getAverageRssi through the thresholds in setRssiImage.
                deviceViewHolder.updateRssi(bleDeviceData.getAverageRssi());
            }
        }
    }

    /**
     * Keeps the header binding and its TextView, so a bind only has to set the text.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private ListHeaderDevicesInRangeBinding mBinding;
        private TextView mHeaderText;

        HeaderViewHolder(ListHeaderDevicesInRangeBinding binding) {
            super(binding.getRoot());
            mBinding = binding;
            mHeaderText = mBinding.headerText;
        }

        void updateHeaderText(String text) {
            mHeaderText.setText(text);
        }

        public ListHeaderDevicesInRangeBinding getBinding() {
            return mBinding;
        }
    }

    /**
     * Keeps a device row's binding together with its address TextView and its RSSI ImageView.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private ListItemDevicesInRangeBinding mBinding;
        private TextView mDeviceIdView;
        private ImageView mConnectionStatusView;

        DeviceViewHolder(ListItemDevicesInRangeBinding binding) {
            super(binding.getRoot());
            mBinding = binding;
            mDeviceIdView = binding.deviceId;
            mConnectionStatusView = binding.rssiImage;
        }

        void updateDeviceId(String deviceId) {
            mDeviceIdView.setText(deviceId);
        }

        void updateRssi(int rssi) {
            setRssiImage(mConnectionStatusView, rssi);
        }

        public ListItemDevicesInRangeBinding getBinding() {
            return mBinding;
        }
    }


    /**
     * Checks thresholds from strongest to weakest, and the first match wins, so every value lands
     * in exactly one branch: -25 gives four bars, -50 three, -68 two, -75 one, and -81 or lower
     * the weak-signal icon.
     */
    private void setRssiImage(final ImageView imageView, int rssi) {
        if (rssi >= -30) {
            imageView.setImageDrawable(mContext.getDrawable(R.drawable.ic_rssi_4_bar));
        } else if (rssi >= -67) {
            imageView.setImageDrawable(mContext.getDrawable(R.drawable.ic_rssi_3_bar));
        } else if (rssi >= -70) {
            imageView.setImageDrawable(mContext.getDrawable(R.drawable.ic_rssi_2_bar));
        } else if (rssi >= -80) {
            imageView.setImageDrawable(mContext.getDrawable(R.drawable.ic_rssi_1_bar));
        } else {
            imageView.setImageDrawable(mContext.getDrawable(R.drawable.ic_weak_signal));
        }
    }

}
