package com.garvefen.iwoc.ui.fragments;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvefen.iwoc.R;
import com.garvefen.iwoc.databinding.FragmentMainBinding;

/**
 * This class controls the main view. Generally, it is responsible for holding instances of the
 * {@link UpdateStatusFragment} and {@link AllDevicesFragment} classes and then attaching their
 * corresponding views to the UI of the activity.
 */
public class MainFragment extends BaseFragment {

    private FragmentMainBinding mBinding;
    private UpdateStatusFragment mUpdateStatusFragment;
    private AllDevicesFragment mAllDevicesFragment;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_main, container, false);
        // Both children inflate against the container without attaching, so their roots can be
        // added to this layout below in this order. Children of an earlier view are cleaned up
        // first.
        if (mUpdateStatusFragment != null) {
            mUpdateStatusFragment.cleanup();
            mAllDevicesFragment.cleanup();
        }
        mUpdateStatusFragment = new UpdateStatusFragment(getContext(), inflater, container);
        mAllDevicesFragment = new AllDevicesFragment(getContext(), inflater, container);

        mBinding.root.addView(mUpdateStatusFragment.getBinding().getRoot());
        mBinding.root.addView(mAllDevicesFragment.getBinding().getRoot());

        return mBinding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The children are plain objects with no lifecycle callbacks of their own, so their
        // subscriptions end here. A fragment destroyed before its view was made has none.
        if (mAllDevicesFragment != null) {
            mAllDevicesFragment.cleanup();
            mUpdateStatusFragment.cleanup();
        }
    }
}
