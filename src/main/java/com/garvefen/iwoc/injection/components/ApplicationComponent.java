/*
 * Declares the singleton-scoped Dagger component built from ApplicationModule, through which
 * activities, fragments, an adapter, managers and a utility class ask for their @Inject fields to
 * be filled. Each inject overload takes a non-null target. Bindings marked @Singleton in the
 * module are shared by every object injected through the same component instance.
 */
package com.garvefen.iwoc.injection.components;

import android.support.annotation.NonNull;

import com.garvefen.iwoc.MainActivity;
import com.garvefen.iwoc.SplashActivity;
import com.garvefen.iwoc.firmware.FirmwareFile;
import com.garvefen.iwoc.injection.modules.ApplicationModule;
import com.garvefen.iwoc.managers.ConnectionManager;
import com.garvefen.iwoc.managers.DeviceManager;
import com.garvefen.iwoc.managers.FirmwareDownloadManager;
import com.garvefen.iwoc.ui.adapters.AllDevicesAdapter;
import com.garvefen.iwoc.ui.fragments.AllDevicesFragment;
import com.garvefen.iwoc.ui.fragments.DeviceInfoFragment;
import com.garvefen.iwoc.ui.fragments.UpdateStatusFragment;
import com.garvefen.iwoc.utils.LocationServicesUtils;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {ApplicationModule.class})
public interface ApplicationComponent {

    void inject(@NonNull MainActivity mainActivity);

    void inject(@NonNull SplashActivity splashActivity);

    void inject(@NonNull FirmwareDownloadManager firmwareDownloadManager);

    void inject(@NonNull DeviceManager deviceManager);

    void inject(@NonNull LocationServicesUtils locationServicesUtils);

    void inject(@NonNull AllDevicesFragment allDevicesFragment);

    void inject(@NonNull UpdateStatusFragment updateStatusFragment);

    // In the implementing class this overload injects nothing, so a FirmwareFile gets no fields
    // from the graph.
    void inject(@NonNull FirmwareFile firmwareFile);

    void inject(@NonNull DeviceInfoFragment deviceInfoFragment);

    void inject(@NonNull AllDevicesAdapter allDevicesAdapter);

    void inject(@NonNull ConnectionManager connectionManager);
}
