/*
 * Receives the host activity once BaseFragment has one to give.
 */
package com.garvefen.iwoc.ui.fragments;

import android.support.v4.app.FragmentActivity;

public interface ActivityListener {
    void onActivityEnabled(final FragmentActivity activity);
}
