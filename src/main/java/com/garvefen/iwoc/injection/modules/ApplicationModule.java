/*
 * Supplies the app-wide objects the component hands out, each built from the Application given to
 * the constructor. Methods marked @Singleton still create a new object on every call; it is the
 * component that keeps the first one. The unmarked LocationServicesUtils and
 * FirmwareDownloadManager methods are asked again on every request.
 */
package com.garvefen.iwoc.injection.modules;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.garvefen.iwoc.managers.DeviceManager;
import com.garvefen.iwoc.managers.FirmwareDownloadManager;
import com.garvefen.iwoc.managers.PresenceManager;
import com.garvefen.iwoc.network.BleDeviceDiscoverer;
import com.garvefen.iwoc.utils.LocationServicesUtils;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class ApplicationModule {
    /**
     * Used only for its application context and its preferences; a null value is accepted here,
     * and the first provider call then throws NullPointerException.
     */
    private Application mApplication;

    public ApplicationModule(Application application) {
        mApplication = application;
    }

    @NonNull
    @Provides
    @Singleton
    public DeviceManager provideDeviceManager() {
        return new DeviceManager(mApplication.getApplicationContext());
    }

    @NonNull
    @Provides
    @Singleton
    public BleDeviceDiscoverer provideBleDeviceDiscoverer() {
        return new BleDeviceDiscoverer(mApplication.getApplicationContext());
    }

    @NonNull
    @Provides
    public FirmwareDownloadManager provideFirmwareDownloadManager() {
        return FirmwareDownloadManager.getInstance(mApplication.getApplicationContext());
    }

    @NonNull
    @Provides
    @Singleton
    public PresenceManager providePresenceManager() {
        return new PresenceManager();
    }

    @Provides
    @Singleton
    SharedPreferences providesSharedPreferences() {
        // Opens the private IWOC_SETTINGS preferences file; the component caches this object, so
        // every injected user reads and writes through the same SharedPreferences.
        return mApplication.getSharedPreferences("IWOC_SETTINGS", Context.MODE_PRIVATE);
    }

    @NonNull
    @Provides
    public LocationServicesUtils provideLocationServicesUtils() {
        return new LocationServicesUtils();
    }
}
