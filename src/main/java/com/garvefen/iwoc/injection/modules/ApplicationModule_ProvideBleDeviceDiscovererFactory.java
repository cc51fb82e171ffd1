/*
 * Adapts the module's BleDeviceDiscoverer method to Dagger's Factory interface: each get() calls
 * the module anew and throws NullPointerException with the given message if the result is null.
 * The component wraps this factory in DoubleCheck, so in practice it runs once.
 */
package com.garvefen.iwoc.injection.modules;

import com.garvefen.iwoc.network.BleDeviceDiscoverer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideBleDeviceDiscovererFactory
    implements Factory<BleDeviceDiscoverer> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideBleDeviceDiscovererFactory(ApplicationModule module) {
    // The assert is skipped unless assertions are enabled, so a null module normally fails only
    // when get() is first called.
    assert module != null;
    this.module = module;
  }

  @Override
  public BleDeviceDiscoverer get() {
    return Preconditions.checkNotNull(
        module.provideBleDeviceDiscoverer(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BleDeviceDiscoverer> create(ApplicationModule module) {
    return new ApplicationModule_ProvideBleDeviceDiscovererFactory(module);
  }
}
