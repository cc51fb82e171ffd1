/*
 * Manages the coarse-location permission flow for an activity. It checks the permission, explains
 * it with a dialog, then either requests it or sends the user to the app's settings, and it also
 * reports whether a location provider is on. A denial is stored in shared preferences and reloaded
 * in the constructor, so the choice between asking again and opening settings survives restarts.
 * Callers invoke checkPermissionAndShowDialogIfNotGranted, then forward the activity's permission
 * results to onRequestPermissionsResult, which reports through RequestPermissionCallback.
 */
package com.garvefen.iwoc.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

import com.garvefen.iwoc.IwocApplication;
import com.garvefen.iwoc.R;

import javax.inject.Inject;

public class LocationServicesUtils {
    public interface RequestPermissionCallback {
        void granted();
        void denied();
    }

    @Inject
    SharedPreferences sharedPreferences;

    private AlertDialog mLocationServicesDialog;

    /**
     * True once any request has been denied, in this run or an earlier one.
     */
    private boolean mHasBeenDenied;

    public LocationServicesUtils() {
        IwocApplication.getApplicationComponent().inject(this);

        // Reads the injected preferences, so injection must come first.
        mHasBeenDenied = sharedPreferences.getBoolean("locationServicesPermissionDeniedKey", false);
    }

    public boolean hasPermission(Context context) {
        // Context.checkSelfPermission exists from API 23 onward.
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    // Call this from onRequestPermissionsResult() in the activity/fragment requesting permission.
    // In the activity/fragment you should implement the RequestPermissionCallback interface and
    // override denied() and granted() to handle the appropriately.
    public void onRequestPermissionsResult(RequestPermissionCallback requestPermissionCallback,
            int requestCode, int[] grantResults) {
        // Results with any other request code are ignored; 14159 is the code passed to
        // requestPermissions from the dialog.
        switch (requestCode) {
            case 14159: {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestPermissionCallback.granted();
                } else {
                    // This denotes that the device should honor the "Don't ask me again" preference
                    // and that the user should be directed to App Settings
                    mHasBeenDenied = true;
                    sharedPreferences.edit()
                            .putBoolean("locationServicesPermissionDeniedKey", true)
                            .apply();
                    requestPermissionCallback.denied();
                }
                break;
            }
        }
    }

    public void checkPermissionAndShowDialogIfNotGranted(final Activity activity,
            RequestPermissionCallback callback) {
        // When permission is missing the callback is not called here; the outcome arrives later
        // through onRequestPermissionsResult.
        if (!hasPermission(activity.getApplicationContext())) {
            // The dialog is built once and reused, so its button keeps acting on the activity from
            // the first call.
            if (mLocationServicesDialog == null) {
                createLocationServicesDialog(activity);
            }

            if (mLocationServicesDialog != null) {
                if (!mLocationServicesDialog.isShowing()) {
                    mLocationServicesDialog.show();
                }
            }
        } else {
            // Permission has already been granted
            callback.granted();
        }
    }

    private void createLocationServicesDialog(final Activity activity) {
        mLocationServicesDialog = new AlertDialog.Builder
                (new ContextThemeWrapper(activity, R.style.DialogTheme))
                .setTitle(R.string.allow_location_services_title)
                .setMessage(R.string.allow_location_services_body)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // shouldShowRequestPermissionRationale is also false before the first
                        // request. The stored denial flag therefore separates "never asked" from
                        // "denied with don't ask again", and only the latter opens the app's
                        // settings page.
                        if (mHasBeenDenied
                                && !activity.shouldShowRequestPermissionRationale(
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Uri uri = Uri.fromParts("package",
                                    activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivity(intent);
                        } else {
                            activity.requestPermissions(new String[]{Manifest.permission
                                            .ACCESS_COARSE_LOCATION},
                                    14159);
                        }
                    }
                }).setIcon(R.drawable.ic_baf_logo_yellow_45)
                .setCancelable(false)
                .create();
    }

    public boolean isLocationServicesEnabled(Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService
                (Context.LOCATION_SERVICE);
        // The network provider or the GPS provider being on is enough to count as enabled.
        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
