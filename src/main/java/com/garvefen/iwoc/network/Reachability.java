/*
 * Checks connectivity through the ConnectivityManager system service.
 */
package com.garvefen.iwoc.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Reachability {

    /**
     * True when the phone has a connected network.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, and that counts as
        // unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }
}
