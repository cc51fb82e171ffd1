/*
 * Manages one BLE device's GATT connection: it tracks the connected state, keeps a 30-second
 * inactivity timeout running, and reports teardown outcomes to a single Rx subscriber. A
 * successful connect marks the device connected, arms the timeout and starts service discovery.
 * Each later GATT callback stores the gatt handle and restarts the timeout, so only 30 seconds of
 * silence ends the link. Failures go through disconnectGattServer, reconnectGattServer or
 * disconnectWithReason, which emit a reconnect or device-lost action and/or complete the stream.
 * Outgoing writes get a two-byte CRC appended and go through the stored mGatt handle.
 */
package com.garvefen.iwoc.models.bleGattCallbacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.garvefen.iwoc.R;
import com.garvefen.iwoc.managers.ConnectionManager;
import com.garvefen.iwoc.models.BleDeviceData;
import com.garvefen.iwoc.utils.BleUtils;
import com.garvefen.iwoc.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class BaseBluetoothGattCallback extends BluetoothGattCallback {

    private static final String TAG = BaseBluetoothGattCallback.class.getSimpleName();


    /**
     * Only checked together with mLoggingOn, so the extra block dumps in appendCrcToPayload print
     * only when both are true.
     */
    private boolean mDebug = false;

    private boolean mLoggingOn = false;


     final Context mContext;
     boolean mConnected = false;
     boolean mInitialized = false;
     final BleDeviceData mBleDeviceData;

     /**
      * Holds the handle from the most recent callback; it is null until the first one, so the
      * timeout runnable and writeBytesToCharacteristic rely on a callback having arrived.
      */
     BluetoothGatt mGatt;

    /**
     * Maximum number of times to re-establish connection with device before disconnecting
     */
    private final static int MAX_RETRY_COUNT = 2;

    /**
     * Inactivity window: if 30000 ms pass with no GATT callback restarting it, the runnable below
     * disconnects.
     */
    private final static long CONNECTION_TIMEOUT_MILLIS = 30000;

    /**
     * Counts reconnectGattServer calls; with MAX_RETRY_COUNT 2 the first two calls reconnect and
     * the third marks the device lost.
     */
    private int mRetry = 0;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this object must be
     * built on a thread that has one, and the timeout runs there.
     */
    private final Handler mConnectionTimeoutHandler = new Handler();
    /**
     * Reads mGatt when it fires, not when it is posted, so it closes whichever handle arrived
     * last.
     */
    private final Runnable mConnectionTimeoutRunnable = ()->{
        Log.i(TAG, "Timing out connection");
        disconnectGattServer(mGatt);
    };

    private final Observable<String> mDisconnectObservable;
    private ObservableEmitter<String> mDisconnectEmitter;


    BaseBluetoothGattCallback(Context context, @NonNull BleDeviceData bleDeviceData) {
        mContext = context;
        mBleDeviceData = bleDeviceData;

        // The lambda runs once per subscription and overwrites mDisconnectEmitter, so only the
        // latest subscriber receives events, and events sent before any subscription are dropped
        // because the emitter is still null. Because subscribeOn(io) is used, the emitter is
        // assigned asynchronously after subscribe returns, while the events themselves are
        // delivered on the main thread.
        mDisconnectObservable = Observable.create((ObservableOnSubscribe<String>) emitter ->
                mDisconnectEmitter = emitter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt,
                                        int status,
                                        int newState) {

        if (mLoggingOn) Log.e(TAG, "onConnectionStateChange - "
                + "status=" + status + " " + "newState=" + newState);

        super.onConnectionStateChange(gatt, status, newState);

        mGatt = gatt;
        // Any state change ends the pending timeout; the success branch arms a fresh one.
        cancelConnectionTimeout();

        // A non-success status tears the link down whatever newState says, including a reported
        // STATE_CONNECTED.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            disconnectGattServer(gatt);
        } else if (newState == BluetoothProfile.STATE_CONNECTED) {

            mConnected = true;
            mBleDeviceData.setIsConnected(true);
            // Armed before discovery, so if onServicesDiscovered never arrives the link is dropped
            // after 30 seconds.
            startConnectionTimeout();
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            mConnected = false;
            disconnectGattServer(gatt);
        }
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        if (mLoggingOn) Log.e(TAG, "onPhyUpdate");
        super.onPhyUpdate(gatt, txPhy, rxPhy, status);
        mGatt = gatt;
        // Each such callback counts as activity and resets the 30-second window; the methods below
        // do the same.
        restartConnectionTimeout();
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        if (mLoggingOn) Log.e(TAG, "onPhyRead");
        super.onPhyRead(gatt, txPhy, rxPhy, status);
        mGatt = gatt;
        restartConnectionTimeout();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (mLoggingOn) Log.e(TAG, "onServicesDiscovered");
        super.onServicesDiscovered(gatt, status);
        mGatt = gatt;
        restartConnectionTimeout();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {
        if (mLoggingOn) Log.e(TAG, "onCharacteristicRead");
        super.onCharacteristicRead(gatt, characteristic, status);
        mGatt = gatt;
        restartConnectionTimeout();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic,
                                      int status) {
        if (mLoggingOn) Log.e(TAG, "onCharacteristicWrite");
        super.onCharacteristicWrite(gatt, characteristic, status);
        mGatt = gatt;
        restartConnectionTimeout();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        if (mLoggingOn) Log.e(TAG, "onCharacteristicChanged");
        super.onCharacteristicChanged(gatt, characteristic);
        mGatt = gatt;
        restartConnectionTimeout();
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt,
                                 BluetoothGattDescriptor descriptor,
                                 int status) {
        if (mLoggingOn) Log.e(TAG, "onDescriptorRead");
        super.onDescriptorRead(gatt, descriptor, status);
        mGatt = gatt;
        restartConnectionTimeout();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor,
                                  int status) {
        if (mLoggingOn) Log.e(TAG, "onDescriptorWrite");
        super.onDescriptorWrite(gatt, descriptor, status);
        mGatt = gatt;
        restartConnectionTimeout();
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        if (mLoggingOn) Log.e(TAG, "onReliableWriteCompleted");
        super.onReliableWriteCompleted(gatt, status);
        mGatt = gatt;
        restartConnectionTimeout();
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (mLoggingOn) Log.e(TAG, "onReadRemoteRssi");
        super.onReadRemoteRssi(gatt, rssi, status);
        mGatt = gatt;
        restartConnectionTimeout();
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (mLoggingOn) Log.e(TAG, "onMtuChanged");
        super.onMtuChanged(gatt, mtu, status);
        mGatt = gatt;
        restartConnectionTimeout();
    }



    /**
     * Completing the stream disposes the emitter, so any onNext sent later by this object is
     * ignored.
     */
    void disconnectGattServer(BluetoothGatt gatt) {
        disconnect(gatt);
        if (mDisconnectEmitter != null && !mDisconnectEmitter.isDisposed())
            mDisconnectEmitter.onComplete();
    }

    void disconnectWithReason(BluetoothGatt gatt, String reason) {

        // Emits the lost action and completes the stream before the dialog is shown.
        setDeviceToLostAndDisconnect(gatt);

        // The dialog is shown only when the context is an Activity, posted to its UI thread
        // because GATT callbacks arrive on a binder thread; with any other context only the
        // disconnect happens.
        if (mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(() -> new AlertDialog.Builder(
                    new ContextThemeWrapper(mContext, R.style.DialogTheme))
                    .setTitle(R.string.error)
                    .setMessage(reason)
                    .setPositiveButton(R.string.ok,
                            (DialogInterface dialog, int which) -> dialog.dismiss())
                    .setIcon(R.drawable.ic_baf_logo_yellow_45)
                    .setCancelable(false)
                    .show());
        }
    }

    void reconnectGattServer(BluetoothGatt gatt) {
        mRetry++;

        // Example: mRetry goes 1 and 2 (reconnect each time) and then 3, which is greater than 2,
        // so the device is set lost.
        if (mRetry > MAX_RETRY_COUNT) {
            setDeviceToLostAndDisconnect(gatt);
        } else {
            disconnectAndReconnect(gatt);
        }
    }

    private void disconnectAndReconnect(BluetoothGatt gatt) {
        disconnect(gatt);
        // Emits onNext without completing, so the subscriber stays attached and can act on
        // ACTION_RECONNECT.
        if (mDisconnectEmitter != null && !mDisconnectEmitter.isDisposed())
            mDisconnectEmitter.onNext(ConnectionManager.ACTION_RECONNECT);
    }

    private void setDeviceToLostAndDisconnect(BluetoothGatt gatt) {
        // Must emit before disconnectGattServer completes the stream; in the other order the
        // emitter would already be disposed and the lost action would be dropped.
        if (mDisconnectEmitter != null && !mDisconnectEmitter.isDisposed())
            mDisconnectEmitter.onNext(ConnectionManager.ACTION_SET_DEVICE_LOST);

        disconnectGattServer(gatt);
    }

    /**
     * Clears the flags and the timeout before closing, so a timeout can't fire against a handle
     * that is already closed.
     */
    private void disconnect(BluetoothGatt gatt) {
        mConnected = false;
        mBleDeviceData.setIsConnected(false);
        cancelConnectionTimeout();
        // Both the given handle and the stored mGatt are closed because they may differ; when they
        // are the same object, disconnect and close run on it twice.
        if (gatt != null) {
            Log.i(TAG, "Disconnecting from GATT (gatt) " + gatt.toString());
            gatt.disconnect();
            gatt.close();
        }
        if (mGatt != null) {
            Log.i(TAG, "Disconnecting from GATT (mGatt) " + mGatt.toString());
            mGatt.disconnect();
            mGatt.close();
        }
    }

    private void startConnectionTimeout() {
        // Two posts without a cancel would queue the runnable twice, which is why callbacks use
        // restartConnectionTimeout.
        mConnectionTimeoutHandler.postDelayed(mConnectionTimeoutRunnable, CONNECTION_TIMEOUT_MILLIS);
    }

    private void cancelConnectionTimeout() {
        mConnectionTimeoutHandler.removeCallbacks(mConnectionTimeoutRunnable);
    }

    private void restartConnectionTimeout() {
        cancelConnectionTimeout();
        startConnectionTimeout();
    }


    boolean isReadyToSendMessage(String message) {
        // Both flags are required; mInitialized is not set by any code here, so it must be true
        // before this check can pass.
        boolean isReady = (this.mConnected && this.mInitialized);
        if (!isReady && mLoggingOn) {
            Log.e(TAG, message
                    + " - "
                    + (mConnected ? "" : "not " + "CONNECTED ")
                    + (mInitialized ? "" : "not " + "INITIALIZED ")
                    + ": can't send message");
        }
        return isReady;
    }


    /**
     * Subscribe to disconnect notifications
     *
     * @param onNext       onNext function to run
     * @param onComplete   onComplete function to run
     */
    public void subscribe(String subscriber,
                          Consumer<String> onNext,
                          Action onComplete) {
        // The subscriber name is used only for this log line.
        Log.i(TAG, subscriber + " subscribed");
        // The error consumer is empty, so stream errors are swallowed rather than thrown through
        // RxJava's global handler.
        mDisconnectObservable.subscribe(onNext,
                t -> { }, onComplete);
    }

    byte[] appendCrcToPayload(byte[] message){
        int checksum = BleUtils.generateChecksumCRC16(message);
        // The CRC is appended high byte first; for a checksum of 0x1A2B, hiByte is 0x1A and loByte
        // is 0x2B. The byte casts keep only bits 0 to 15.
        byte hiByte = (byte) (checksum >>> 8);

        byte loByte = (byte) (checksum & 0xFF);

        // Example: a 3-byte message gives a 5-byte block made of the 3 message bytes followed by
        // the 2 CRC bytes.
        byte[] block = new byte[message.length + 2];
        for (int i = 0; i < message.length; i++) {
            block[i] = message[i];
        }
        block[message.length] = hiByte;
        block[message.length + 1] = loByte;

        if (mLoggingOn && mDebug) {
            Log.e(TAG, "Block to string: " + Utils.bytesToHexString(block));
        }

        if (mLoggingOn && mDebug) {
            Log.e(TAG, "hiByte = " + hiByte + " loByte = " + loByte);
        }

        return block;
    }


    /** Payload Utils **/
    void writeBytesToCharacteristic(BluetoothGattService service,
                                    BluetoothGattCharacteristic characteristic,
                                    byte[] messageBytes){

        byte[] payload = appendCrcToPayload(messageBytes);

        if (mLoggingOn) Log.e(TAG, "payload size = " + payload.length);

        // The payload is stored on the characteristic object itself, and the write that follows
        // sends whatever value it holds.
        characteristic.setValue(payload);

        if (mLoggingOn) Log.e(TAG, "sendWriteFirmwareMessage "
                + service.getUuid().toString()
                + " "
                + characteristic.getUuid().toString());

        // Writes through mGatt, not a handle passed in, so a callback must have set it beforehand;
        // the boolean result of writeCharacteristic is discarded.
        mGatt.writeCharacteristic(characteristic);

    }

}
