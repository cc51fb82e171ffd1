/*
 * Tracks one scanned BLE device and fans its changes out to RxJava subscribers: a smoothed RSSI,
 * Device Information strings, a connection flag and firmware-update progress. Each setter stores
 * its value, then pushes an integer code on the status stream. Progress goes through
 * setUpdatePercentageComplete, which picks a message and pushes the shared FirmwareUpdaterStatus
 * on a second stream. Three countdown timers step progress through the phases where no real
 * percentage arrives, each filling its own band between the threshold constants. connectDevice
 * opens a GATT client that disconnectDevice or cleanup later closes.
 */
package com.garvefen.iwoc.models;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.garvefen.iwoc.R;
import com.garvefen.iwoc.utils.Utils;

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

public class BleDeviceData {

    private static final String TAG = BleDeviceData.class.getSimpleName();
    /**
     * Window for the RSSI average; once 20 samples are held, each new one displaces the oldest.
     */
    private static final int MOVING_AVERAGE_MAX_SAMPLE_SIZE = 20;

    // MARK: PROGRESS MEASUREMENT INTERVAL CONSTANTS
    private static final long ERASING_CDT_TOTAL_TIME_MILLIS = 12000;
    /**
     * The erasing timer ticks every 2.4 s over 12 s and fills the 0–5 progress band.
     */
    private static final long ERASING_CDT_INTERVAL = 2400;

    private static final long MISSING_BLOCKS_CDT_TOTAL_TIME_MILLIS = 5000;
    /**
     * The missing-blocks timer ticks every 500 ms over 5 s and fills the 85–95 band.
     */
    private static final long MISSING_BLOCKS_CDT_INTERVAL = 500;

    private static final long INSTALLING_CDT_TOTAL_TIME_MILLIS = 60000;
    /**
     * The installing timer ticks every 15 s over 60 s and fills the 95–99 band.
     */
    private static final long INSTALLING_CDT_INTERVAL = 15000;

    // MARK: BLE DEVICE DATA
    private BluetoothDevice mBlueToothDevice;
    private MovingAverage mRssiMovingAverage;
    /**
     * Placeholder held in mSwVersion until a real version is stored; hasFirmwareVersion compares
     * against it.
     */
    public static final String UNKNOWN_SW_VERSION = "UNKNOWN";

    /**
     * Wall-clock milliseconds taken when the constructor runs.
     */
    private long mCreationTimeStamp;

    // MARK: STATUS UPDATE VALUES
    public static final int RSSI_UPDATED = 100;
    /**
     * Codes sent on the status stream run consecutively from 100 up to 110 for
     * CONNECTION_STATE_UPDATED. A subscriber receives only the code and must call the matching
     * getter to read the new value.
     */
    public static final int DEVICE_TYPE_UPDATED = RSSI_UPDATED + 1;
    public static final int MANUFACTURER_NAME_UPDATED = DEVICE_TYPE_UPDATED + 1;
    public static final int MODEL_NUMBER_UPDATED = MANUFACTURER_NAME_UPDATED + 1;
    public static final int SERIAL_NUMBER_UPDATED = MODEL_NUMBER_UPDATED + 1;
    public static final int HW_VERSION_UPDATED = SERIAL_NUMBER_UPDATED + 1;
    public static final int FW_VERSION_UPDATED = HW_VERSION_UPDATED + 1;
    public static final int SW_VERSION_UPDATED = FW_VERSION_UPDATED + 1;
    public static final int SYSTEM_ID_UPDATED = SW_VERSION_UPDATED + 1;
    public static final int PNP_ID_UPDATED = SYSTEM_ID_UPDATED + 1;
    public static final int CONNECTION_STATE_UPDATED = PNP_ID_UPDATED + 1;


    // MARK: BLE DEVICE AND DEVICE INFO SERVICE DATA
    private String mDeviceType = "";
    /**
     * These start as empty strings, so their getters return "" rather than null until set.
     */
    private String mManufacturerName = "";
    private String mModelNumber = "";
    private String mSerialNumber = "";
    private String mHwVersion = "";
    private String mFwVersion = "";
    private String mSwVersion = "";
    private String mSystemId = "";
    private String mPnpId = "";
    public static final int INDETERMINATE_PROGRESS = -1;
    /**
     * Progress bands in percent: erasing below 5, updating 5–85, resending missing blocks 85–95,
     * installing 95–99. Both the timers and setUpdatePercentageComplete read these bounds.
     */
    public static final int UPDATE_PROGRESS_ERASING_THRESHOLD = 5;
    public static final int UPDATE_PROGRESS_UPDATING_THRESHOLD = 85;
    public static final int UPDATE_PROGRESS_MISSING_BLOCKS_THRESHOLD = 95;
    public static final int UPDATE_PROGRESS_INSTALLING_THRESHOLD = 99;


    // MARK: FIRMWARE UPDATE DATA
    private FirmwareUpdaterStatus mFirmwareUpdaterStatus;


    /**
     * Gates the logging in connectDevice and disconnectDevice.
     */
    private boolean mLoggingOn = true;
    private ScanResult mScanResult;
    private Context mContext;

    // MARK: RXJAVA OBSERVABLE PATTERN MEMBERS
    private List<ObservableEmitter<Integer>> mDeviceStatusEmitterList;
    /**
     * Built once, in the constructor. Every subscription adds its own emitter to one shared list,
     * so a single emitStatusUpdate reaches all live subscribers.
     */
    private Observable<Integer> mBleDeviceStatusObservable;

    private List<ObservableEmitter<FirmwareUpdaterStatus>> mFirmwareUpdateStatusEmitterList;
    private Observable<FirmwareUpdaterStatus> mFirmwareUpdateStatusObservable;

    /**
     * Set by connectDevice and returned to null by disconnectDevice.
     */
    private BluetoothGatt mGatt;

    /**
     * Only callers change this, and nothing is emitted when it changes, unlike mIsConnected.
     */
    private boolean mIsUpdating = false;
    private boolean mIsConnected = false;
    private final CountDownTimer mErasingCdt = new CountDownTimer(ERASING_CDT_TOTAL_TIME_MILLIS, ERASING_CDT_INTERVAL) {
        @Override
        public void onTick(long millisUntilFinished) {
            setUpdatePercentageComplete(calculateErasingPercentage(millisUntilFinished));
        }

        private int calculateErasingPercentage(float millisUntilFinished) {
            // Example: with 7200 ms left, 1 - 7200/12000 = 0.4, and 0.4 × 5 = 2, so progress is 2.
            // The float parameters keep the division fractional; in long arithmetic 7200/12000
            // would be 0.
            return (int) (UPDATE_PROGRESS_ERASING_THRESHOLD * calculateApproximateTimeLeftAsAPercentage(millisUntilFinished));
        }

        private float calculateApproximateTimeLeftAsAPercentage(float millisUntilFinished) {
            // Returns the fraction of time elapsed: 0 at the start and 1 at the end.
            return 1.0f - millisUntilFinished / ERASING_CDT_TOTAL_TIME_MILLIS;
        }

        @Override
        public void onFinish() {
            // Pins progress exactly at the band's top, because the last tick can stop short of it.
            setUpdatePercentageComplete(UPDATE_PROGRESS_ERASING_THRESHOLD);
        }
    };

    /**
     * Lets startMissingBlocksProgressTimer ignore repeated requests while the timer runs, so
     * progress doesn't start over from 85. It is cleared on finish and on cancel.
     */
    private boolean mIsMissingBlocksCdtRunning = false;
    private final CountDownTimer mMissingBlocksCdt = new CountDownTimer(MISSING_BLOCKS_CDT_TOTAL_TIME_MILLIS, MISSING_BLOCKS_CDT_INTERVAL) {
        @Override
        public void onTick(long millisUntilFinished) {
            setUpdatePercentageComplete(calculateMissingBlocksPercentage(millisUntilFinished));
        }

        private int calculateMissingBlocksPercentage(float millisUntilFinished) {
            // Example: with 2500 ms left the elapsed fraction is 0.5, and 85 + 10 × 0.5 = 90.
            return (int) (UPDATE_PROGRESS_UPDATING_THRESHOLD + calculateThresholdDifference() * calculateApproximateTimeElaspedAsAPercentage(millisUntilFinished));
        }

        private int calculateThresholdDifference() {
            return UPDATE_PROGRESS_MISSING_BLOCKS_THRESHOLD - UPDATE_PROGRESS_UPDATING_THRESHOLD;
        }

        private float calculateApproximateTimeElaspedAsAPercentage(float millisUntilFinished) {
            return 1.0f - millisUntilFinished / (MISSING_BLOCKS_CDT_TOTAL_TIME_MILLIS);
        }

        @Override
        public void onFinish() {
            setUpdatePercentageComplete(UPDATE_PROGRESS_MISSING_BLOCKS_THRESHOLD);
            // Cleared so that a later startMissingBlocksProgressTimer can run the timer again.
            mIsMissingBlocksCdtRunning = false;
        }
    };

    private final CountDownTimer mInstallingCdt = new CountDownTimer(INSTALLING_CDT_TOTAL_TIME_MILLIS, INSTALLING_CDT_INTERVAL) {
        @Override
        public void onTick(long millisUntilFinished) {
            setUpdatePercentageComplete(calculateInstallingPercentage(millisUntilFinished));
        }

        private int calculateInstallingPercentage(float millisUntilFinished) {
            // Example: with 30000 ms left, 95 + 4 × 0.5 = 97. The int cast truncates, so 97.9
            // would show as 97.
            return (int) (UPDATE_PROGRESS_MISSING_BLOCKS_THRESHOLD + calculateThresholdDifference() * calculateApproximateTimeElaspedAsAPercentage(millisUntilFinished));
        }

        private int calculateThresholdDifference() {
            return UPDATE_PROGRESS_INSTALLING_THRESHOLD - UPDATE_PROGRESS_MISSING_BLOCKS_THRESHOLD;
        }

        private float calculateApproximateTimeElaspedAsAPercentage(float millisUntilFinished) {
            return 1.0f - millisUntilFinished / (INSTALLING_CDT_TOTAL_TIME_MILLIS);
        }

        @Override
        public void onFinish() {
            // Stops at 99; this class never sets a higher value itself.
            setUpdatePercentageComplete(UPDATE_PROGRESS_INSTALLING_THRESHOLD);
        }
    };


    /**
     * Returns the live synchronized list itself. A caller that iterates it must hold the list's
     * lock, as emitStatusUpdate does.
     */
    public List<ObservableEmitter<Integer>> getEmitterList() {
        return mDeviceStatusEmitterList;
    }

    /**
     * Seeds the average with one RSSI sample, so getAverageRssi has a value at once. The device
     * type defaults to "FW000013" and the software version to UNKNOWN until they are set.
     */
    public BleDeviceData(Context context, BluetoothDevice bleDevice, int rssi) {
        mRssiMovingAverage = new MovingAverage(MOVING_AVERAGE_MAX_SAMPLE_SIZE);
        mContext = context;
        mDeviceStatusEmitterList = Collections.synchronizedList(new ArrayList<>());
        // subscribeOn puts each subscriber's emitter on an io thread, so it is registered shortly
        // after subscribe returns and an update emitted in between is missed. Consumers run on the
        // main thread. The list is synchronized because adds arrive from io threads. An emitter
        // leaves its list when its subscriber disposes.
        mBleDeviceStatusObservable = Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(final ObservableEmitter<Integer> emitter) {
                mDeviceStatusEmitterList.add(emitter);
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        mDeviceStatusEmitterList.remove(emitter);
                    }
                });
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

        mFirmwareUpdaterStatus = new FirmwareUpdaterStatus();
        mFirmwareUpdateStatusEmitterList = Collections.synchronizedList(new ArrayList<>());
        // Follows the same emitter-list pattern as the status stream, but carries the single
        // shared FirmwareUpdaterStatus object.
        mFirmwareUpdateStatusObservable = Observable.create(new ObservableOnSubscribe<FirmwareUpdaterStatus>() {
            @Override
            public void subscribe(final ObservableEmitter<FirmwareUpdaterStatus> emitter) {
                mFirmwareUpdateStatusEmitterList.add(emitter);
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        mFirmwareUpdateStatusEmitterList.remove(emitter);
                    }
                });
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

        mBlueToothDevice = bleDevice;
        mRssiMovingAverage.add(rssi);
        mCreationTimeStamp = System.currentTimeMillis();
        mDeviceType = "FW000013";
        mSwVersion = UNKNOWN_SW_VERSION;
    }

    public BleDeviceData(Context context, BluetoothDevice bleDevice, int rssi, ScanResult scanResult) {
        this(context, bleDevice, rssi);
        mScanResult = scanResult;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBlueToothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        mBlueToothDevice = bluetoothDevice;
    }

    /**
     * Fills all 20 slots with the given value, so later updateAverageRssi calls move the average
     * gradually. Example: after setting -60, one sample of -40 gives (19 × -60 - 40) / 20 = -59.
     */
    public void setAverageRssi(final int average) {
        mRssiMovingAverage.setAverage(average);
        emitStatusUpdate(RSSI_UPDATED);
    }

    public void updateAverageRssi(final int rssi) {
        mRssiMovingAverage.add(rssi);
        emitStatusUpdate(RSSI_UPDATED);
    }

    public int getAverageRssi() {
        // The cast truncates toward zero, so -59.5 becomes -59.
        return (int) mRssiMovingAverage.getAverage();
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(final String deviceType) {
        mDeviceType = deviceType;
        emitStatusUpdate(DEVICE_TYPE_UPDATED);
    }

    public String getFwVersion() {
        return mFwVersion;
    }

    public void setFwVersion(final String fwVersion) {
        mFwVersion = fwVersion;
        emitStatusUpdate(FW_VERSION_UPDATED);
    }

    public long getCreationTimestamp() {
        return mCreationTimeStamp;
    }

    public String getManufacturerName() {
        return mManufacturerName;
    }

    public void setManufacturerName(final String manufacturerName) {
        mManufacturerName = manufacturerName;
        emitStatusUpdate(MANUFACTURER_NAME_UPDATED);
    }

    public String getModelNumber() {
        return mModelNumber;
    }

    public void setModelNumber(final String modelNumber) {
        mModelNumber = modelNumber;
        emitStatusUpdate(MODEL_NUMBER_UPDATED);
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(final String serialNumber) {
        mSerialNumber = serialNumber;
        emitStatusUpdate(SERIAL_NUMBER_UPDATED);
    }

    public String getHwVersion() {
        return mHwVersion;
    }

    public void setHwVersion(final String hwVersion) {
        mHwVersion = hwVersion;
        emitStatusUpdate(HW_VERSION_UPDATED);
    }

    public String getSwVersion() {
        return mSwVersion;
    }

    public void setSwVersion(final String swVersion) {
        mSwVersion = swVersion;
        emitStatusUpdate(SW_VERSION_UPDATED);
    }

    public String getSystemId() {
        return mSystemId;
    }

    public void setSystemId(final String systemId) {
        mSystemId = systemId;
        emitStatusUpdate(SYSTEM_ID_UPDATED);
    }

    public String getPnpId() {
        return mPnpId;
    }

    public void setPnpId(final String pnpId) {
        mPnpId = pnpId;
        emitStatusUpdate(PNP_ID_UPDATED);
    }

    /**
     * Stores the percentage, picks a message by band and build type, then emits. Example: 90 in a
     * development build gives "resending"; in a release build it gives "updating".
     */
    public void setUpdatePercentageComplete(final int updatePercentageComplete) {
        mFirmwareUpdaterStatus.setUpdatePercentageComplete(updatePercentageComplete);
        // In release builds, values below 5 skip this branch and take "updating" from the next
        // one; e.g. 3 gives "updating".
        if (updatePercentageComplete < UPDATE_PROGRESS_ERASING_THRESHOLD && Utils.isDevelopmentBuild()) {
            mFirmwareUpdaterStatus.setStatusMessage(mContext.getString(R.string.erasing));
        } else if (updatePercentageComplete < UPDATE_PROGRESS_UPDATING_THRESHOLD) {
            mFirmwareUpdaterStatus.setStatusMessage(mContext.getString(R.string.updating));
        } else if (updatePercentageComplete < UPDATE_PROGRESS_MISSING_BLOCKS_THRESHOLD) {
            if(Utils.isDevelopmentBuild()) {
                mFirmwareUpdaterStatus.setStatusMessage(mContext.getString(R.string.resending));
            }else{
                mFirmwareUpdaterStatus.setStatusMessage(mContext.getString(R.string.updating));
            }

        } else if(updatePercentageComplete < UPDATE_PROGRESS_INSTALLING_THRESHOLD && Utils.isDevelopmentBuild()){
            mFirmwareUpdaterStatus.setStatusMessage(mContext.getString(R.string.installing));
        }
        // In release builds, 95–98 matches no branch, and in any build 99 or more matches none.
        // The previous message then stays, and the object is still emitted with the new
        // percentage.
        emitFirmwareUpdateStatus(mFirmwareUpdaterStatus);
    }

    public int getUpdatePercentageComplete() {
        return mFirmwareUpdaterStatus.getUpdatePercentageComplete();
    }

    /**
     * Replaces only the message, keeps the percentage, and emits.
     */
    public void setFwUpdateStatus(final String fwUpdateStatus) {
        mFirmwareUpdaterStatus.setStatusMessage(fwUpdateStatus);
        emitFirmwareUpdateStatus(mFirmwareUpdaterStatus);
    }

    /**
     * Merges a fresh scan of the same device. The other instance's average joins as one sample.
     * Version and type are written straight to the fields, so no status codes go out for them, and
     * an incoming UNKNOWN replaces a known version.
     */
    public void update(BleDeviceData newBleDeviceData) {
        mRssiMovingAverage.add(newBleDeviceData.getAverageRssi());
        mSwVersion = newBleDeviceData.mSwVersion;
        mDeviceType = newBleDeviceData.mDeviceType;
    }

    public void setIsUpdating(boolean isUpdating) {
        mIsUpdating = isUpdating;
    }

    public boolean isUpdating() {
        return mIsUpdating;
    }

    public void setIsConnected(boolean isConnected) {
        mIsConnected = isConnected;
        // Emits CONNECTION_STATE_UPDATED even when the value is unchanged.
        emitStatusUpdate(CONNECTION_STATE_UPDATED);
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public void startErasingProgressTimer() {
        mErasingCdt.start();
    }

    public void cancelErasingProgressTimer() {
        mErasingCdt.cancel();
    }

    public void startMissingBlocksProgressTimer() {
        if (!mIsMissingBlocksCdtRunning) {
            mIsMissingBlocksCdtRunning = true;
            mMissingBlocksCdt.start();
        }
    }

    public void cancelMissingBlocksProgressTimer() {
        // The flag is cleared after cancelling so that the next start request runs the timer.
        mMissingBlocksCdt.cancel();
        mIsMissingBlocksCdtRunning = false;
    }

    public void startInstallingProgressTimer() {
        mInstallingCdt.start();
    }

    public void cancelInstallingProgressTimer() {
        mInstallingCdt.cancel();
    }

    /**
     * Disposing the returned Disposable removes this subscriber's emitter. The subscriber string
     * only labels the log line.
     */
    public Disposable subscribeToStatusUpdates(final String subscriber, Consumer<Integer> action) {
        Log.e(TAG, subscriber + " subscribed to status updates for " + mBlueToothDevice.getAddress());
        return mBleDeviceStatusObservable.subscribe(action);
    }

    private void emitStatusUpdate(Integer deviceStatus) {
        // Emitters whose subscriber has disposed are skipped, not signalled. A synchronized list
        // is walked under its own lock.
        synchronized (mDeviceStatusEmitterList) {
            for (ObservableEmitter<Integer> emitter : mDeviceStatusEmitterList) {
                if (!emitter.isDisposed()) {
                    emitter.onNext(deviceStatus);
                }
            }
        }
    }

    /**
     * Disposing the result drops the subscriber's emitter from the firmware-status list.
     */
    public Disposable subscribeToFirmwareUpdateStatus(final String subscriber, Consumer<FirmwareUpdaterStatus> action) {
        Log.e(TAG, subscriber + " subscribed to firmware update status updates for " + mBlueToothDevice.getAddress());
        return mFirmwareUpdateStatusObservable.subscribe(action);
    }

    /**
     * Every subscriber receives the same mutable instance, not a copy. Because delivery moves to
     * the main thread, a consumer may read values set after this emit.
     */
    private void emitFirmwareUpdateStatus(FirmwareUpdaterStatus firmwareUpdaterStatus) {
        synchronized (mFirmwareUpdateStatusEmitterList) {
            for (ObservableEmitter<FirmwareUpdaterStatus> emitter : mFirmwareUpdateStatusEmitterList) {
                if (!emitter.isDisposed()) {
                    emitter.onNext(firmwareUpdaterStatus);
                }
            }
        }
    }

    public void connectDevice(BluetoothGattCallback callback) {
        if (mLoggingOn) Log.e(TAG, "Connecting to " + mBlueToothDevice.getAddress() + " " + mBlueToothDevice.getName());
        // autoConnect false requests a direct connection over the LE transport. A non-null result
        // means the request was accepted, not that the link is up; the callback reports the actual
        // connection state.
        mGatt = mBlueToothDevice.connectGatt(mContext, false, callback, BluetoothDevice.TRANSPORT_LE);
        if (mGatt != null) {
            if (mLoggingOn) Log.e(TAG, "connected to your device");
        }
    }

    public void disconnectDevice() {
        if (mGatt == null) {
            if (mLoggingOn) Log.e(TAG, "disconnectDevice - mGatt is null");
            return;
        }
        if (mLoggingOn) Log.e(TAG, "disconnectDevice - mGatt " + mGatt.toString());
        // close releases the GATT client. Clearing mGatt makes a second call only log and return.
        mGatt.close();
        mGatt = null;
    }

    public void cleanup() {
        disconnectDevice();
    }

    public boolean hasFirmwareVersion() {
        // Tests mSwVersion, not mFwVersion: it is true once any value other than UNKNOWN is
        // stored.
        return !mSwVersion.equals(UNKNOWN_SW_VERSION);
    }

    @Override
    public boolean equals(Object otherBleDeviceData) {
        if(otherBleDeviceData instanceof BleDeviceData) {
            // Identity rests only on the BluetoothDevice, so two instances from separate scans of
            // one device are equal. hashCode uses the same field, so the two stay consistent.
            return mBlueToothDevice.equals(((BleDeviceData) otherBleDeviceData).getBluetoothDevice());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mBlueToothDevice.hashCode();
    }

}
