/*
 * Lazily created singleton holding the current BASAuthInfo, so every caller of getInstance reads
 * and replaces the same auth state.
 */
package com.garvefen.iwoc.http.cloud.models;

public class CloudInformationContainer {

    private static CloudInformationContainer sInstance;

    /**
     * Synchronized so that two threads calling this first at the same time cannot create two
     * instances; the auth info getter and setter are not synchronized.
     */
    public static synchronized CloudInformationContainer getInstance() {

        if (null == sInstance) {
            sInstance = new CloudInformationContainer();
        }

        return sInstance;
    }

    private CloudInformationContainer() {
    }

    /**
     * Starts as an empty BASAuthInfo, so getBASAuthInfo returns non-null until a caller passes
     * null to the setter.
     */
    private BASAuthInfo mBASAuthInfo = new BASAuthInfo();

    public BASAuthInfo getBASAuthInfo() {
        return mBASAuthInfo;
    }

    public void setBASAuthInfo(BASAuthInfo BASAuthInfo) {
        this.mBASAuthInfo = BASAuthInfo;
    }

}
