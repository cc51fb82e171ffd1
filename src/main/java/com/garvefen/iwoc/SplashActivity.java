/*
 * Starts the firmware check as the app opens and waits on its status stream. Once a status arrives
 * that ends the check, whether in success or failure, it stops listening and replaces itself with
 * the main screen.
 */
package com.garvefen.iwoc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garvefen.iwoc.managers.FirmwareDownloadManager;
import com.garvefen.iwoc.models.FirmwareDownloadManagerStatus;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;

import javax.inject.Inject;

/**
 * Asks the cloud which firmware is current, and downloads it, before the main screen opens.
 */
public class SplashActivity extends AppCompatActivity {

    @Inject
    FirmwareDownloadManager firmwareDownloadManager;

    private Disposable mStatusDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IwocApplication.getApplicationComponent().inject(this);

        // Subscribing runs setEmitter at once, so the manager holds the emitter before the check
        // below starts and can report every status to this activity.
        mStatusDisposable = Observable.create((ObservableOnSubscribe<FirmwareDownloadManagerStatus>) firmwareDownloadManager::setEmitter)
                .subscribe(this::onFirmwareDownloadManagerStatus);
        firmwareDownloadManager.startCheckIsFirmwareUpdateAvailableProcess();
    }

    /**
     * The main screen opens once the check has ended, whichever way it ended.
     */
    private void onFirmwareDownloadManagerStatus(FirmwareDownloadManagerStatus status) {
        // Any code not listed is ignored, and the splash screen keeps waiting.
        switch (status.getStatusCode()) {
            case FirmwareDownloadManagerStatus.FW_UPDATE_INFORMATION_COLLECTION_COMPLETE:
            case FirmwareDownloadManagerStatus.GET_ALL_CLOUD_FW_DOWNLOAD_FAILURE:
            case FirmwareDownloadManagerStatus.CLOUD_AUTHENTICATION_FAILURE:
            case FirmwareDownloadManagerStatus.GET_SINGLE_CLOUD_FW_INFO_FAILURE:
            case FirmwareDownloadManagerStatus.GET_SINGLE_CLOUD_FW_DOWNLOAD_FAILURE:
            case FirmwareDownloadManagerStatus.GET_SINGLE_CLOUD_FW_LIST_INFO_SUCCESSFUL:
            case FirmwareDownloadManagerStatus.GET_SINGLE_CLOUD_FW_LIST_INFO_FAILURE:
                // Disposing first keeps further statuses from reaching this activity after it has
                // finished.
                mStatusDisposable.dispose();
                startActivity(new Intent(this, MainActivity.class));
                // finish removes the splash screen from the task, so back from the main screen
                // does not return to it.
                finish();
                break;
            default:
                break;
        }
    }
}
