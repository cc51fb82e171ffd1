/*
 * Gives AllDevicesAdapter its FirmwareDownloadManager by calling a Provider and writing the
 * adapter's package-private field. The adapter's constructor triggers this, and each injection
 * makes a new get call.
 */
package com.garvefen.iwoc.ui.adapters;

import com.garvefen.iwoc.managers.FirmwareDownloadManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AllDevicesAdapter_MembersInjector implements MembersInjector<AllDevicesAdapter> {
  private final Provider<FirmwareDownloadManager> firmwareDownloadManagerProvider;

  public AllDevicesAdapter_MembersInjector(
      Provider<FirmwareDownloadManager> firmwareDownloadManagerProvider) {
    // This check runs only when Java assertions are enabled, so a null provider can otherwise get
    // through until the first injection.
    assert firmwareDownloadManagerProvider != null;
    this.firmwareDownloadManagerProvider = firmwareDownloadManagerProvider;
  }

  public static MembersInjector<AllDevicesAdapter> create(
      Provider<FirmwareDownloadManager> firmwareDownloadManagerProvider) {
    return new AllDevicesAdapter_MembersInjector(firmwareDownloadManagerProvider);
  }

  @Override
  public void injectMembers(AllDevicesAdapter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Calls get on every injection; whether adapters share one manager depends on how the provider
    // is scoped.
    instance.firmwareDownloadManager = firmwareDownloadManagerProvider.get();
  }

  /**
   * Static form of the same assignment, without the null check on the instance.
   */
  public static void injectFirmwareDownloadManager(
      AllDevicesAdapter instance, Provider<FirmwareDownloadManager> firmwareDownloadManagerProvider) {
    instance.firmwareDownloadManager = firmwareDownloadManagerProvider.get();
  }
}
