/*
 * Common base for the app's fragments. On create it requires the host to implement
 * BackStackInterface, keeps the host as MainActivity and reports itself as selected on every
 * start. It posts toasts and snackbars onto the UI thread. Subclasses can ask for the host
 * activity with an ActivityListener, which runs at once if an activity is present or is held until
 * the next onAttach.
 */
package com.garvefen.iwoc.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.garvefen.iwoc.MainActivity;

public abstract class BaseFragment extends Fragment {
    protected MainActivity mMainActivity;
    protected ActivityListener mActivityListener;

    protected void setTitle(String title) {
        getActivity().setTitle(title);
    }

    protected void showToast(final String toastMessage) {
        final Activity activity = getActivity();
        // The activity is read before posting, so getActivity must not be null when this is
        // called.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void showSnackBar(final String snackbarMessage) {
        // The view is captured now, and the snackbar is anchored to it when the runnable runs.
        final View view = getView();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Snackbar snackbar = Snackbar.make(view, snackbarMessage, Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        });
    }

    /**
     * The host activity must implement this interface to be told which fragment is selected
     */
    public interface BackStackInterface {
        void setSelectedFragment(BaseFragment fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fails during creation if the host does not implement BackStackInterface.
        if (!(getActivity() instanceof BaseFragment.BackStackInterface)) {
            throw new ClassCastException("Host activity must implement BackStackInterface");
        }
        mMainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, so returning to a fragment marks it as selected again.
        mMainActivity.setSelectedFragment(this);
    }

    protected void getAvailableActivity(final ActivityListener activityListener) {
        if (getActivity() == null) {
            // Only one pending listener is held, so a second call before attach replaces the
            // first.
            mActivityListener = activityListener;
        } else {
            activityListener.onActivityEnabled(getActivity());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (mActivityListener != null) {
            mActivityListener.onActivityEnabled((FragmentActivity) activity);
            // Cleared after delivery, so the listener runs once even if both onAttach overloads
            // are called.
            mActivityListener = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mActivityListener != null) {
            mActivityListener.onActivityEnabled((FragmentActivity) context);
            mActivityListener = null;
        }
    }
}
