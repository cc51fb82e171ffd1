package com.garvefen.iwoc;

import android.app.Application;

import com.garvefen.iwoc.managers.FirmwareDownloadManager;
import com.garvefen.iwoc.models.FirmwareDownloadManagerStatus;
import com.garvefen.iwoc.stubs.CloudServer;
import com.garvefen.iwoc.stubs.IwocDevice;
import com.garvefen.iwoc.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

/**
 * What the tests share: the cloud stand-in serving the sample firmware folder (FW000013 1.3.0),
 * the phone that runs the app, and a fresh app each test (the manager singleton included).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected static final File FIRMWARE = new File("stubs/firmware");
    protected static final String SERVED_VERSION = "1.3.0";

    protected Application app;
    protected Phone phone;
    protected CloudServer cloud;

    @Before
    public void startCloudAndPhone() throws IOException {
        ReflectionHelpers.setStaticField(FirmwareDownloadManager.class, "sInstance", null);
        cloud = new CloudServer(FIRMWARE);
        System.setProperty("iwoc.cloud.url", cloud.getUrl());
        app = RuntimeEnvironment.getApplication();
        phone = new Phone();
    }

    @After
    public void stopCloud() {
        cloud.stop();
        System.clearProperty("iwoc.cloud.url");
        System.clearProperty("iwoc.flavor");
    }

    protected IwocDevice device(String address, int rssi, String version) throws IOException {
        return new IwocDevice(address, "Fan " + address.substring(15), rssi, version, FIRMWARE);
    }

    /**
     * Launches the app and allows location access as its user would, once the check has ended.
     */
    protected void startAndAllowLocation() throws Exception {
        phone.launch();
        phone.waitFor(60_000, () -> phone.tap("OK"));
    }

    protected boolean shows(String text) {
        return phone.screen().contains(text);
    }

    /**
     * Runs the firmware check as the splash screen does, and returns the statuses it emits.
     */
    protected List<Integer> check(FirmwareDownloadManager manager, int expectedCount) {
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        Observable.create((ObservableOnSubscribe<FirmwareDownloadManagerStatus>) manager::setEmitter)
                .subscribe(status -> statuses.add(status.getStatusCode()));
        manager.startCheckIsFirmwareUpdateAvailableProcess();
        phone.waitFor(60_000, () -> statuses.size() >= expectedCount);
        phone.run(500);
        return statuses;
    }
}
