/*
 * Drives a firmware update over BLE as a state machine whose steps are triggered by GATT
 * callbacks. After services are found it asks for a connection priority and a larger MTU. The
 * granted MTU sizes the file's blocks and leads to enabling notifications on the response
 * characteristic, and the completed descriptor write sends the erase command. Device replies
 * arrive as notifications, are reassembled and parsed as protobuf status or missing-block
 * messages, and they decide the next command, while each completed characteristic write sends the
 * following block according to mState. mBlockNum, mMissingBlockQueue and bResume keep progress
 * across a reconnect so the transfer can continue instead of restarting.
 */
package com.garvefen.iwoc.models.bleGattCallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.garvefen.iwoc.Constants;
import com.garvefen.iwoc.R;
import com.garvefen.iwoc.firmware.FirmwareFile;
import com.garvefen.iwoc.firmware.FirmwareMessageDecoder;
import com.garvefen.iwoc.models.BleDeviceData;
import com.garvefen.iwoc.protos.FirmwareUpdateMessages.firmwareUpdateMessage;
import com.garvefen.iwoc.protos.FirmwareUpdateMessages.serverMessage;
import com.garvefen.iwoc.protos.FirmwareUpdateMessages.serverMessage.UPDATE_STATUS;
import com.garvefen.iwoc.utils.Utils;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class FirmwareUpdateCallback extends BaseBluetoothGattCallback {
    private static final String TAG = FirmwareUpdateCallback.class.getSimpleName();

    /**
     * Phases kept in mState; in onCharacteristicWrite only STATE_UPDATING,
     * STATE_UPDATING_MISSING_BLOCKS and STATE_INSTALLING make a write completion trigger a further
     * action.
     */
    private static final int STATE_ERASING = 0;
    private static final int STATE_UPDATING = 1;
    private static final int STATE_GET_MISSING_BLOCKS = 2;
    private static final int STATE_UPDATING_MISSING_BLOCKS = 3;           // Updating missing blocks
    private static final int STATE_SEND_INSTALL = 4;
    private static final int STATE_INSTALLING = 5;


    /**
     * Wait before each protocol command posted through mSendCommandHandler, and before the
     * disconnect that follows the install command.
     */
    private static final int SEND_COMMAND_DELAY_MILLIS = 1000;
    /**
     * Subtracted together with MTU_OVERHEAD_BYTES from the negotiated MTU to size each firmware
     * block; at the requested 242 bytes a block holds 242 - 16 - 3 = 223 payload bytes.
     */
    private static final int BLE_OVERHEAD_BYTES = 3;
    private static final int MTU_OVERHEAD_BYTES = 16;
    /**
     * Requested after service discovery; the device may grant less, and onMtuChanged works with
     * the granted value.
     */
    private static final int IWOC_MAXIMUM_MTU = 242;

    /**
     * Because the check is >=, five FLASH_ERROR replies each trigger a retry and the sixth
     * disconnects.
     */
    private static final int FLASH_ERROR_MAX_RETRY = 5;

    private FirmwareFile mFirmwareFile;
    /**
     * 1-based number of the next block to write; the write runnable reads and advances it in one
     * atomic getAndIncrement.
     */
    private AtomicInteger mBlockNum = new AtomicInteger();
    /**
     * Pause before each block write, changeable through setFwWriteDelayMilliseconds.
     */
    private int mWriteDelayMillis = 5;

    private int mConnectionPriority = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
    /**
     * Block numbers the device reported missing, taken one at a time by sendNextMissingBlock; only
     * a TOO_MANY_MISSING_BLOCKS reply clears it.
     */
    private BlockingQueue<Integer> mMissingBlockQueue = new LinkedBlockingQueue<>();

    private int mState;
    private boolean mLoggingOn = true;
    private FirmwareMessageDecoder mFirmwareMessageDecoder = new FirmwareMessageDecoder();
    /**
     * Set after the first descriptor write; while true, a new MTU callback keeps the current file
     * and counters, and onDescriptorWrite resumes the stored phase instead of erasing.
     * disconnectWithReason clears it.
     */
    private boolean bResume = false;                //Flagged for resume
    private int mFlashErrorCount = 0;

    /**
     * Granted MTU, stored before prepFirmwareFile derives the block size from it.
     */
    private int mSupportedMtu;

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        // Both results are only logged; the update continues in onMtuChanged once the MTU exchange
        // completes.
        Log.e(TAG, "requestConnectionPriority: " + gatt.requestConnectionPriority(mConnectionPriority));
        Log.e(TAG, "requestMtu: " + gatt.requestMtu(IWOC_MAXIMUM_MTU));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (mLoggingOn) Log.e(TAG, "onConnectionStateChange - status=" + status + " newState=" + newState);

        // A failed status reconnects instead of passing the change to the base class, so bResume
        // and the counters survive and the transfer can continue.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mBleDeviceData.setFwUpdateStatus(mContext.getString(R.string.reconnecting));
            reconnectGattServer(gatt);
        } else {
            super.onConnectionStateChange(gatt,status,newState);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);

        if (mLoggingOn) Log.e(TAG, "onMtuChanged status= " + status + " mtu= " + mtu);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mSupportedMtu = mtu;

            // On the first negotiation the file is loaded and split; after a reconnect the
            // existing blocks and mBlockNum are reused, even if the new MTU differs.
            if (! bResume) {
                if (!prepFirmwareFile()) {
                    disconnectWithReason(gatt, mContext.getString(R.string.firmware_file_not_found_error_message));
                    return;
                }
            }else{
                if (mLoggingOn) Log.i(TAG, "Resuming with current firmware file");
            }
            setCharacteristicNotifications(gatt);

        } else {
            // A failed MTU exchange ends the connection without loading the file.
            disconnectGattServer(gatt);
        }
    }

    // Returns true with all is well, false on error
    private boolean prepFirmwareFile() {
        if (mLoggingOn) Log.i(TAG, "Prepping new firmware file");

        final String filename = Utils.buildFirmwareTypeFilename("FW000013");

        // A new file object is built and the counter reset to 1 before reading, so a later call
        // (such as on a BUSY reply) restarts the whole transfer; an IOException while opening or
        // splitting makes the method return false.
        mFirmwareFile = new FirmwareFile();
        mBlockNum.set(1);           // Start at block 1

        try {
            // openFileInput reads from the app's private file storage.
            FileInputStream fis = mContext.openFileInput(filename);
            mFirmwareFile.blockFirmwareFile(fis, mSupportedMtu - MTU_OVERHEAD_BYTES - BLE_OVERHEAD_BYTES);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    // Where it all begins....
    private void setCharacteristicNotifications(BluetoothGatt gatt) {
        // mInitialized ends up true only if both setCharacteristicNotification calls succeed. Both
        // branches write the CCCD, and the completion of that write reaches onDescriptorWrite,
        // which starts or resumes the transfer.
        BluetoothGattCharacteristic characteristic;

        // UPDATE_WRITE
        characteristic = gatt.getService(UUID.fromString("6bc52829-4e7b-4c70-a8ed-31d9a897230a"))
                .getCharacteristic(UUID.fromString("51dd9787-dfc6-4471-9e24-b4da0a16128e"));
        // Acknowledged writes, so every command and block write gets an onCharacteristicWrite
        // completion, which sends the next block.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        mInitialized = gatt.setCharacteristicNotification(characteristic, false);

        // UPDATE_RESPONSE
        characteristic = gatt.getService(UUID.fromString("6bc52829-4e7b-4c70-a8ed-31d9a897230a"))
                .getCharacteristic(UUID.fromString("0716e3e9-98ab-4ba2-9c75-5b43784f1d3e"));
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mInitialized &= gatt.setCharacteristicNotification(characteristic, true);
        if (mInitialized) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Constants.CCCD_2902);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        } else {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Constants.CCCD_2902);
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        // The first descriptor write starts with an erase; later ones follow a reconnect and
        // continue the stored phase. Other phases are only logged, so a reconnect while erasing or
        // querying sends nothing from here.
        if(bResume){
            switch(mState) {
                case STATE_UPDATING:
                    Log.e(TAG, "resume STATE_UPDATING");
                    sendNextBlock();
                    break;
                case STATE_UPDATING_MISSING_BLOCKS:
                    Log.e(TAG, "resume STATE_UPDATING_MISSING_BLOCKS");
                    sendNextMissingBlock();
                    break;
                default:
                    Log.e(TAG, "resume " + mState + " not handled");
                    break;
            }
        }
        else {
            sendEraseCommand();
        }

        // Set after either branch, so every later descriptor write and MTU callback counts as a
        // resume.
        bResume = true;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        // The match is on the exact lowercase text, which is the form UUID.toString produces.
        switch (characteristic.getUuid().toString()) {
            case "0716e3e9-98ab-4ba2-9c75-5b43784f1d3e":
                handleFwUpdateResponseCharacteristicChange(characteristic);
                break;
            default:
                Log.e(TAG, "Characteristic " + characteristic.getUuid().toString() + " not handled");
                break;
        }
    }

    private void handleFwUpdateResponseCharacteristicChange(BluetoothGattCharacteristic characteristic) {
        // Any reply while erasing ends the erase wait, so the erasing progress timer is stopped
        // before the message is decoded.
        switch (mState) {
            case STATE_ERASING:
                mBleDeviceData.cancelErasingProgressTimer();
                break;

            default:
                break;
        }

        decodeMessage(characteristic);
    }

    private void decodeMessage(BluetoothGattCharacteristic characteristic) {
        if (mLoggingOn) Log.e(TAG, Utils.bytesToHexString(characteristic.getValue()));
        if (mLoggingOn) Log.e(TAG, "Length: " + characteristic.getValue().length);

        // Each notification is fed to the decoder, and only once it reports a complete packet are
        // the collected bytes parsed.
        byte[] msgBytes = mFirmwareMessageDecoder.decodePacket(characteristic.getValue());
        if (mFirmwareMessageDecoder.isPacketComplete) {
            if (mLoggingOn) Log.e(TAG, Utils.bytesToHexString(msgBytes));
            if (mLoggingOn) Log.e(TAG, "Length: " + msgBytes.length);
            processServerMessage(msgBytes);
            // A fresh decoder for each message, so state left from a finished packet never mixes
            // into the next one.
            mFirmwareMessageDecoder = new FirmwareMessageDecoder();
        }
    }

    private void processServerMessage(byte[] msgBytes) {
        try {
            // A parse failure is only printed and nothing is sent, so the update then depends on a
            // later notification or write completion.
            serverMessage message = serverMessage.parseFrom(msgBytes);

            if (message.getPayloadCase() == serverMessage.PayloadCase.STATUS) {
                UPDATE_STATUS updateStatus = message.getStatus();
                if (mLoggingOn) Log.e(TAG, "Server Status: " + updateStatus);

                // Process Server's response codes
                switch (updateStatus) {
                    // BUSY restarts from scratch: the file is read and split again and mBlockNum
                    // reset to 1 before the next erase.
                    case BUSY:
                        prepFirmwareFile();
                        sendEraseCommand();
                        break;
                    // ERASE_FAILED and NOT_ERASED both simply repeat the erase.
                    case ERASE_FAILED:
                        sendEraseCommand();
                        break;
                    case ERASE_SUCCEEDED:
                        // Sending starts at mBlockNum, which is 1 for a fresh file or the saved
                        // position when resuming.
                        sendNextBlock();
                        break;
                    case NOT_ERASED:
                        sendEraseCommand();
                        break;
                    case UNSUPPORTED_COMMAND:
                        disconnectWithReason(mGatt, mContext.getString(R.string.please_restart_app_and_try_again));             // Sending a command that the set is unaware of
                        break;
                    case FLASH_ERROR:
                        // mFlashErrorCount is never reset, so the limit counts flash errors over
                        // the whole life of this callback.
                        if (mFlashErrorCount >= FLASH_ERROR_MAX_RETRY) {
                            disconnectWithReason(mGatt, mContext.getString(R.string.please_restart_app_and_try_again));         // We've tried repeatedly, give up
                        } else {
                            mFlashErrorCount++;
                            // A retry asks the device to evaluate the image again rather than
                            // resending blocks.
                            sendEvaluateFirmwareReadyCommand();
                        }
                        break;
                    case IMAGE_TOO_LARGE:
                        disconnectWithReason(mGatt, mContext.getString(R.string.please_restart_app_and_try_again));
                        break;
                    case TOO_MANY_MISSING_BLOCKS:
                        // After the erase the whole image is sent again from block 1.
                        mBlockNum.set(1);
                        // Old missing-block numbers are dropped so they are not resent after the
                        // fresh pass.
                        mMissingBlockQueue.clear();
                        sendEraseCommand();
                        break;
                    case CORRUPT_FIRMWARE:
                        disconnectWithReason(mGatt, mContext.getString(R.string.please_restart_app_and_try_again));
                        break;
                    case FIRMWARE_READY:
                        // The device accepted the image, so the install command follows.
                        sendRebootAndUpdateCommand();
                        break;
                    default:
                        Log.e(TAG, "updateStatus " + updateStatus + " not handled");
                        break;
                }
            } else if (message.getPayloadCase() == serverMessage.PayloadCase.BLOCK) {
                if (mLoggingOn) Log.e(TAG, "Server Message: " + message);
                // These are 1-based numbers of blocks the device lacks, sent in answer to the
                // evaluate command from queryForMissingBlocks.
                List<Integer> missingBlocks = message.getBlock().getBlockList();
                processMissingBlocks(missingBlocks);
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    private void processMissingBlocks(List<Integer> missingBlocks) {
        mBleDeviceData.startMissingBlocksProgressTimer();
        // An empty list sends nothing and leaves mState unchanged. Otherwise every number,
        // duplicates included, is queued behind any already waiting, and sending starts from the
        // head of the queue.
        if (missingBlocks.size() > 0) {
            mState = STATE_UPDATING_MISSING_BLOCKS;
            for (int i = 0; i < missingBlocks.size(); i++) {
                mMissingBlockQueue.offer(missingBlocks.get(i));
            }
            sendNextMissingBlock();
        }
    }

    /**
     * Created without a Looper argument, so this handler and mWriteDataHandler use the Looper of
     * the thread that constructs the callback. All posted commands and writes run there, so the
     * callback must be constructed on a thread that has a Looper.
     */
    private final Handler mSendCommandHandler = new Handler();
    private final Runnable mSendRebootAndUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            mBleDeviceData.cancelMissingBlocksProgressTimer();
            mBleDeviceData.startInstallingProgressTimer();
            // The stored version is set to unknown as the install command goes out, since the
            // running firmware is about to be replaced.
            mBleDeviceData.setSwVersion(BleDeviceData.UNKNOWN_SW_VERSION);
            sendFwCommand(firmwareUpdateMessage.UPDATE_COMMAND.REBOOT_AND_UDPATE);
        }
    };
    private final Runnable mSendEvaluateFirmwareReadyRunnable = new Runnable() {
        @Override
        public void run() {
            sendFwCommand(firmwareUpdateMessage.UPDATE_COMMAND.EVALUATE_FIRMWARE_READY);
        }
    };
    private final Runnable mSendEraseRunnable = new Runnable() {
        @Override
        public void run() {
            mBleDeviceData.startErasingProgressTimer();
            sendFwCommand(firmwareUpdateMessage.UPDATE_COMMAND.ERASE_START);
        }
    };
    private final Runnable mDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            disconnectGattServer();
        }
    };

    public void sendRebootAndUpdateCommand() {
        // STATE_INSTALLING is set before posting so that the completion of the install write
        // schedules the disconnect.
        mState = STATE_INSTALLING;
        mSendCommandHandler.postDelayed(mSendRebootAndUpdateRunnable, SEND_COMMAND_DELAY_MILLIS);
    }

    void sendEvaluateFirmwareReadyCommand() {
        mSendCommandHandler.postDelayed(mSendEvaluateFirmwareReadyRunnable, SEND_COMMAND_DELAY_MILLIS);
    }

    void sendEraseCommand() {
        // While in STATE_ERASING, write completions only log; the next step waits for the device's
        // erase result.
        mState = STATE_ERASING;
        mSendCommandHandler.postDelayed(mSendEraseRunnable, SEND_COMMAND_DELAY_MILLIS);
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // A failed write is logged, but the state machine still advances; a block lost this way is
        // left to the missing-block query that follows the pass.
        if (status != BluetoothGatt.GATT_SUCCESS){
            if (mLoggingOn) Log.e(TAG, "did not get a successful firmware write but we're writing anyway");
        }

        switch (mState) {
            case STATE_UPDATING:
                sendNextBlock();
                break;
            case STATE_UPDATING_MISSING_BLOCKS:
                sendNextMissingBlock();
                break;
            case STATE_INSTALLING:
                // The completion of the install command's write schedules the disconnect one
                // second later.
                mSendCommandHandler.postDelayed(mDisconnectRunnable, SEND_COMMAND_DELAY_MILLIS);
                    break;
            default:
                Log.e(TAG, "State " + mState + " not handled");
                break;
        }
    }

    void sendNextBlock() {
        mState = STATE_UPDATING;
        // mBlockNum already points past the last block written. With 10 blocks, block 10 is
        // written, mBlockNum becomes 11, and the next completion asks the device which blocks it
        // lacks.
        if (mBlockNum.get() <= mFirmwareFile.getNumBlocks()) {
            writeFileToDevice();
        } else {
            queryForMissingBlocks();
        }
    }

    private void sendNextMissingBlock() {
        // poll returns null on an empty queue, which ends the missing-block pass with another
        // evaluate query whose answer decides what follows.
        Integer blockNumber = mMissingBlockQueue.poll();
        if (blockNumber != null) {
            // The runnable writes this block and leaves mBlockNum one past it; the counter matters
            // again only if a resume or restart returns to STATE_UPDATING.
            mBlockNum.set(blockNumber);
            writeFileToDevice();
        } else {
            queryForMissingBlocks();
        }
    }

    public void queryForMissingBlocks() {
        // In STATE_GET_MISSING_BLOCKS, write completions only log, so nothing more is sent until
        // the device answers.
        mState = STATE_GET_MISSING_BLOCKS;
        mBleDeviceData.startMissingBlocksProgressTimer();
        sendEvaluateFirmwareReadyCommand();
    }

    private void writeFileToDevice() {
        // The block number is read only when the runnable runs, after the delay, not when it is
        // posted.
        mWriteDataHandler.postDelayed(mWriteDataRunnable, mWriteDelayMillis);
    }

    private final Handler mWriteDataHandler = new Handler();
    private final Runnable mWriteDataRunnable = new Runnable() {
        @Override
        public void run() {
            writeChunkedData(mBlockNum.getAndIncrement(), mFirmwareFile.getNumBlocks());
        }
    };

    private void writeChunkedData(int blockNumber, int totalBlocks) {
        BluetoothGattService service = mGatt.getService(UUID.fromString("6bc52829-4e7b-4c70-a8ed-31d9a897230a"));
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("51dd9787-dfc6-4471-9e24-b4da0a16128e"));
        // Returning without a write means no completion callback arrives, so the write chain stops
        // here.
        if (characteristic == null) {
            if (mLoggingOn) Log.e(TAG, "writeChunkedData can't get BAF_FW_UPDATE_WRITE_UUID 51dd9787-dfc6-4471-9e24-b4da0a16128e");
            return;
        }

        firmwareUpdateMessage fwMessage = firmwareUpdateMessage.newBuilder().setBlock(buildUpdateBlock(blockNumber, totalBlocks)).build();

        if (mLoggingOn) Log.e(TAG, "blockNumber, totalBlocks = " + blockNumber + ", " + totalBlocks);

        // Only the first pass reports progress; resending missing blocks leaves the percentage
        // unchanged.
        if (mState == STATE_UPDATING) {
            mBleDeviceData.setUpdatePercentageComplete(calculateUpdatingProgress(blockNumber, totalBlocks));
        }

        writeBytesToCharacteristic(service, characteristic, fwMessage.toByteArray());
    }

    private int calculateUpdatingProgress(float currentBlock, float totalBlocks) {
        // Maps the first pass onto 5 to 85 percent using float division: block 50 of 100 gives 5 +
        // (int)(80 * 0.5) = 45, and the last block gives 85.
        return 5 + (int) (80f * (currentBlock/totalBlocks));          // Update takes 80% of time
    }

    private firmwareUpdateMessage.updateBlock buildUpdateBlock(int blockNumber, int totalBlocks) {
        firmwareUpdateMessage.updateBlock.Builder updateBlockBuilder = firmwareUpdateMessage.updateBlock.newBuilder();
        updateBlockBuilder.setBlockNumber(blockNumber);                         // blockNumber
        updateBlockBuilder.setTotalBlockCount(totalBlocks);                     // totalBlocks
        updateBlockBuilder.setPayload(ByteString.copyFrom(mFirmwareFile.getBlock(blockNumber - 1)));     // zero-indexed list
        return updateBlockBuilder.build();
    }

    private void sendFwCommand(firmwareUpdateMessage.UPDATE_COMMAND updateCommand) {
        // The command is dropped when the base class reports the link is not ready; nothing here
        // retries it.
        if (!isReadyToSendMessage("sendFwCommand")) {
            return;
        }

        BluetoothGattService service = mGatt.getService(UUID.fromString("6bc52829-4e7b-4c70-a8ed-31d9a897230a"));
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("51dd9787-dfc6-4471-9e24-b4da0a16128e"));
        if (characteristic == null) {
            if (mLoggingOn) Log.e(TAG, "sendFwCommand can't get BAF_FW_UPDATE_WRITE_UUID 51dd9787-dfc6-4471-9e24-b4da0a16128e");
            return;
        }

        firmwareUpdateMessage fwMessage = buildFwCommand(updateCommand);
        Log.e(TAG, "sendFwCommand = " + updateCommand);

        writeBytesToCharacteristic(service, characteristic, fwMessage.toByteArray());
    }

    private firmwareUpdateMessage buildFwCommand(firmwareUpdateMessage.UPDATE_COMMAND command) {
        return firmwareUpdateMessage.newBuilder().setCommand(command).build();
    }

    public int getBluetoothConnectionPriority() {
        return mConnectionPriority;
    }

    public void setBluetoothConnectionPriority(int bluetoothConnectionPriority) {
        // Applied at once when a connection exists; otherwise onServicesDiscovered requests it on
        // the next connection.
        this.mConnectionPriority = bluetoothConnectionPriority;
        if (mGatt != null) mGatt.requestConnectionPriority(mConnectionPriority);
    }

    public int getFwWriteDelayMilliseconds() {
        return mWriteDelayMillis;
    }

    public void setFwWriteDelayMilliseconds(int fwWriteDelayMilliseconds) {
        this.mWriteDelayMillis = fwWriteDelayMilliseconds;
    }

    public void disconnectGattServer() {
        disconnectGattServer(mGatt);
    }

    public FirmwareUpdateCallback(Context context, @NonNull BleDeviceData bleDeviceData) {
        super(context, bleDeviceData);
    }

    @Override
    void disconnectWithReason(BluetoothGatt gatt, String reason) {
        // Clearing bResume makes the next session load the file again and erase instead of
        // continuing.
        bResume = false;
        super.disconnectWithReason(gatt, reason);
    }
}
