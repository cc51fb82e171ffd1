/*
 * Implements the component in three steps: the builder takes the module, initialize turns the
 * module's provider methods into Provider objects and wires them into one MembersInjector per
 * injectable class, and each inject call hands its target to the matching injector. Providers for
 * BleDeviceDiscoverer, DeviceManager, SharedPreferences and PresenceManager are wrapped in
 * DoubleCheck, so each object is created once on first use and then shared. LocationServicesUtils
 * and FirmwareDownloadManager are requested from the module again every time. All fields are set
 * once in initialize and only read afterwards.
 */
package com.garvefen.iwoc.injection.components;

import android.content.SharedPreferences;

import com.garvefen.iwoc.MainActivity;
import com.garvefen.iwoc.MainActivity_MembersInjector;
import com.garvefen.iwoc.SplashActivity;
import com.garvefen.iwoc.SplashActivity_MembersInjector;
import com.garvefen.iwoc.firmware.FirmwareFile;
import com.garvefen.iwoc.injection.modules.ApplicationModule;
import com.garvefen.iwoc.injection.modules.ApplicationModule_ProvideBleDeviceDiscovererFactory;
import com.garvefen.iwoc.injection.modules.ApplicationModule_ProvideDeviceManagerFactory;
import com.garvefen.iwoc.injection.modules.ApplicationModule_ProvideFirmwareDownloadManagerFactory;
import com.garvefen.iwoc.injection.modules.ApplicationModule_ProvideLocationServicesUtilsFactory;
import com.garvefen.iwoc.injection.modules.ApplicationModule_ProvidePresenceManagerFactory;
import com.garvefen.iwoc.injection.modules.ApplicationModule_ProvidesSharedPreferencesFactory;
import com.garvefen.iwoc.managers.ConnectionManager;
import com.garvefen.iwoc.managers.ConnectionManager_MembersInjector;
import com.garvefen.iwoc.managers.DeviceManager;
import com.garvefen.iwoc.managers.DeviceManager_MembersInjector;
import com.garvefen.iwoc.managers.FirmwareDownloadManager;
import com.garvefen.iwoc.managers.FirmwareDownloadManager_MembersInjector;
import com.garvefen.iwoc.managers.PresenceManager;
import com.garvefen.iwoc.network.BleDeviceDiscoverer;
import com.garvefen.iwoc.ui.adapters.AllDevicesAdapter;
import com.garvefen.iwoc.ui.adapters.AllDevicesAdapter_MembersInjector;
import com.garvefen.iwoc.ui.fragments.AllDevicesFragment;
import com.garvefen.iwoc.ui.fragments.AllDevicesFragment_MembersInjector;
import com.garvefen.iwoc.ui.fragments.DeviceInfoFragment;
import com.garvefen.iwoc.ui.fragments.DeviceInfoFragment_MembersInjector;
import com.garvefen.iwoc.ui.fragments.UpdateStatusFragment;
import com.garvefen.iwoc.ui.fragments.UpdateStatusFragment_MembersInjector;
import com.garvefen.iwoc.utils.LocationServicesUtils;
import com.garvefen.iwoc.utils.LocationServicesUtils_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerApplicationComponent implements ApplicationComponent {
  private MembersInjector<MainActivity> mainActivityMembersInjector;

  private MembersInjector<AllDevicesFragment> allDevicesFragmentMembersInjector;

  private MembersInjector<SplashActivity> splashActivityMembersInjector;

  private MembersInjector<FirmwareDownloadManager> firmwareDownloadManagerMembersInjector;

  private MembersInjector<DeviceManager> deviceManagerMembersInjector;

  private MembersInjector<UpdateStatusFragment> updateStatusFragmentMembersInjector;

  private MembersInjector<DeviceInfoFragment> deviceInfoFragmentMembersInjector;

  private MembersInjector<AllDevicesAdapter> allDevicesAdapterMembersInjector;

  private MembersInjector<ConnectionManager> connectionManagerMembersInjector;

  /**
   * Provider fields are shared between injectors; provideDeviceManagerProvider, for example, feeds
   * the MainActivity, AllDevicesFragment, FirmwareDownloadManager and DeviceInfoFragment
   * injectors, and because it is cached every get() on it returns the same DeviceManager.
   */
  private Provider<BleDeviceDiscoverer> provideBleDeviceDiscovererProvider;

  private Provider<DeviceManager> provideDeviceManagerProvider;

  private Provider<LocationServicesUtils> provideLocationServicesUtilsProvider;

  private Provider<FirmwareDownloadManager> provideFirmwareDownloadManagerProvider;

  private MembersInjector<LocationServicesUtils> locationServicesUtilsMembersInjector;

  private Provider<SharedPreferences> providesSharedPreferencesProvider;

  private Provider<PresenceManager> providePresenceManagerProvider;

  /**
   * Private so that instances come only from Builder.build, which has already rejected a missing
   * module; the assert fires only when the JVM runs with assertions enabled.
   */
  private DaggerApplicationComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each provider must be assigned before any injector created from it, because the
   * injector receives the field's current value. Moving the SharedPreferences provider below the
   * FirmwareDownloadManager injector, for instance, would hand that injector null.
   */
  private void initialize(final Builder builder) {

    // DoubleCheck keeps the first object the factory makes, which is what gives @Singleton its
    // meaning here: one BleDeviceDiscoverer per component.
    this.provideBleDeviceDiscovererProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvideBleDeviceDiscovererFactory.create(builder.applicationModule));

    this.provideDeviceManagerProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvideDeviceManagerFactory.create(builder.applicationModule));

    // Not wrapped, so every get() calls provideLocationServicesUtils again and yields a new
    // LocationServicesUtils.
    this.provideLocationServicesUtilsProvider =
        ApplicationModule_ProvideLocationServicesUtilsFactory.create(builder.applicationModule);

    // Also unwrapped: each get() calls FirmwareDownloadManager.getInstance again, so whether
    // callers share one manager depends on that method, not on this component.
    this.provideFirmwareDownloadManagerProvider =
        ApplicationModule_ProvideFirmwareDownloadManagerFactory.create(builder.applicationModule);

    // MainActivity receives four bindings; the discoverer and the device manager come from cached
    // providers, the other two from unwrapped ones.
    this.mainActivityMembersInjector =
        MainActivity_MembersInjector.create(
            provideBleDeviceDiscovererProvider,
            provideDeviceManagerProvider,
            provideLocationServicesUtilsProvider,
            provideFirmwareDownloadManagerProvider);

    this.allDevicesFragmentMembersInjector =
        AllDevicesFragment_MembersInjector.create(provideDeviceManagerProvider);

    this.splashActivityMembersInjector =
        SplashActivity_MembersInjector.create(provideFirmwareDownloadManagerProvider);

    // Created after the injectors that don't need it but before the two that do, the
    // FirmwareDownloadManager and LocationServicesUtils injectors.
    this.providesSharedPreferencesProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvidesSharedPreferencesFactory.create(builder.applicationModule));

    this.firmwareDownloadManagerMembersInjector =
        FirmwareDownloadManager_MembersInjector.create(
            providesSharedPreferencesProvider, provideDeviceManagerProvider);

    // Cached so that the DeviceManager and ConnectionManager injectors, which both get this
    // provider, share one PresenceManager.
    this.providePresenceManagerProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvidePresenceManagerFactory.create(builder.applicationModule));

    // This injector fills the fields of an existing DeviceManager; the DeviceManager provider
    // above calls only the module and never runs this injector.
    this.deviceManagerMembersInjector =
        DeviceManager_MembersInjector.create(
            provideBleDeviceDiscovererProvider, providePresenceManagerProvider);

    this.locationServicesUtilsMembersInjector =
        LocationServicesUtils_MembersInjector.create(providesSharedPreferencesProvider);

    this.updateStatusFragmentMembersInjector =
        UpdateStatusFragment_MembersInjector.create(provideFirmwareDownloadManagerProvider);

    this.deviceInfoFragmentMembersInjector =
        DeviceInfoFragment_MembersInjector.create(provideDeviceManagerProvider);

    this.allDevicesAdapterMembersInjector =
        AllDevicesAdapter_MembersInjector.create(provideFirmwareDownloadManagerProvider);

    this.connectionManagerMembersInjector =
        ConnectionManager_MembersInjector.create(providePresenceManagerProvider);
  }

  /**
   * Each overload forwards its target to the injector built in initialize, so the bindings a
   * target can receive are fixed when the component is built.
   */
  @Override
  public void inject(MainActivity mainActivity) {
    mainActivityMembersInjector.injectMembers(mainActivity);
  }

  @Override
  public void inject(AllDevicesFragment allDevicesFragment) {
    allDevicesFragmentMembersInjector.injectMembers(allDevicesFragment);
  }

  @Override
  public void inject(SplashActivity splashActivity) {
    splashActivityMembersInjector.injectMembers(splashActivity);
  }

  @Override
  public void inject(FirmwareDownloadManager firmwareDownloadManager) {
    firmwareDownloadManagerMembersInjector.injectMembers(firmwareDownloadManager);
  }

  @Override
  public void inject(DeviceManager deviceManager) {
    deviceManagerMembersInjector.injectMembers(deviceManager);
  }

  @Override
  public void inject(LocationServicesUtils locationServicesUtils) {
    locationServicesUtilsMembersInjector.injectMembers(locationServicesUtils);
  }

  @Override
  public void inject(UpdateStatusFragment updateStatusFragment) {
    updateStatusFragmentMembersInjector.injectMembers(updateStatusFragment);
  }

  /**
   * No injector field exists for FirmwareFile; the no-op injector leaves the object untouched.
   */
  @Override
  public void inject(FirmwareFile firmwareFile) {
    MembersInjectors.<FirmwareFile>noOp().injectMembers(firmwareFile);
  }

  @Override
  public void inject(DeviceInfoFragment deviceInfoFragment) {
    deviceInfoFragmentMembersInjector.injectMembers(deviceInfoFragment);
  }

  @Override
  public void inject(AllDevicesAdapter allDevicesAdapter) {
    allDevicesAdapterMembersInjector.injectMembers(allDevicesAdapter);
  }

  @Override
  public void inject(ConnectionManager connectionManager) {
    connectionManagerMembersInjector.injectMembers(connectionManager);
  }

  /**
   * Collects the one required module: call applicationModule(...) and then build(), or build
   * throws.
   */
  public static final class Builder {
    private ApplicationModule applicationModule;

    private Builder() {}

    public ApplicationComponent build() {
      // A module that was never set is caught here with an IllegalStateException naming
      // ApplicationModule, before any factory could be created around a null module.
      if (applicationModule == null) {
        throw new IllegalStateException(ApplicationModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerApplicationComponent(this);
    }

    public Builder applicationModule(ApplicationModule applicationModule) {
      // Null is rejected at once by checkNotNull rather than left for build, so build's null check
      // only catches a setter that was never called.
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }
  }
}
