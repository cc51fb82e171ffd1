/*
 * Reads the device's software revision over BLE and stores it in BleDeviceData. After a successful
 * service discovery, every characteristic of every service is checked, and a read is requested for
 * each one whose UUID is the software revision UUID. The read completion stores a non-empty
 * version and then disconnects.
 */
package com.garvefen.iwoc.models.bleGattCallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.garvefen.iwoc.Constants;
import com.garvefen.iwoc.models.BleDeviceData;
import com.garvefen.iwoc.utils.BleUtils;

public class QueryDeviceCharacteristicsCallback extends BaseBluetoothGattCallback {
    private static final String TAG = QueryDeviceCharacteristicsCallback.class.getSimpleName();
    private boolean mLoggingOn = true;

    public QueryDeviceCharacteristicsCallback(Context context, @NonNull BleDeviceData bleDeviceData) {
        super(context, bleDeviceData);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (mLoggingOn) Log.e(TAG, "onServicesDiscovered");

        super.onServicesDiscovered(gatt, status);
        // A failed discovery returns without reading or disconnecting.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (mLoggingOn) Log.e(TAG, "Not Successful");
            return;
        }

        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (mLoggingOn) Log.e(TAG, "characteristic: " + characteristic.getUuid().toString());

                if (characteristic.getUuid().equals(Constants.CHARACTERISTIC_SW_REV_NAME_SIG)) {
                    gatt.readCharacteristic(characteristic);
                }
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (mLoggingOn) Log.e(TAG, "onCharacteristicRead");

        super.onCharacteristicRead(gatt, characteristic, status);
        processFwVersionCharacteristic(characteristic);
        // The link is dropped after a read completion, whatever its status.
        disconnectGattServer(gatt);
    }

    private void processFwVersionCharacteristic(BluetoothGattCharacteristic characteristic) {
        String swVersion = BleUtils.getStringFromCharacteristic(characteristic);
        // The UUID is checked again because every read completion arrives here, and an empty
        // string is skipped so a blank value never overwrites a known version.
        if ((BleUtils.characteristicMatches(characteristic, Constants.CHARACTERISTIC_SW_REV_NAME_SIG.toString())) &&
                !swVersion.equals("")) {
            mBleDeviceData.setSwVersion(swVersion);
        }
    }
}
