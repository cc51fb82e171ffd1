/*
 * Sets the one injected field of a SplashActivity from its provider, asking the provider again on
 * each injectMembers call.
 */
package com.garvefen.iwoc;

import com.garvefen.iwoc.managers.FirmwareDownloadManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SplashActivity_MembersInjector implements MembersInjector<SplashActivity> {
  private final Provider<FirmwareDownloadManager> firmwareDownloadManagerProvider;

  public SplashActivity_MembersInjector(
      Provider<FirmwareDownloadManager> firmwareDownloadManagerProvider) {
    // Checked only when Java assertions are enabled.
    assert firmwareDownloadManagerProvider != null;
    this.firmwareDownloadManagerProvider = firmwareDownloadManagerProvider;
  }

  public static MembersInjector<SplashActivity> create(
      Provider<FirmwareDownloadManager> firmwareDownloadManagerProvider) {
    return new SplashActivity_MembersInjector(firmwareDownloadManagerProvider);
  }

  @Override
  public void injectMembers(SplashActivity instance) {
    // A null activity is refused before the provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Whether each activity gets the same manager depends on the provider's scope.
    instance.firmwareDownloadManager = firmwareDownloadManagerProvider.get();
  }
}
