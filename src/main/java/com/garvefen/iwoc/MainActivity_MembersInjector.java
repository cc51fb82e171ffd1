/*
 * Fills the four injected fields of a MainActivity from four providers, one per field. The
 * providers are given once, through the constructor or create. After that, injectMembers may be
 * called on any number of activities, and it asks each provider for a value every time.
 */
package com.garvefen.iwoc;

import com.garvefen.iwoc.managers.DeviceManager;
import com.garvefen.iwoc.managers.FirmwareDownloadManager;
import com.garvefen.iwoc.network.BleDeviceDiscoverer;
import com.garvefen.iwoc.utils.LocationServicesUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<BleDeviceDiscoverer> bleDeviceDiscovererProvider;

  private final Provider<DeviceManager> deviceManagerProvider;

  private final Provider<LocationServicesUtils> locationServicesUtilsProvider;

  private final Provider<FirmwareDownloadManager> firmwareDownloadManagerProvider;

  public MainActivity_MembersInjector(
      Provider<BleDeviceDiscoverer> bleDeviceDiscovererProvider,
      Provider<DeviceManager> deviceManagerProvider,
      Provider<LocationServicesUtils> locationServicesUtilsProvider,
      Provider<FirmwareDownloadManager> firmwareDownloadManagerProvider) {
    // These checks run only when Java assertions are enabled; otherwise a null provider is kept
    // and fails later in injectMembers with a NullPointerException.
    assert bleDeviceDiscovererProvider != null;
    this.bleDeviceDiscovererProvider = bleDeviceDiscovererProvider;
    assert deviceManagerProvider != null;
    this.deviceManagerProvider = deviceManagerProvider;
    assert locationServicesUtilsProvider != null;
    this.locationServicesUtilsProvider = locationServicesUtilsProvider;
    assert firmwareDownloadManagerProvider != null;
    this.firmwareDownloadManagerProvider = firmwareDownloadManagerProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<BleDeviceDiscoverer> bleDeviceDiscovererProvider,
      Provider<DeviceManager> deviceManagerProvider,
      Provider<LocationServicesUtils> locationServicesUtilsProvider,
      Provider<FirmwareDownloadManager> firmwareDownloadManagerProvider) {
    return new MainActivity_MembersInjector(
        bleDeviceDiscovererProvider,
        deviceManagerProvider,
        locationServicesUtilsProvider,
        firmwareDownloadManagerProvider);
  }

  /**
   * Whether two activities receive the same object depends on the provider, since get is called
   * again for each field on every call.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    // A null activity is refused before any provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are set in declaration order, so if one provider throws, the fields after it stay
    // unset.
    instance.bleDeviceDiscoverer = bleDeviceDiscovererProvider.get();
    instance.deviceManager = deviceManagerProvider.get();
    instance.locationServicesUtils = locationServicesUtilsProvider.get();
    instance.firmwareDownloadManager = firmwareDownloadManagerProvider.get();
  }
}
