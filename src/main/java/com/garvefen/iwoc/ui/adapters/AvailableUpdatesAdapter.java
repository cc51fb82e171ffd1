package com.garvefen.iwoc.ui.adapters;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvefen.iwoc.R;
import com.garvefen.iwoc.databinding.ListItemFirmwareVersionBinding;
import com.garvefen.iwoc.http.cloud.models.BASFirmwareInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for {@link BASFirmwareInfo} List
 */
public class AvailableUpdatesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = AvailableUpdatesAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Synchronized so that list calls from different threads do not interleave.
     */
    private List<BASFirmwareInfo> mFirmwareList = Collections.synchronizedList(new ArrayList<>());

    public AvailableUpdatesAdapter(Context context) {
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final ListItemFirmwareVersionBinding item = DataBindingUtil.inflate(LayoutInflater.from(mContext),
                R.layout.list_item_firmware_version, viewGroup, false);
        return new FirmwareVersionViewHolder(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FirmwareVersionViewHolder) {
            final FirmwareVersionViewHolder fwVerholder = (FirmwareVersionViewHolder) holder;
            // Position maps straight to a list index, since this adapter has no header row.
            fwVerholder.setFirmwareTypeText(getUserFriendlyFirmwareType(mFirmwareList.get(position).getFirmwareKey()));
            fwVerholder.setFirmwareVersionText(mFirmwareList.get(position).getVersion());
        }
    }

    /**
     * Translates between the firmware keys that are used internally vs
     * the human-readable versions displayed to the user
     *
     * @param type The firmware key returned by the cloud server
     * @return The human-readable firmware type
     */
    private String getUserFriendlyFirmwareType(String type) {
        String retval;
        switch (type) {
            // Only these two firmware keys have a specific label. Any other key falls back to the
            // generic updating text.
            case "FW000013":
                retval = mContext.getString(R.string.bafcon_firmware_update);
                break;
            case "FW000014":
                retval = mContext.getString(R.string.bafcon_lite_firmware_update);
                break;
            default:
                retval = mContext.getString(R.string.updating_with_ellipse);
                break;
        }
        return retval;
    }

    @Override
    public int getItemCount() {
        return mFirmwareList.size();
    }

    /**
     * Updates the firmware list with the incoming firmware. If the item
     * to be added already exists, it updates the item otherwise, it adds it
     *
     * @param item - The firmware to be added/updated for the view
     */
    public void updateList(BASFirmwareInfo item) {
        // Presence and position depend on BASFirmwareInfo equality. An equal item replaces the
        // stored one in place, and only that row is refreshed.
        if (!mFirmwareList.contains(item)) {
            mFirmwareList.add(item);
            // The item was absent before the add, so its index is the end of the list.
            notifyItemInserted(mFirmwareList.indexOf(item));
        } else {
            int itemPosition = mFirmwareList.indexOf(item);
            mFirmwareList.set(itemPosition, item);
            notifyItemChanged(itemPosition);
        }
    }

    /**
     * Updates the firmware list with the incoming firmware list. If the item
     * within exists, it updates the item otherwise, it adds it
     *
     * @param list - List of firmware list to be added/updated for the view
     */
    public void updateList(List<BASFirmwareInfo> list) {
        for (BASFirmwareInfo item : list) {
            updateList(item);
        }
    }

    /**
     * @param list List of firmware list to be added for the view
     */
    public void clearAndUpdateList(List<BASFirmwareInfo> list) {
        // Clearing first means nothing is merged with old entries, while equal items within the
        // new list still collapse into one. The final full refresh covers the cleared rows, which
        // no per-item notification reported.
        mFirmwareList.clear();
        updateList(list);
        notifyDataSetChanged();
    }

    /**
     * View Holder for the Firmware Version Card View
     */
    public class FirmwareVersionViewHolder extends RecyclerView.ViewHolder {

        private ListItemFirmwareVersionBinding mBinding;
        private TextView mFirmwareTypeText;
        private TextView mFirmwareVersionText;

        FirmwareVersionViewHolder(ListItemFirmwareVersionBinding firmwareVersionBinding) {
            super(firmwareVersionBinding.getRoot());
            mBinding = firmwareVersionBinding;
            mFirmwareTypeText = firmwareVersionBinding.headerText;
            mFirmwareVersionText = firmwareVersionBinding.subheaderText;
        }

        void setFirmwareTypeText(String firmwareTypeText) {
            mFirmwareTypeText.setText(firmwareTypeText);
        }

        void setFirmwareVersionText(String firmwareVersionText) {
            mFirmwareVersionText.setText(mContext.getString(R.string.version_x, firmwareVersionText));
        }

        /**
         * @return the firmware row binding.
         */
        public ListItemFirmwareVersionBinding getBinding() {
            return mBinding;
        }
    }
}
