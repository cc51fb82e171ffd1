/*
 * Sets LocationServicesUtils' shared preferences from a provider and fetches a new value on each
 * call. injectMembers rejects a null target, while the static helper does not check it.
 */
package com.garvefen.iwoc.utils;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LocationServicesUtils_MembersInjector
        implements MembersInjector<LocationServicesUtils> {
    private final Provider<SharedPreferences> sharedPreferencesProvider;

    public LocationServicesUtils_MembersInjector(
            Provider<SharedPreferences> sharedPreferencesProvider) {
        // This is only checked when Java assertions are enabled; a null provider otherwise fails
        // at the first get().
        assert sharedPreferencesProvider != null;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    public static MembersInjector<LocationServicesUtils> create(
            Provider<SharedPreferences> sharedPreferencesProvider) {
        return new LocationServicesUtils_MembersInjector(sharedPreferencesProvider);
    }

    @Override
    public void injectMembers(LocationServicesUtils instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Direct field access requires this class to be in the same package as the target.
        instance.sharedPreferences = sharedPreferencesProvider.get();
    }

    public static void injectSharedPreferences(
            LocationServicesUtils instance, Provider<SharedPreferences> sharedPreferencesProvider) {
        instance.sharedPreferences = sharedPreferencesProvider.get();
    }
}
