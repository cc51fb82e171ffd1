/*
 * Turns the module's LocationServicesUtils method into a Factory whose get() forwards on every
 * call and throws NullPointerException on a null result. Nothing caches it in the component, so
 * each request builds a fresh LocationServicesUtils.
 */
package com.garvefen.iwoc.injection.modules;

import com.garvefen.iwoc.utils.LocationServicesUtils;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideLocationServicesUtilsFactory
    implements Factory<LocationServicesUtils> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideLocationServicesUtilsFactory(ApplicationModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public LocationServicesUtils get() {
    return Preconditions.checkNotNull(
        module.provideLocationServicesUtils(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LocationServicesUtils> create(ApplicationModule module) {
    return new ApplicationModule_ProvideLocationServicesUtilsFactory(module);
  }
}
