package com.garvefen.iwoc.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Part of the device stand-in (IwocDevice): Robolectric's BluetoothGatt shadow with the calls that
 * it leaves to a device handed to one. Writes reach the device, the MTU is the one that the device
 * grants, and a disconnection is reported afterwards, as a phone reports it, and not once the
 * connection is closed. Robolectric uses it through robolectric.properties.
 */
@Implements(BluetoothGatt.class)
public class IwocGattShadow extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt mGatt;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        IwocDevice device = IwocDevice.at(mGatt.getDevice().getAddress());
        if (isClosed() || device == null || !device.isConnectedTo(mGatt)) {
            return false;
        }
        device.receive(characteristic.getValue());
        return super.writeCharacteristic(characteristic);
    }

    @Implementation
    protected boolean requestMtu(int mtu) {
        IwocDevice device = IwocDevice.at(mGatt.getDevice().getAddress());
        mHandler.post(() -> {
            if (!isClosed()) {
                getGattCallback().onMtuChanged(mGatt, Math.min(mtu, device.getMtu()), BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    protected void disconnect() {
        mHandler.post(() -> {
            if (!isClosed()) {
                getGattCallback().onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }
}
