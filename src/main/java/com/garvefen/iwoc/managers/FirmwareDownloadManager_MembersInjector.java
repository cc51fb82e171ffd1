/*
 * Dagger members injector for FirmwareDownloadManager: it fills the sharedPreferences and
 * deviceManager fields from their providers. injectMembers throws NullPointerException on a null
 * target, while the static inject methods each set one field without that check. The constructor
 * asserts on the providers take effect only when Java assertions are enabled. Each call fetches
 * from the provider again, so whether the DeviceManager here is the one used elsewhere depends on
 * that provider's scope.
 */
package com.garvefen.iwoc.managers;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FirmwareDownloadManager_MembersInjector
    implements MembersInjector<FirmwareDownloadManager> {
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<DeviceManager> deviceManagerProvider;

  public FirmwareDownloadManager_MembersInjector(
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<DeviceManager> deviceManagerProvider) {
    assert sharedPreferencesProvider != null;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    assert deviceManagerProvider != null;
    this.deviceManagerProvider = deviceManagerProvider;
  }

  public static MembersInjector<FirmwareDownloadManager> create(
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<DeviceManager> deviceManagerProvider) {
    return new FirmwareDownloadManager_MembersInjector(
        sharedPreferencesProvider, deviceManagerProvider);
  }

  @Override
  public void injectMembers(FirmwareDownloadManager instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // SharedPreferences is set before DeviceManager; if the first get throws, neither field is
    // assigned.
    instance.sharedPreferences = sharedPreferencesProvider.get();
    instance.deviceManager = deviceManagerProvider.get();
  }

  /**
   * Sets one field without checking the target, so a null instance fails at the assignment with
   * NullPointerException.
   */
  public static void injectSharedPreferences(
      FirmwareDownloadManager instance, Provider<SharedPreferences> sharedPreferencesProvider) {
    instance.sharedPreferences = sharedPreferencesProvider.get();
  }

  public static void injectDeviceManager(
      FirmwareDownloadManager instance, Provider<DeviceManager> deviceManagerProvider) {
    instance.deviceManager = deviceManagerProvider.get();
  }
}
