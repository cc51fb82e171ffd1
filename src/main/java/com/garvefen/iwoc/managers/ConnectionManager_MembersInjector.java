/*
 * Dagger members injector for ConnectionManager: injectMembers throws NullPointerException on a
 * null target and otherwise sets presenceManager from the provider. The static
 * injectPresenceManager sets the same field without the null check. Each call asks the provider
 * again, so whether instances are shared depends on how that provider is scoped.
 */
package com.garvefen.iwoc.managers;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConnectionManager_MembersInjector implements MembersInjector<ConnectionManager> {
  private final Provider<PresenceManager> presenceManagerProvider;

  public ConnectionManager_MembersInjector(Provider<PresenceManager> presenceManagerProvider) {
    // Java assertions run only when enabled, so a null provider can pass here otherwise.
    assert presenceManagerProvider != null;
    this.presenceManagerProvider = presenceManagerProvider;
  }

  public static MembersInjector<ConnectionManager> create(
      Provider<PresenceManager> presenceManagerProvider) {
    return new ConnectionManager_MembersInjector(presenceManagerProvider);
  }

  @Override
  public void injectMembers(ConnectionManager instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.presenceManager = presenceManagerProvider.get();
  }

  public static void injectPresenceManager(
      ConnectionManager instance, Provider<PresenceManager> presenceManagerProvider) {
    instance.presenceManager = presenceManagerProvider.get();
  }
}
