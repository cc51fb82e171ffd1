package com.garvefen.iwoc;

import java.util.UUID;

public class Constants {

    public static final String NEWLINE = "\n";

    /**
     * Bluetooth SIG Software Revision String characteristic, 0x2A28.
     */
    public static final UUID CHARACTERISTIC_SW_REV_NAME_SIG = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    /**
     * Bluetooth SIG Client Characteristic Configuration descriptor, 0x2902.
     */
    public static final UUID CCCD_2902 = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
