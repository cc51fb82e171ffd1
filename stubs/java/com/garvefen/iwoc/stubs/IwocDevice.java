/*
 * Plays a device through Robolectric's Bluetooth shadows: a handler on the main looper posts scan
 * results once a second to the active scans whose filters match. The same handler times the
 * connection, the erase, the reboot and each notification piece. On connect it publishes a
 * software revision characteristic and an update service. Each write passes through receive.
 * Blocks are kept by number until EVALUATE_FIRMWARE_READY lists the missing ones or reports ready.
 * REBOOT_AND_UDPATE concatenates the blocks in order and looks the bytes up among the folder's
 * images. The device then goes silent and comes back with that image's version. The fail, lose,
 * answer and drop settings are consumed as they fire.
 */
package com.garvefen.iwoc.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.garvefen.iwoc.protos.FirmwareUpdateMessages.firmwareUpdateMessage;
import com.garvefen.iwoc.protos.FirmwareUpdateMessages.serverMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for an IWOC device, played through Robolectric's Bluetooth shadows (and IwocGattShadow).
 * It advertises the IWOC service to the app's scans, answers the read of its software revision
 * (0x2A28), and speaks the firmware update protocol: it checks each write's CRC16, keeps the blocks
 * by number, answers commands with framed notifications split to the MTU, and on reboot-and-update
 * installs the image it assembled, when that image is one of the firmware folder's, and comes back
 * reporting that image's version. It can be told to lose blocks, to answer a command with a given
 * status, or to fail connections, so that the updater's other branches run.
 */
public class IwocDevice {

    static final UUID IWOC_SERVICE = UUID.fromString("615e318e-1e7a-45b9-9e32-ec850dd8ce13");
    static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    static final UUID UPDATE_SERVICE = UUID.fromString("6bc52829-4e7b-4c70-a8ed-31d9a897230a");
    static final UUID UPDATE_WRITE = UUID.fromString("51dd9787-dfc6-4471-9e24-b4da0a16128e");
    static final UUID UPDATE_RESPONSE = UUID.fromString("0716e3e9-98ab-4ba2-9c75-5b43784f1d3e");
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final long ADVERTISING_INTERVAL_MILLIS = 1000;
    private static final long CONNECTION_MILLIS = 500;
    private static final long ERASE_MILLIS = 1000;
    private static final long REBOOT_DELAY_MILLIS = 2000;
    private static final long REBOOT_MILLIS = 5000;
    private static final int GATT_ERROR = 133;

    private static final Map<String, IwocDevice> sDevices = new HashMap<>();

    private final BluetoothDevice mDevice;
    private final String mName;
    private final Map<ByteBuffer, String> mKnownImages = new HashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mRssi;
    private String mVersion;
    private final int mMtu = 185;
    private boolean mAdvertising = true;
    private BluetoothGatt mConnection;

    private final TreeMap<Integer, byte[]> mBlocks = new TreeMap<>();
    private int mTotalBlocks;
    private boolean mErased;
    private final List<Integer> mReceivedBlockNumbers = new ArrayList<>();
    private final List<firmwareUpdateMessage.UPDATE_COMMAND> mReceivedCommands = new ArrayList<>();

    private final Set<Integer> mBlocksToLose = new HashSet<>();
    private final Map<firmwareUpdateMessage.UPDATE_COMMAND, Queue<serverMessage.UPDATE_STATUS>> mAnswers =
            new EnumMap<>(firmwareUpdateMessage.UPDATE_COMMAND.class);
    private int mConnectionsToFail;
    private int mDropConnectionAtBlock;

    /**
     * A device in range, with the firmware folder whose images it accepts (KEY.B64 with its
     * version in KEY.version).
     */
    public IwocDevice(String address, String name, int rssi, String version, File firmwareFolder) throws IOException {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        mName = name;
        mRssi = rssi;
        mVersion = version;
        for (String key : CloudServer.firmwareKeys(firmwareFolder)) {
            mKnownImages.put(ByteBuffer.wrap(Files.readAllBytes(new File(firmwareFolder, key + ".B64").toPath())),
                    CloudServer.read(firmwareFolder, key + ".version"));
        }
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onConnect);
        sDevices.put(address, this);
        mHandler.post(mAdvertise);
    }

    static IwocDevice at(String address) {
        return sDevices.get(address);
    }

    public String getVersion() {
        return mVersion;
    }

    public int getMtu() {
        return mMtu;
    }

    public void setAdvertising(boolean advertising) {
        mAdvertising = advertising;
    }

    /**
     * The numbers of the blocks received, in order, resends included.
     */
    public List<Integer> getReceivedBlockNumbers() {
        return mReceivedBlockNumbers;
    }

    public List<firmwareUpdateMessage.UPDATE_COMMAND> getReceivedCommands() {
        return mReceivedCommands;
    }

    /**
     * These blocks are lost the first time they are sent.
     */
    public void loseBlocks(Integer... blockNumbers) {
        mBlocksToLose.addAll(Arrays.asList(blockNumbers));
    }

    /**
     * The next times the command comes, it is answered with these statuses instead.
     */
    public void answer(firmwareUpdateMessage.UPDATE_COMMAND command, serverMessage.UPDATE_STATUS... statuses) {
        mAnswers.computeIfAbsent(command, c -> new ArrayDeque<>()).addAll(Arrays.asList(statuses));
    }

    /**
     * The next connection attempts fail, as with a device out of reach.
     */
    public void failConnections(int count) {
        mConnectionsToFail = count;
    }

    /**
     * The link drops, with an error, once this block has arrived.
     */
    public void dropConnectionAtBlock(int blockNumber) {
        mDropConnectionAtBlock = blockNumber;
    }

    private final Runnable mAdvertise = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (mAdvertising && scanner != null) {
                ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(advertisement()), mRssi, SystemClock.elapsedRealtimeNanos());
                ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
                for (ShadowBluetoothLeScanner.ScanParams scan : shadowScanner.getActiveScans()) {
                    ScanCallback callback = scan.scanCallback();
                    if (callback != null && matches(scan.scanFilters(), result)) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
            mHandler.postDelayed(this, ADVERTISING_INTERVAL_MILLIS);
        }
    };

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return filters.isEmpty();
    }

    /**
     * Flags, the complete list of 128-bit service UUIDs (little endian) and the complete local name.
     */
    private byte[] advertisement() {
        byte[] name = mName.getBytes(StandardCharsets.UTF_8);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(IWOC_SERVICE.getLeastSignificantBits()).putLong(IWOC_SERVICE.getMostSignificantBits());
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06, 17, 0x07}, 0, 5);
        record.write(uuid.array(), 0, 16);
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        return record.toByteArray();
    }

    private void onConnect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        if (mConnectionsToFail > 0 || !mAdvertising) {
            mConnectionsToFail--;
            mHandler.postDelayed(() -> shadowGatt.getGattCallback().onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED), CONNECTION_MILLIS);
            return;
        }
        BluetoothGattService deviceInformation = new BluetoothGattService(DEVICE_INFORMATION_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic softwareRevision = new BluetoothGattCharacteristic(SOFTWARE_REVISION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        softwareRevision.setValue(mVersion);
        deviceInformation.addCharacteristic(softwareRevision);

        BluetoothGattService update = new BluetoothGattService(UPDATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UPDATE_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic response = new BluetoothGattCharacteristic(UPDATE_RESPONSE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        response.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        update.addCharacteristic(write);
        update.addCharacteristic(response);

        shadowGatt.addDiscoverableService(deviceInformation);
        shadowGatt.addDiscoverableService(update);
        shadowGatt.allowCharacteristicNotification(write);
        shadowGatt.allowCharacteristicNotification(response);
        mConnection = gatt;
        mHandler.postDelayed(() -> shadowGatt.notifyConnection(mDevice.getAddress()), CONNECTION_MILLIS);
    }

    boolean isConnectedTo(BluetoothGatt gatt) {
        return gatt == mConnection;
    }

    /**
     * A write to the update characteristic: a message with its CRC16, high byte first. A write
     * whose CRC does not match is dropped.
     */
    void receive(byte[] value) {
        byte[] message = Arrays.copyOf(value, value.length - 2);
        if (crc16(message) != (((value[value.length - 2] & 0xFF) << 8) | (value[value.length - 1] & 0xFF))) {
            return;
        }
        try {
            firmwareUpdateMessage update = firmwareUpdateMessage.parseFrom(message);
            if (update.getPayloadCase() == firmwareUpdateMessage.PayloadCase.BLOCK) {
                receiveBlock(update.getBlock());
            } else if (update.getPayloadCase() == firmwareUpdateMessage.PayloadCase.COMMAND) {
                receiveCommand(update.getCommand());
            }
        } catch (InvalidProtocolBufferException e) {
            notify(status(serverMessage.UPDATE_STATUS.UNSUPPORTED_COMMAND));
        }
    }

    private void receiveBlock(firmwareUpdateMessage.updateBlock block) {
        mReceivedBlockNumbers.add(block.getBlockNumber());
        if (!mErased) {
            notify(status(serverMessage.UPDATE_STATUS.NOT_ERASED));
        } else if (!mBlocksToLose.remove(block.getBlockNumber())) {
            mTotalBlocks = block.getTotalBlockCount();
            mBlocks.put(block.getBlockNumber(), block.getPayload().toByteArray());
        }
        if (block.getBlockNumber() == mDropConnectionAtBlock) {
            mDropConnectionAtBlock = 0;
            BluetoothGatt gatt = mConnection;
            mConnection = null;
            mHandler.post(() -> shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    private void receiveCommand(firmwareUpdateMessage.UPDATE_COMMAND command) {
        mReceivedCommands.add(command);
        Queue<serverMessage.UPDATE_STATUS> answers = mAnswers.get(command);
        if (answers != null && !answers.isEmpty()) {
            notify(status(answers.poll()));
            return;
        }
        switch (command) {
            case ERASE_START:
                mBlocks.clear();
                mTotalBlocks = 0;
                mErased = true;
                mHandler.postDelayed(() -> notify(status(serverMessage.UPDATE_STATUS.ERASE_SUCCEEDED)), ERASE_MILLIS);
                break;
            case EVALUATE_FIRMWARE_READY:
                List<Integer> missing = missingBlocks();
                if (!mErased) {
                    notify(status(serverMessage.UPDATE_STATUS.NOT_ERASED));
                } else if (!missing.isEmpty()) {
                    notify(serverMessage.newBuilder().setBlock(serverMessage.blockList.newBuilder().addAllBlock(missing)).build());
                } else {
                    notify(status(installableVersion() != null ? serverMessage.UPDATE_STATUS.FIRMWARE_READY : serverMessage.UPDATE_STATUS.CORRUPT_FIRMWARE));
                }
                break;
            case REBOOT_AND_UDPATE:
                String version = missingBlocks().isEmpty() ? installableVersion() : null;
                if (version == null) {
                    notify(status(serverMessage.UPDATE_STATUS.CORRUPT_FIRMWARE));
                } else {
                    mAdvertising = false;
                    mHandler.postDelayed(() -> reboot(version), REBOOT_DELAY_MILLIS);
                }
                break;
            default:
                notify(status(serverMessage.UPDATE_STATUS.UNSUPPORTED_COMMAND));
                break;
        }
    }

    private List<Integer> missingBlocks() {
        List<Integer> missing = new ArrayList<>();
        for (int blockNumber = 1; blockNumber <= mTotalBlocks; blockNumber++) {
            if (!mBlocks.containsKey(blockNumber)) {
                missing.add(blockNumber);
            }
        }
        return missing;
    }

    /**
     * The version of the assembled image, when it is one of the known images; else null.
     */
    private String installableVersion() {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        for (byte[] block : mBlocks.values()) {
            image.write(block, 0, block.length);
        }
        return mKnownImages.get(ByteBuffer.wrap(image.toByteArray()));
    }

    private void reboot(String version) {
        mVersion = version;
        mBlocks.clear();
        mTotalBlocks = 0;
        mErased = false;
        BluetoothGatt gatt = mConnection;
        mConnection = null;
        if (gatt != null && !shadowOf(gatt).isClosed()) {
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
        mHandler.postDelayed(() -> mAdvertising = true, REBOOT_MILLIS);
    }

    private static serverMessage status(serverMessage.UPDATE_STATUS status) {
        return serverMessage.newBuilder().setStatus(status).build();
    }

    /**
     * Frames the message (start 0x7D, end 0x7F, with 0x7D to 0x7F escaped as 0x7E and the byte
     * XOR 0x20) and notifies it in pieces of at most MTU - 3 bytes (the device's MTU, below the
     * 242 that the app asks for), once the app has enabled notifications.
     */
    private void notify(serverMessage message) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x7D);
        for (byte b : message.toByteArray()) {
            if (b >= 0x7D && b <= 0x7F) {
                frame.write(0x7E);
                frame.write(b ^ 0x20);
            } else {
                frame.write(b);
            }
        }
        frame.write(0x7F);
        byte[] bytes = frame.toByteArray();
        BluetoothGatt gatt = mConnection;
        if (gatt == null) {
            return;
        }
        for (int start = 0; start < bytes.length; start += mMtu - 3) {
            byte[] piece = Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + mMtu - 3));
            mHandler.post(() -> {
                BluetoothGattCharacteristic response = gatt.getService(UPDATE_SERVICE).getCharacteristic(UPDATE_RESPONSE);
                boolean enabled = Arrays.equals(response.getDescriptor(CLIENT_CONFIGURATION).getValue(),
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (gatt == mConnection && enabled) {
                    response.setValue(piece);
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, response);
                }
            });
        }
    }

    /**
     * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF.
     */
    private static int crc16(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
