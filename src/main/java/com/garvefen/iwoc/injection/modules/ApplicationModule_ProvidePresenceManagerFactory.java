/*
 * Exposes providePresenceManager as a Factory: get() calls it each time and throws
 * NullPointerException if it returns null. The component wraps this factory in DoubleCheck, so
 * DeviceManager and ConnectionManager injection share one PresenceManager.
 */
package com.garvefen.iwoc.injection.modules;

import com.garvefen.iwoc.managers.PresenceManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvidePresenceManagerFactory
    implements Factory<PresenceManager> {
  private final ApplicationModule module;

  public ApplicationModule_ProvidePresenceManagerFactory(ApplicationModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public PresenceManager get() {
    return Preconditions.checkNotNull(
        module.providePresenceManager(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PresenceManager> create(ApplicationModule module) {
    return new ApplicationModule_ProvidePresenceManagerFactory(module);
  }
}
