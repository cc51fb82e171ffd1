/*
 * Keeps one list of scanned BLE devices, gives each new device a presence tracker, and
 * rebroadcasts device updates to any number of subscribers. Scan results enter through
 * mDeviceDiscovererConsumer and lost reports from the presence manager through
 * mPresenceManagerConsumer; both end in emitBleDeviceData. Devices with no firmware version and a
 * strong enough signal are queued on the ConnectionManager for a characteristics query, and
 * updateFirmware queues firmware jobs on that same manager, so both kinds run one at a time.
 * Nothing flows until startListeningForDevices is called.
 */
package com.garvefen.iwoc.managers;

import android.content.Context;
import android.util.Log;

import com.garvefen.iwoc.IwocApplication;
import com.garvefen.iwoc.models.BleDeviceData;
import com.garvefen.iwoc.models.bleGattCallbacks.FirmwareUpdateCallback;
import com.garvefen.iwoc.models.bleGattCallbacks.QueryDeviceCharacteristicsCallback;
import com.garvefen.iwoc.network.BleDeviceDiscoverer;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class DeviceManager {
    private static final String TAG = DeviceManager.class.getSimpleName();
    private boolean mLoggingOn = true;

    /**
     * Both fields are filled by the application component inside the constructor.
     */
    @Inject BleDeviceDiscoverer bleDeviceDiscoverer;
    @Inject PresenceManager presenceManager;

    private final Context mContext;
    /**
     * One instance per DeviceManager, so query jobs and firmware jobs share one queue.
     */
    private final ConnectionManager mConnectionManager;

    private Observable<BleDeviceData> mBleDeviceDataObservable;
    /**
     * Known devices; BleDeviceData equality decides whether a scan result is new or an update of
     * an entry here.
     */
    private List<BleDeviceData> mBleDeviceDataList = new ArrayList<>();
    private List<ObservableEmitter<BleDeviceData>> mBleDeviceDataEmitterList = Collections.synchronizedList(new ArrayList<ObservableEmitter<BleDeviceData>>());

    private Disposable mDeviceDiscovererDisposable;
    private Disposable mPresenceManagerDisposable;

    public DeviceManager(Context context) {
        mContext = context;
        IwocApplication.getApplicationComponent().inject(this);

        // Every subscriber adds its own emitter, which leaves the list when the subscriber disposes.
        // Because of subscribeOn(io), registration happens on an io thread, possibly after
        // subscribe() returns, so the list is synchronized.
        mBleDeviceDataObservable = Observable.create(new ObservableOnSubscribe<BleDeviceData>() {
            @Override
            public void subscribe(final ObservableEmitter<BleDeviceData> emitter) throws Exception {
                mBleDeviceDataEmitterList.add(emitter);
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        mBleDeviceDataEmitterList.remove(emitter);
                    }
                });
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

        mConnectionManager = new ConnectionManager();
    }

    private final Consumer<BleDeviceData> mDeviceDiscovererConsumer = new Consumer<BleDeviceData>() {

        @Override
        public void accept(final BleDeviceData bleDeviceData) throws Exception {
            addDeviceAndEmit(bleDeviceData);
        }

        private void addDeviceAndEmit(BleDeviceData bleDeviceData) {
            final BleDeviceData emittedDevice;

            // New device: stored, given a tracker, and the scanned object itself is emitted.
            if (!mBleDeviceDataList.contains(bleDeviceData)) {
                mBleDeviceDataList.add(bleDeviceData);
                presenceManager.createPresenceTracker(bleDeviceData);
                emittedDevice = bleDeviceData;
            }
            else {
                // Known device: the stored instance is kept and emitted, so subscribers get the
                // same object for a device on every scan. The tracker update merges data and
                // resets the device's last-seen time.
                emittedDevice = mBleDeviceDataList.get(mBleDeviceDataList.indexOf(bleDeviceData));
                emittedDevice.updateAverageRssi(bleDeviceData.getAverageRssi());
                presenceManager.updatePresenceTracker(emittedDevice);
            }

            // Example: no firmware version and average -75 queues a query; -85 does not. add
            // refuses a device already queued or running, so repeated scans do not stack jobs, and
            // once a query finishes the device is queued again on a later scan while it still has
            // no firmware version.
            if (!emittedDevice.hasFirmwareVersion() && emittedDevice.getAverageRssi() >= -80) {
                mConnectionManager.add(new ConnectionManager.DeviceAndCallback(emittedDevice, new QueryDeviceCharacteristicsCallback(mContext, emittedDevice)));
            }

            // forward on the discovered device
            emitBleDeviceData(emittedDevice);
        }
    };

    private final Consumer<BleDeviceData> mPresenceManagerConsumer = new Consumer<BleDeviceData>() {
        @Override
        public void accept(BleDeviceData bleDeviceData) throws Exception {
            // update the matching device in the main list of devices
            mBleDeviceDataList.get(mBleDeviceDataList.indexOf(bleDeviceData)).update(bleDeviceData);

            if(mBleDeviceDataEmitterList != null)
                emitBleDeviceData(bleDeviceData);
        }
    };

    private void emitBleDeviceData(BleDeviceData bleDeviceData) {
        // The list's lock keeps emitters from being added or removed while it is walked.
        synchronized (mBleDeviceDataEmitterList) {
            for(int i=0; i<mBleDeviceDataEmitterList.size(); i++)
                if(!mBleDeviceDataEmitterList.get(i).isDisposed())
                    mBleDeviceDataEmitterList.get(i).onNext(bleDeviceData);
        }
    }

    /**
     * Safe to call repeatedly: each source is subscribed only when there is no live subscription.
     */
    public void startListeningForDevices() {
        if(mDeviceDiscovererDisposable == null || mDeviceDiscovererDisposable.isDisposed())
            mDeviceDiscovererDisposable = bleDeviceDiscoverer.subscribe(TAG, mDeviceDiscovererConsumer);

        if(mPresenceManagerDisposable == null || mPresenceManagerDisposable.isDisposed())
            mPresenceManagerDisposable = presenceManager.subscribe(TAG, mPresenceManagerConsumer);
    }

    public void stopListeningForDevices() {
        if(mDeviceDiscovererDisposable != null && !mDeviceDiscovererDisposable.isDisposed())
            mDeviceDiscovererDisposable.dispose();

        if(mPresenceManagerDisposable != null && !mPresenceManagerDisposable.isDisposed())
            mPresenceManagerDisposable.dispose();
    }

    /**
     * Returns the live list, so callers see later changes and cleanup clears it for them too.
     */
    public List<BleDeviceData> getBleDeviceDataList() {
        return mBleDeviceDataList;
    }

    /**
     * Each call adds one emitter on an io thread; the consumer runs on the main thread because of
     * observeOn.
     */
    public Disposable subscribe(String subscriber, Consumer<BleDeviceData> consumer) {
        if (mLoggingOn) {
            Log.i(TAG, subscriber + " subscribed");
        }

        return mBleDeviceDataObservable.subscribe(consumer);
    }

    public void cleanup() {
        if (mLoggingOn) {
            Log.e(TAG, "cleanup");
        }

        // Listening stops before the list is cleared, so scan and presence callbacks cannot add
        // entries while it is being emptied.
        stopListeningForDevices();
        mBleDeviceDataList.clear();
        presenceManager.cleanup();
        mConnectionManager.cleanup();
    }

    public boolean updateFirmware(BleDeviceData deviceData, FirmwareUpdateCallback firmwareUpdateCallback) {
        // Returns false when a job for this device is already queued or running, as
        // ConnectionManager.add decides.
        return mConnectionManager.add(new ConnectionManager.DeviceAndCallback(deviceData, firmwareUpdateCallback));
    }
}
