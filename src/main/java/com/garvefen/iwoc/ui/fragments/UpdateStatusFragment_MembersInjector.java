/*
 * Supplies UpdateStatusFragment's injected field from a provider and fetches a fresh provider
 * value on each call. The instance method rejects a null target, while the static helper sets the
 * same field with no null check.
 */
package com.garvefen.iwoc.ui.fragments;

import com.garvefen.iwoc.managers.FirmwareDownloadManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UpdateStatusFragment_MembersInjector
        implements MembersInjector<UpdateStatusFragment> {
    private final Provider<FirmwareDownloadManager> mFirmwareDownloadManagerProvider;

    public UpdateStatusFragment_MembersInjector(
            Provider<FirmwareDownloadManager> mFirmwareDownloadManagerProvider) {
        // The assert only fires when Java assertions are enabled; otherwise a null provider fails
        // later at get().
        assert mFirmwareDownloadManagerProvider != null;
        this.mFirmwareDownloadManagerProvider = mFirmwareDownloadManagerProvider;
    }

    public static MembersInjector<UpdateStatusFragment> create(
            Provider<FirmwareDownloadManager> mFirmwareDownloadManagerProvider) {
        return new UpdateStatusFragment_MembersInjector(mFirmwareDownloadManagerProvider);
    }

    @Override
    public void injectMembers(UpdateStatusFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Assigns the package-private field directly, which requires this class to share the
        // target's package.
        instance.mFirmwareDownloadManager = mFirmwareDownloadManagerProvider.get();
    }

    public static void injectMFirmwareDownloadManager(
            UpdateStatusFragment instance,
            Provider<FirmwareDownloadManager> mFirmwareDownloadManagerProvider) {
        instance.mFirmwareDownloadManager = mFirmwareDownloadManagerProvider.get();
    }
}
