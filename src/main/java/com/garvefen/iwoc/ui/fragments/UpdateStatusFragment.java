/*
 * Builds the update-status screen from an inflated data-binding layout and keeps it in step with
 * the firmware manager's stream of available updates. The constructor injects dependencies,
 * inflates the layout and prepares the updates list, and only then subscribes. Each later emission
 * then passes through the consumer to both the "new updates" control and the list adapter. The
 * owner displays the view from getBinding() and must call cleanup() when done so the subscription
 * stops delivering lists.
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

import com.garvefen.iwoc.IwocApplication;
import com.garvefen.iwoc.R;
import com.garvefen.iwoc.databinding.FragmentUpdateStatusBinding;
import com.garvefen.iwoc.http.cloud.models.BASFirmwareInfo;
import com.garvefen.iwoc.managers.FirmwareDownloadManager;
import com.garvefen.iwoc.ui.adapters.AvailableUpdatesAdapter;
import com.garvefen.iwoc.ui.other.SmartInsetDividerItemDecoration;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

import javax.inject.Inject;

public class UpdateStatusFragment {

    private static final String TAG = UpdateStatusFragment.class.getSimpleName();

    @Inject
    FirmwareDownloadManager mFirmwareDownloadManager;

    private Context mContext;
    private FragmentUpdateStatusBinding mBinding;
    private AvailableUpdatesAdapter mAvailableUpdatesAdapter;

    private Disposable mAvailableUpdatesDisposable;
    /**
     * Each emitted list first sets the visibility of the control and the list, then replaces the
     * adapter's contents.
     */
    private Consumer<List<BASFirmwareInfo>> mAvailableUpdatesConsumer = new Consumer<List<BASFirmwareInfo>>() {
        @Override
        public void accept(List<BASFirmwareInfo> basFirmwareInfoList) throws Exception {
            updateNewUpdatesAvailableControl(basFirmwareInfoList);
            updateAvailableUpdatesList(basFirmwareInfoList);
        }
    };

    UpdateStatusFragment(@NonNull Context context, @NonNull LayoutInflater inflater,
                         @Nullable ViewGroup container) {
        // Fills mFirmwareDownloadManager. It must run before the subscription below, which would
        // otherwise dereference null.
        IwocApplication.getApplicationComponent().inject(this);

        mContext = context;
        mBinding = DataBindingUtil
                .inflate(inflater, R.layout.fragment_update_status, container, false);

        // Creates mAvailableUpdatesAdapter before subscribing, because the consumer hands every
        // emitted list to that adapter.
        setupAvailableUpdatesRecyclerView();

        mAvailableUpdatesDisposable = mFirmwareDownloadManager
                .subscribeForAvailableUpdates(TAG, mAvailableUpdatesConsumer);
    }

    /**
     * Only a non-empty list changes anything here: it shows both the control and the list. An
     * empty list leaves both as they were, so once shown they stay visible.
     */
    private void updateNewUpdatesAvailableControl(List<BASFirmwareInfo> basFirmwareInfoList) {
        if (basFirmwareInfoList.size() > 0) {
            showNewUpdatesAvailableControl();
            mBinding.availableUpdatesRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void showNewUpdatesAvailableControl() {
        mBinding.newUpdatesAvailableControl.container
                .setVisibility(View.VISIBLE);
    }

    private void setupAvailableUpdatesRecyclerView() {
        RecyclerView recyclerView = mBinding.availableUpdatesRecyclerView;
        Drawable dividerDrawable = ContextCompat
                .getDrawable(mContext, R.drawable.divider_recyclerview);
        // An inset of 0 makes each divider start at the list's left padding and run to its right
        // padding.
        SmartInsetDividerItemDecoration dividerItemDecoration =
                new SmartInsetDividerItemDecoration(
                        dividerDrawable, 0);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(
                new LinearLayoutManager(mContext,
                        LinearLayoutManager.VERTICAL, false));
        mAvailableUpdatesAdapter = new AvailableUpdatesAdapter(mContext);
        recyclerView.setAdapter(mAvailableUpdatesAdapter);
        // Disable change animations on the Recycler View
        ((SimpleItemAnimator) recyclerView.getItemAnimator())
                .setSupportsChangeAnimations(false);
    }

    private void updateAvailableUpdatesList(List<BASFirmwareInfo> basFirmwareInfoList) {
        mAvailableUpdatesAdapter.clearAndUpdateList(basFirmwareInfoList);
    }

    /**
     * Returns the binding created in the constructor; the owner displays its root view.
     */
    public FragmentUpdateStatusBinding getBinding() {
        return mBinding;
    }

    /**
     * Cleanup disposable objects
     */
    public void cleanup() {
        // The guard makes repeat calls do nothing.
        if(mAvailableUpdatesDisposable != null && !mAvailableUpdatesDisposable.isDisposed()) {
            mAvailableUpdatesDisposable.dispose();
        }
    }
}
