package com.garvefen.iwoc.network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.util.Log;

import com.garvefen.iwoc.models.BleDeviceData;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

/**
 * Handles Bluetooth LE device discovery.
 */
public class BleDeviceDiscoverer {

    /**
     * Holds the emitter of the most recent subscription only. Each new subscriber replaces it, so
     * scan results reach just that subscriber, and nothing is emitted until someone subscribes.
     */
    private static final String TAG = BleDeviceDiscoverer.class.getSimpleName();
    private final Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private volatile ObservableEmitter<? super BleDeviceData> mBleDeviceDataEmitter;

    private Observable<BleDeviceData> mBleDeviceDataObservable;
    private boolean mLoggingOn = false;

    public BleDeviceDiscoverer(Context context) {

        mContext = context;
        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager != null) {
            mBluetoothAdapter = btManager.getAdapter();
        }
        // The receiver stays registered for the life of this object; cleanUp() must be called to
        // unregister it.
        registerBroadcastReceiver();
        // Subscription work runs on the io scheduler, and consumers receive device data on the
        // main thread.
        mBleDeviceDataObservable = Observable.create(new ObservableOnSubscribe<BleDeviceData>() {
            @Override
            public void subscribe(ObservableEmitter<BleDeviceData> e) throws Exception {
                mBleDeviceDataEmitter = e;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Register broadcast receiver to handle Bluetooth state changes
     */
    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mBleBroadcastReceiver, filter);
    }

    /**
     * Unregister broadcast receiver to handle Bluetooth state changes
     */
    private void unregisterBroadcastReceiver() {
        mContext.unregisterReceiver(mBleBroadcastReceiver);
    }

    public boolean isBluetoothSupported() {
        return (mBluetoothAdapter != null);
    }

    /**
     * @return - Return true if Bluetooth is currently enabled and ready for use.
     */
    public boolean isBluetoothEnabled() {
        return isBluetoothSupported() && mBluetoothAdapter.isEnabled();
    }

    /**
     * Start BLE Device Discovery
     */
    public void startDiscovery() {
        if (mLoggingOn) {
            Log.e(TAG, "startDiscovery");
        }

        // With Bluetooth off there is no scanner and the call is skipped. The state receiver
        // starts the scan once Bluetooth turns on.
        if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
            mBluetoothAdapter.getBluetoothLeScanner().startScan(getScanFilters(), getScanSettings(), mLeScanCallback);
        }
    }

    /**
     * Scan settings that specify the scan mode for the start scan function
     *
     * @return - BLE Scan settings
     */
    private ScanSettings getScanSettings() {
        // Low-power mode trades discovery latency for lower battery use.
        return new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
    }

    /**
     * Bluetooth scan filters that specifies the service that the scan should filter on
     *
     * @return - List of scan filters
     */
    private List<ScanFilter> getScanFilters() {
        // Only advertisements carrying this service UUID are reported.
        ScanFilter iwocFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("615e318e-1e7a-45b9-9e32-ec850dd8ce13")).build();
        return Collections.singletonList(iwocFilter);
    }

    /**
     * Stop BLE Device Discovery
     */
    public void stopDiscovery() {
        if (mLoggingOn) {
            Log.e(TAG, "stopDiscovery");
        }
        if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
        }
    }

    /**
     * The breadcrumb is used only for logging.
     */
    public Disposable subscribe(String breadcrumb, Consumer<BleDeviceData> next) {
        if (mLoggingOn) {
            Log.e(TAG, "breadcrumb: " + breadcrumb + " subscribed");
        }
        return mBleDeviceDataObservable.subscribe(next);
    }

    /**
     * Stop any outstanding BLE device discovery and unregister the
     * broadcast receiver.
     * Note: Call this method when the activity or fragment that is running BLE discovery
     * is destroyed.
     */
    public void cleanUp() {
        // The receiver is removed before the scan is stopped, so a late STATE_ON broadcast cannot
        // restart scanning after cleanup.
        unregisterBroadcastReceiver();
        stopDiscovery();
    }

    /**
     * BLE LE scan callback functions interested in handling scan results after the
     * startScan method.
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            addScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are emitted one by one, in list order.
            for (ScanResult result : results) {
                addScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            if (mLoggingOn) {
                Log.e(TAG, "onScanFailed: " + errorCode);
            }
            super.onScanFailed(errorCode);
        }

        /**
         * Emit the scan result as device data to the subscriber
         * @param result The scan result for a discovered device
         */
        private void addScanResult(ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (mLoggingOn) {
                Log.e(TAG, "Found device: " + device + " " + result.getRssi());
            }
            // Each result yields a new BleDeviceData. If there is no subscriber yet, the result is
            // dropped.
            BleDeviceData bafBleDevice = new BleDeviceData(mContext, device, result.getRssi(), result);
            if (mBleDeviceDataEmitter != null) {
                mBleDeviceDataEmitter.onNext(bafBleDevice);
            }
        }
    };

    /**
     * BroadcastReceiver for Bluetooth Changes
     */
    private BroadcastReceiver mBleBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing state extra reads as ERROR and falls through to the default branch.
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (bluetoothState) {
                    // Turning Bluetooth on starts discovery whenever this receiver is registered,
                    // even if startDiscovery() was never called.
                    case BluetoothAdapter.STATE_ON:
                        startDiscovery();
                        break;

                    case BluetoothAdapter.STATE_OFF:
                        stopDiscovery();
                        break;

                    default:
                        if (mLoggingOn) {
                            Log.e(TAG, "mBleBroadcastReceiver - State " + bluetoothState + " not handled.");
                        }
                        break;
                }
            }
        }
    };
}
