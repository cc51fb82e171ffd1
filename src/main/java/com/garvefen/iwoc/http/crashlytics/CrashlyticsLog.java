/*
 * Keeps one eagerly built shared instance and reports the flag as on exactly when
 * Utils.isDebugBuild() returns false.
 */
package com.garvefen.iwoc.http.crashlytics;

import com.garvefen.iwoc.utils.Utils;

public class CrashlyticsLog {

    private static final CrashlyticsLog sInstance = new CrashlyticsLog();

    private CrashlyticsLog() {
    }

    public static CrashlyticsLog getInstance() {
        return sInstance;
    }

    public static boolean isFabricEnabled() {
        return !Utils.isDebugBuild();
    }
}
