/*
 * Converts between Bluetooth UUID forms and inspects GATT characteristics. A short 16-bit value is
 * expanded into the Bluetooth base UUID by wrapping four hex digits between a prefix and a
 * postfix. toShortValue and matches read those 16 bits back from bits 32 to 47 of the most
 * significant half. The other helpers test characteristic property bits, decode values as UTF-8
 * and compute a 16-bit CRC.
 */
package com.garvefen.iwoc.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class BleUtils {

    private static final String UUID_LONG_STYLE_POSTFIX = "-0000-1000-8000-00805F9B34FB";
    private static final String UUID_LONG_STYLE_PREFIX = "0000";

    private static final String TAG = BleUtils.class.getSimpleName();

    private static boolean mLoggingOn = true;

    @NonNull
    public static UUID fromString(@NonNull String uuidString) {
        UUID uuid;
        try {
            uuid = UUID.fromString(uuidString);
        } catch (IllegalArgumentException e) {
            // A string that is not a full UUID is treated as a short form, e.g. "180D" becomes
            // 0000180D-0000-1000-8000-00805F9B34FB. If that also fails to parse, the second
            // IllegalArgumentException propagates.
            uuid = UUID.fromString(UUID_LONG_STYLE_PREFIX + uuidString
                    + UUID_LONG_STYLE_POSTFIX);
        }
        return uuid;
    }

    @NonNull
    public static UUID fromShortValue(int uuidShortValue) {
        // The mask keeps the low 16 bits, so 0x1180D formats as "180D"; %04X pads with zeros and
        // uses upper case.
        return UUID.fromString(UUID_LONG_STYLE_PREFIX + String.format("%04X",
                (0xffff & uuidShortValue)) + UUID_LONG_STYLE_POSTFIX);
    }

    @NonNull
    public static ParcelUuid parcelFromShortValue(int uuidShortValue) {
        return ParcelUuid.fromString(UUID_LONG_STYLE_PREFIX + String.format("%04X",
                (0xffff & uuidShortValue)) + UUID_LONG_STYLE_POSTFIX);
    }

    public static int toShortValue(@NonNull UUID uuid) {
        // Shifting right by 32 brings the first 0000XXXX group down, and the mask keeps XXXX.
        return (int) ((uuid.getMostSignificantBits() >> 32) & 0xFFFF);
    }

    public static boolean matches(@NonNull UUID src, @NonNull UUID dst) {

        boolean equals;
        // When either side is a bare short UUID, only the 16 bits at positions 32 to 47 are
        // compared, so a short 0x180D UUID matches the full base-UUID form of 180D.
        if (isShortUuid(src)
                || isShortUuid(dst)) {

            long srcShortUUID = src.getMostSignificantBits()
                    & 0x0000FFFF00000000L;

            long dstShortUUID = dst.getMostSignificantBits()
                    & 0x0000FFFF00000000L;

            equals = srcShortUUID == dstShortUUID;
        } else {
            equals = src.equals(dst);
        }
        return equals;
    }

    private static boolean isShortUuid(@NonNull UUID src) {
        // Short here means nonzero bits only in that 16-bit group, e.g.
        // 0000180D-0000-0000-0000-000000000000. The base-UUID form is not short because its lower
        // half is nonzero.
        long mask = 0xFFFF00000000L;
        return (src.getMostSignificantBits() & ~mask) == 0
                && src.getLeastSignificantBits() == 0L;
    }

    /**
     * Check whether the characteristics uuid matches any of the uuids
     * passed
     *
     * @param characteristic Characteristic to check
     * @param uuidString     String of the characteristic to check against
     * @return true if matches any, false if does not match any
     */
    public static boolean characteristicMatches(BluetoothGattCharacteristic characteristic,
                                                String uuidString) {
        boolean matches = false;
        if (characteristic != null) {
            UUID uuid = characteristic.getUuid();
            // UUID.toString() is lower case, so the case-insensitive comparison lets upper-case
            // strings match.
            matches = uuidMatches(uuid.toString(), uuidString);
        }
        return matches;
    }

    public static boolean requiresResponse(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties()
                & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                != BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    }

    public static boolean requiresConfirmation(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties()
                & BluetoothGattCharacteristic.PROPERTY_INDICATE)
                == BluetoothGattCharacteristic.PROPERTY_INDICATE;
    }

    private static boolean uuidMatches(String uuidString, String... matches) {
        boolean matched = false;
        for (String match : matches) {
            if (uuidString.equalsIgnoreCase(match)) {
                matched = true;
                break;
            }
        }
        return matched;
    }

    public static String getStringFromCharacteristic(BluetoothGattCharacteristic
                                                             characteristic) {
        byte[] messageBytes = characteristic.getValue();
        String messageString = "";
        try {
            // A null value throws NullPointerException here. Both failures are caught and yield an
            // empty string.
            messageString = new String(messageBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            if (mLoggingOn)
                Log.e(TAG, "Unable to convert message bytes to string");
        } catch (NullPointerException e) {
            if (mLoggingOn)
                Log.e(TAG, "Unable to convert null message bytes to string");
        }
        return messageString;
    }

    public static int generateChecksumCRC16(byte[] bytes) {
        // This is an MSB-first CRC-16 with polynomial 0x1021, start value 0xFFFF and no final XOR,
        // so an empty array returns 0xFFFF.
        int crc = 0xFFFF;          // initial value
        int polynomial = 0x1021;   // 0001 0000 0010 0001  (0, 5, 12) 
        for (byte aByte : bytes) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((aByte >> (7 - i) & 1) == 1);
                // The register's top bit XOR the next data bit decides whether the polynomial is
                // applied after the shift.
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        }

        // Shifting leaves bits above bit 15 in the int, and this mask keeps only the 16-bit
        // result.
        crc &= 0xffff;
        return crc;
    }
}
