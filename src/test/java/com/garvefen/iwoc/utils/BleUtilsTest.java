/*
 * Robolectric tests of BleUtils covering the CRC16 used on writes, conversion between short and
 * full Bluetooth UUIDs, and reading and matching a GATT characteristic.
 */
package com.garvefen.iwoc.utils;

import android.bluetooth.BluetoothGattCharacteristic;

import com.garvefen.iwoc.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BleUtilsTest {

    @Test
    public void crc16IsCcittFalse() {
        // 0x29B1 is the standard check value of CRC-16/CCITT-FALSE for the ASCII digits 1 to 9.
        // Empty input leaves the initial value 0xFFFF.
        assertEquals(0x29B1, BleUtils.generateChecksumCRC16("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0xFFFF, BleUtils.generateChecksumCRC16(new byte[0]));
    }

    @Test
    public void shortUuidsStandForTheBluetoothBaseUuid() {
        assertEquals(Constants.CHARACTERISTIC_SW_REV_NAME_SIG, BleUtils.fromString("2A28"));
        // 0x12902 carries a bit above the low 16, yet it must give the same UUID as
        // Constants.CCCD_2902.
        assertEquals(Constants.CCCD_2902, BleUtils.fromShortValue(0x12902));
        assertEquals(0x2A28, BleUtils.toShortValue(Constants.CHARACTERISTIC_SW_REV_NAME_SIG));
        // This UUID holds 0x2A28 in the same bit position as a base UUID, but all its other bits
        // are zero. It still matches, so matching is expected to compare only the short value.
        assertTrue(BleUtils.matches(new UUID(0x2A2800000000L, 0), Constants.CHARACTERISTIC_SW_REV_NAME_SIG));
        assertFalse(BleUtils.matches(Constants.CCCD_2902, Constants.CHARACTERISTIC_SW_REV_NAME_SIG));
    }

    @Test
    public void characteristicIsMatchedAndReadAsText() {
        // Built with only the read and write-without-response properties; both requiresResponse
        // and requiresConfirmation are expected to be false for it.
        BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(Constants.CHARACTERISTIC_SW_REV_NAME_SIG,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);

        // A characteristic with no value yet reads as an empty string, not null.
        assertEquals("", BleUtils.getStringFromCharacteristic(revision));
        revision.setValue("1.2.0");
        assertEquals("1.2.0", BleUtils.getStringFromCharacteristic(revision));
        // The full UUID written in upper-case text is expected to match the characteristic's UUID.
        assertTrue(BleUtils.characteristicMatches(revision, "00002A28-0000-1000-8000-00805F9B34FB"));
        assertFalse(BleUtils.requiresResponse(revision));
        assertFalse(BleUtils.requiresConfirmation(revision));
    }
}
