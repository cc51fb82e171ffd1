/*
 * Keeps one PresenceTracker per device and merges their lost signals into a single stream. Each
 * call for a device is sent to the first tracker whose device equals the one given; a device with
 * no tracker is ignored. A tracker's lost emission reaches mPresenceTrackerConsumer, which marks
 * the device's average RSSI as -90 and emits it on this manager's observable. Only the emitter of
 * the latest subscriber is kept, so the stream serves one subscriber at a time.
 */
package com.garvefen.iwoc.managers;

import android.util.Log;

import com.garvefen.iwoc.models.BleDeviceData;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class PresenceManager {
    private static final String TAG = PresenceManager.class.getSimpleName();
    private boolean mLoggingOn = true;

    private Observable<BleDeviceData> mBleDeviceDataObservable;
    /**
     * Replaced on every new subscription and assigned on an io thread, so emissions made before it
     * is set are dropped by the null check.
     */
    private ObservableEmitter<BleDeviceData> mBleDeviceDataEmitter;

    /**
     * One consumer shared by every tracker, subscribed in createPresenceTracker.
     */
    private Consumer<BleDeviceData> mPresenceTrackerConsumer;
    private List<PresenceTracker> mPresenceTrackerList = new ArrayList<>();
    /**
     * Held alongside the tracker list so cleanup can dispose of each tracker subscription.
     */
    private List<Disposable> mPresenceTrackerDisposableList = new ArrayList<>();

    public PresenceManager() {
        mPresenceTrackerConsumer = new Consumer<BleDeviceData>() {
            @Override
            public void accept(BleDeviceData bleDeviceData) throws Exception {
                updateRssiAndEmitLostDevice(bleDeviceData);
        }};

        mBleDeviceDataObservable = Observable.create(new ObservableOnSubscribe<BleDeviceData>() {
            @Override
            public void subscribe(ObservableEmitter<BleDeviceData> emitter) throws Exception {
                mBleDeviceDataEmitter = emitter;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * No duplicate check is made here; DeviceManager calls this only for devices new to its list.
     */
    public void createPresenceTracker(BleDeviceData bleDeviceData) {
        PresenceTracker presenceTracker = new PresenceTracker(bleDeviceData);
        mPresenceTrackerDisposableList.add(presenceTracker.subscribe(TAG, mPresenceTrackerConsumer));
        mPresenceTrackerList.add(presenceTracker);
    }

    public void updatePresenceTracker(BleDeviceData bleDeviceData) {
        for (PresenceTracker presenceTracker : mPresenceTrackerList) {
            if (presenceTracker.getBleDeviceData().equals(bleDeviceData)) {
                // The tracker merges the data and resets its last-seen time, which postpones a
                // lost report.
                presenceTracker.updateBleDeviceData(bleDeviceData);
                break;
            }
        }
    }

    private void updateRssiAndEmitLostDevice(BleDeviceData bleDeviceData) {
        if (mLoggingOn) {
            Log.e(TAG, "Lost Device: " + bleDeviceData.getBluetoothDevice().getAddress());
        }

        // The object changed is the tracker's own device data, which is the instance passed to
        // createPresenceTracker.
        bleDeviceData.setAverageRssi(-90);

        if(mBleDeviceDataEmitter != null)
            mBleDeviceDataEmitter.onNext(bleDeviceData);
    }

    public void pausePresenceTrackerForDevice(BleDeviceData bleDeviceData) {
        for (PresenceTracker presenceTracker : mPresenceTrackerList) {
            if (presenceTracker.getBleDeviceData().equals(bleDeviceData)) {
                // Removes the pending timeout check; no lost report is made until resume posts a
                // new one.
                presenceTracker.pause();
                break;
            }
        }
    }

    public void resumePresenceTracker(BleDeviceData bleDeviceData) {
        for (PresenceTracker presenceTracker : mPresenceTrackerList) {
            if (presenceTracker.getBleDeviceData().equals(bleDeviceData)) {
                presenceTracker.resume();
                break;
            }
        }
    }

    public void setDeviceLost(BleDeviceData bleDeviceData) {
        for (PresenceTracker presenceTracker : mPresenceTrackerList) {
            if (presenceTracker.getBleDeviceData().equals(bleDeviceData)) {
                // Makes the tracker emit at once, which runs mPresenceTrackerConsumer and emits on
                // this manager's stream.
                presenceTracker.setLost();
                break;
            }
        }
    }

    public Disposable subscribe(String subscriber, Consumer<BleDeviceData> consumer) {
        if (mLoggingOn) {
            Log.i(TAG, subscriber + " subscribed");
        }

        return mBleDeviceDataObservable.subscribe(consumer);
    }

    /**
     * Stops each tracker's timer, then disposes of the tracker subscriptions; both lists keep
     * their entries.
     */
    public void cleanup() {
        for (PresenceTracker presenceTracker : mPresenceTrackerList)
            presenceTracker.cleanup();

        for (Disposable presenceTrackerDisposable : mPresenceTrackerDisposableList)
            if (presenceTrackerDisposable != null && !presenceTrackerDisposable.isDisposed())
                presenceTrackerDisposable.dispose();
    }
}
