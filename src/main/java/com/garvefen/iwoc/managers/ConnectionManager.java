/*
 * Runs Bluetooth GATT jobs one at a time, each job pairing a device with the callback that drives
 * its reads or writes. add queues a job and, when no job is running, calls execute. execute takes
 * the queued job with the strongest average RSSI, and connectDevice subscribes to that job's
 * callback, pauses the device's presence tracker and connects. The callback's completion action
 * resumes the tracker and then starts the next job or marks the loop idle. mIsLooping and
 * mDeviceAndCallback hold this loop's state between callbacks.
 */
package com.garvefen.iwoc.managers;

import android.support.annotation.NonNull;
import android.util.Log;

import com.garvefen.iwoc.IwocApplication;
import com.garvefen.iwoc.models.BleDeviceData;
import com.garvefen.iwoc.models.bleGattCallbacks.BaseBluetoothGattCallback;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 *  This class executes Bluetooth communications with remote devices, one connection at a time.
 *  If a method wishes to execute a characteristic read/write, it will need to build its
 *  BaseBluetoothGattCallback as well as BleDeviceData and instantiate its own DeviceAndCallback class
 *  and add it to the Connection Manager's execution list.
 */
public class ConnectionManager {
    private static final String TAG = ConnectionManager.class.getSimpleName();
    private boolean mLoggingOn = true;
    /**
     * The job now running, or null when idle; the onNext and onComplete handlers read it, so it
     * must stay set until completion.
     */
    private DeviceAndCallback mDeviceAndCallback;
    /**
     * True from the moment add starts the loop until execute finds no job or completion finds the
     * queue empty; while true, add only queues.
     */
    private boolean mIsLooping = false;

    /**
     * Set through the application component in the constructor, so it is available before the
     * first add.
     */
    @Inject PresenceManager presenceManager;

    /**
     * Strings a callback may emit on its onNext stream; getOnNextConsumer reacts to these two and
     * ignores any other value.
     */
    public static final String ACTION_RECONNECT = "RECONNECT";
    public static final String ACTION_SET_DEVICE_LOST = "LOST_DEVICE";

    /**
     * Pending jobs only; execute removes a job from here when it starts running.
     */
    private List<DeviceAndCallback> mExecutionList = new ArrayList<>();

    public ConnectionManager() {
        IwocApplication.getApplicationComponent().inject(this);
    }

    //TODO: figure out if need to synchronize or use concurrent list
    public boolean add(DeviceAndCallback deviceAndCallback) {
        // DeviceAndCallback equality compares only the device data, so a second job for a device
        // already queued or running is refused even if its callback differs. When idle,
        // mDeviceAndCallback is null and equals returns false.
        if(mExecutionList.contains(deviceAndCallback) || deviceAndCallback.equals(mDeviceAndCallback))
            return false;

        boolean retval = mExecutionList.add(deviceAndCallback);
        // When a job is already running, the new one waits until the completion action calls
        // execute.
        if(!mIsLooping) {
            mIsLooping = true;
            execute();
        }

        return retval;
    }

    private void execute() {
        // Returns null on an empty queue; removing null then finds no element and leaves the list
        // unchanged.
        mDeviceAndCallback = getDeviceWithHighestRssi();
        mExecutionList.remove(mDeviceAndCallback);

        if (mDeviceAndCallback != null)
            connectDevice();
        else
            mIsLooping = false;
    }

    private void connectDevice() {
        BleDeviceData bleDeviceData = mDeviceAndCallback.getBleDeviceData();
        BaseBluetoothGattCallback baseBluetoothGattCallback = mDeviceAndCallback.getBaseBluetoothGattCallback();
        // The subscription is made before the connection starts, so the consumers are in place for
        // the callback's emissions.
        baseBluetoothGattCallback.subscribe(TAG, getOnNextConsumer(), getOnCompleteAction());
        // While paused, the tracker's timeout check is not scheduled, so it does not report this
        // device lost during the connection.
        presenceManager.pausePresenceTrackerForDevice(bleDeviceData);
        bleDeviceData.connectDevice(baseBluetoothGattCallback);
    }

    @NonNull
    private Consumer<String> getOnNextConsumer() {
        return new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                // RECONNECT runs connectDevice again for the same job, which subscribes again and
                // pauses again. LOST_DEVICE clears the updating flag, has the presence manager
                // report the device lost, and puts the job back in the queue for a later turn.
                switch(s) {
                    case ACTION_RECONNECT:
                        connectDevice();
                        break;
                    case ACTION_SET_DEVICE_LOST:
                        mDeviceAndCallback.getBleDeviceData().setIsUpdating(false);
                        presenceManager.setDeviceLost(mDeviceAndCallback.getBleDeviceData());
                        mExecutionList.add(mDeviceAndCallback);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @NonNull
    private Action getOnCompleteAction() {
        return new Action() {
            @Override
            public void run() throws Exception {
                // on complete
                presenceManager.resumePresenceTracker(mDeviceAndCallback.getBleDeviceData());
                mDeviceAndCallback.getBleDeviceData().setIsUpdating(false);

                // Example: with two jobs left, execute runs the stronger one; with none, the loop
                // goes idle and the current job is cleared.
                if(!mExecutionList.isEmpty())
                    execute();
                else {
                    mIsLooping = false;
                    mDeviceAndCallback = null;
                }
            }
        };
    }

    /**
     * Linear scan; the comparison is strict, so on a tie the earlier entry is kept. Example:
     * averages -70, -60, -60 give the second entry.
     */
    private DeviceAndCallback getDeviceWithHighestRssi() {
        DeviceAndCallback retval = null;

        for (DeviceAndCallback deviceAndCallback : mExecutionList) {
            if (retval == null) {
                retval = deviceAndCallback;
            }
            else if (retval.getBleDeviceData().getAverageRssi() < deviceAndCallback.getBleDeviceData().getAverageRssi()) {
                retval = deviceAndCallback;
            }
        }

        return retval;
    }

    /**
     * Calls cleanup on the device data of each pending job; the running job is not in this list.
     */
    public void cleanup() {
        if (mLoggingOn) {
            Log.e(TAG, "cleanup");
        }

        for (DeviceAndCallback deviceAndCallback : mExecutionList) {
            if (mLoggingOn) {
                Log.e(TAG, "cleanup device connection " + deviceAndCallback.toString());
            }

            deviceAndCallback.getBleDeviceData().cleanup();
        }
    }

    /**
     * Constructor is package-private, so jobs are built inside this package. Equality and hash use
     * only the device data, which is what list lookups and the duplicate check in add rely on.
     */
    public static class DeviceAndCallback {
        private BleDeviceData mBleDeviceData;
        private BaseBluetoothGattCallback mBaseBluetoothGattCallback;

        DeviceAndCallback(BleDeviceData bleDeviceData, BaseBluetoothGattCallback baseBluetoothGattCallback) {
            mBleDeviceData = bleDeviceData;
            mBaseBluetoothGattCallback = baseBluetoothGattCallback;
        }

        public BleDeviceData getBleDeviceData() {
            return mBleDeviceData;
        }

        public BaseBluetoothGattCallback getBaseBluetoothGattCallback() {
            return mBaseBluetoothGattCallback;
        }

        @Override
        public boolean equals(Object otherDeviceAndCallback) {
            return otherDeviceAndCallback != null && otherDeviceAndCallback instanceof DeviceAndCallback && mBleDeviceData.equals(((DeviceAndCallback) otherDeviceAndCallback).getBleDeviceData());
        }

        @Override
        public int hashCode() {
            return mBleDeviceData.hashCode();
        }
    }
}
