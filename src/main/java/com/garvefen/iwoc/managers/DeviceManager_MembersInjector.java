/*
 * Dagger members injector for DeviceManager: it fills the bleDeviceDiscoverer and presenceManager
 * fields from their providers. injectMembers throws NullPointerException on a null target before
 * setting either field, while the two static methods each set one field without that check. The
 * asserts on the providers take effect only when Java assertions are enabled. Every call fetches
 * from the provider again, so whether DeviceManager and ConnectionManager receive the same
 * PresenceManager depends on that provider's scope.
 */
package com.garvefen.iwoc.managers;

import com.garvefen.iwoc.network.BleDeviceDiscoverer;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DeviceManager_MembersInjector implements MembersInjector<DeviceManager> {
  private final Provider<BleDeviceDiscoverer> bleDeviceDiscovererProvider;

  private final Provider<PresenceManager> presenceManagerProvider;

  public DeviceManager_MembersInjector(
      Provider<BleDeviceDiscoverer> bleDeviceDiscovererProvider,
      Provider<PresenceManager> presenceManagerProvider) {
    assert bleDeviceDiscovererProvider != null;
    this.bleDeviceDiscovererProvider = bleDeviceDiscovererProvider;
    assert presenceManagerProvider != null;
    this.presenceManagerProvider = presenceManagerProvider;
  }

  public static MembersInjector<DeviceManager> create(
      Provider<BleDeviceDiscoverer> bleDeviceDiscovererProvider,
      Provider<PresenceManager> presenceManagerProvider) {
    return new DeviceManager_MembersInjector(bleDeviceDiscovererProvider, presenceManagerProvider);
  }

  @Override
  public void injectMembers(DeviceManager instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Discoverer first, then presence manager; a provider that throws on the first get leaves both
    // fields unset.
    instance.bleDeviceDiscoverer = bleDeviceDiscovererProvider.get();
    instance.presenceManager = presenceManagerProvider.get();
  }

  /**
   * Sets a single field with no null check on the target, so a null instance fails with
   * NullPointerException at the assignment.
   */
  public static void injectBleDeviceDiscoverer(
      DeviceManager instance, Provider<BleDeviceDiscoverer> bleDeviceDiscovererProvider) {
    instance.bleDeviceDiscoverer = bleDeviceDiscovererProvider.get();
  }

  public static void injectPresenceManager(
      DeviceManager instance, Provider<PresenceManager> presenceManagerProvider) {
    instance.presenceManager = presenceManagerProvider.get();
  }
}
