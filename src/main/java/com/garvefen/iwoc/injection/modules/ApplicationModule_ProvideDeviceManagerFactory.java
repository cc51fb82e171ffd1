/*
 * Calls provideDeviceManager on every get(), turning a null result into NullPointerException;
 * create simply calls the constructor. Caching comes from the component's DoubleCheck wrapper, not
 * from here, so one DeviceManager exists per component.
 */
package com.garvefen.iwoc.injection.modules;

import com.garvefen.iwoc.managers.DeviceManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideDeviceManagerFactory
    implements Factory<DeviceManager> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideDeviceManagerFactory(ApplicationModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public DeviceManager get() {
    return Preconditions.checkNotNull(
        module.provideDeviceManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DeviceManager> create(ApplicationModule module) {
    return new ApplicationModule_ProvideDeviceManagerFactory(module);
  }
}
