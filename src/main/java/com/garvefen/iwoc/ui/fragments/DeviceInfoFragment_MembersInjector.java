/*
 * Sets DeviceInfoFragment's deviceManager field from a Dagger Provider, calling get() on each
 * injection.
 */
package com.garvefen.iwoc.ui.fragments;

import com.garvefen.iwoc.managers.DeviceManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DeviceInfoFragment_MembersInjector implements MembersInjector<DeviceInfoFragment> {
    private final Provider<DeviceManager> deviceManagerProvider;

    public DeviceInfoFragment_MembersInjector(Provider<DeviceManager> deviceManagerProvider) {
        // Checked only when the JVM runs with assertions enabled.
        assert deviceManagerProvider != null;
        this.deviceManagerProvider = deviceManagerProvider;
    }

    public static MembersInjector<DeviceInfoFragment> create(Provider<DeviceManager> deviceManagerProvider) {
        return new DeviceInfoFragment_MembersInjector(deviceManagerProvider);
    }

    public void injectMembers(DeviceInfoFragment instance) {
        // injectMembers rejects a null instance with a NullPointerException, whereas the static
        // injectDeviceManager does no such check.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.deviceManager = this.deviceManagerProvider.get();
        }
    }

    public static void injectDeviceManager(DeviceInfoFragment instance, Provider<DeviceManager> deviceManagerProvider) {
        instance.deviceManager = deviceManagerProvider.get();
    }
}
