/*
 * Watches one device for silence: each data update resets the last-seen time, and a Handler
 * runnable checks whether more than 30 seconds have passed since then. When it has, the device is
 * emitted on this tracker's observable, and PresenceManager treats that emission as the device
 * being lost. pause and cleanup remove the pending check, and resume posts a new one. Only the
 * latest subscriber's emitter is kept. new Handler() binds to the Looper of the constructing
 * thread, so the tracker must be created on a thread that has one.
 */
package com.garvefen.iwoc.managers;

import android.os.Handler;
import android.util.Log;

import com.garvefen.iwoc.models.BleDeviceData;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class PresenceTracker {
    private static final String TAG = PresenceTracker.class.getSimpleName();
    private boolean mLoggingOn = true;

    private static final long TIMEOUT_MILLIS = 30000;
    private long mLastReachableTimestamp;

    private BleDeviceData mBleDeviceData;
    /**
     * Assigned on an io thread when subscribed; before that, setLost emits nothing.
     */
    private ObservableEmitter<BleDeviceData> mBleDeviceDataEmitter;
    private Observable<BleDeviceData> mBleDeviceDataObservable;

    /**
     * Bound at construction to the constructing thread's Looper; every check runs on that thread.
     */
    private Handler mBleDeviceDataPresenceHandler = new Handler();
    /**
     * Reposts itself for the moment the device will have been unseen for longer than the timeout.
     * Example: last seen at 5 s and checked at 30 s gives 25 s elapsed, so nothing is emitted and
     * the next check runs just after 35 s. A device reported lost is checked again a timeout later.
     */
    private Runnable mBleDeviceDataPresenceRunnable = new Runnable() {

        @Override
        public void run() {
            long unseenMillis = System.currentTimeMillis() - mLastReachableTimestamp;
            if (unseenMillis > TIMEOUT_MILLIS) {
                setLost();
                unseenMillis = 0;
            }
            mBleDeviceDataPresenceHandler.postDelayed(this, TIMEOUT_MILLIS - unseenMillis + 1);
        }
    };

    public PresenceTracker(BleDeviceData bleDeviceData){
        mBleDeviceData = bleDeviceData;
        // Starting the clock at construction gives a new device a full timeout before it can be
        // reported.
        resetLastSeenTimestamp();

        mBleDeviceDataObservable = Observable.create(new ObservableOnSubscribe<BleDeviceData>() {
            @Override
            public void subscribe(ObservableEmitter<BleDeviceData> emitter) throws Exception {
                mBleDeviceDataEmitter = emitter;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

        // post presence check to handler
        mBleDeviceDataPresenceHandler.postDelayed(mBleDeviceDataPresenceRunnable, TIMEOUT_MILLIS);
    }

    public BleDeviceData getBleDeviceData() {
        return mBleDeviceData;
    }

    public void updateBleDeviceData(BleDeviceData bleDeviceData) {
        // Only data for the same device is merged and refreshes the timestamp; a mismatch is
        // logged and the timestamp stays unchanged.
        if (mBleDeviceData.equals(bleDeviceData)) {
            mBleDeviceData.update(bleDeviceData);
            resetLastSeenTimestamp();
        }
        else if (mLoggingOn) {
            Log.e(TAG, "Unexpected BleDeviceData");
        }
    }

    void resetLastSeenTimestamp() {
        mLastReachableTimestamp = System.currentTimeMillis();
    }

    public void pause() {
        mBleDeviceDataPresenceHandler.removeCallbacks(mBleDeviceDataPresenceRunnable);
    }

    /**
     * Posts a check a full timeout later without resetting the timestamp, so a device last seen
     * more than 30 seconds before that check is reported lost.
     */
    public void resume() {
        mBleDeviceDataPresenceHandler.postDelayed(mBleDeviceDataPresenceRunnable, TIMEOUT_MILLIS);
    }

    /**
     * Called both by the timeout runnable and directly through PresenceManager.setDeviceLost.
     */
    public void setLost() {
        if(mBleDeviceDataEmitter != null)
            mBleDeviceDataEmitter.onNext(mBleDeviceData);
    }

    public Disposable subscribe(String subscriber, Consumer<BleDeviceData> consumer) {
        if (mLoggingOn) {
            Log.i(TAG, subscriber + " subscribed");
        }

        return mBleDeviceDataObservable.subscribe(consumer);
    }

    /**
     * Only the pending check is removed; the emitter is left as it is.
     */
    public void cleanup() {
        mBleDeviceDataPresenceHandler.removeCallbacks(mBleDeviceDataPresenceRunnable);
    }
}
