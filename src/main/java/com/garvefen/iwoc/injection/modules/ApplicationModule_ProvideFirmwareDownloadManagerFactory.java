/*
 * Wraps the module's FirmwareDownloadManager method as a Factory whose get() forwards on each call
 * and rejects null with NullPointerException. The component uses this factory without a caching
 * wrapper, so every request reaches FirmwareDownloadManager.getInstance.
 */
package com.garvefen.iwoc.injection.modules;

import com.garvefen.iwoc.managers.FirmwareDownloadManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideFirmwareDownloadManagerFactory
    implements Factory<FirmwareDownloadManager> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideFirmwareDownloadManagerFactory(ApplicationModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public FirmwareDownloadManager get() {
    return Preconditions.checkNotNull(
        module.provideFirmwareDownloadManager(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<FirmwareDownloadManager> create(ApplicationModule module) {
    return new ApplicationModule_ProvideFirmwareDownloadManagerFactory(module);
  }
}
