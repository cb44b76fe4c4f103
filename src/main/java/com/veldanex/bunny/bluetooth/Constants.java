/*
 * Holds the BLE UUIDs for the bluetooth package, as ParcelUuid forms for scan filters and plain
 * UUID forms.
 */
package com.veldanex.bunny.bluetooth;

import android.os.ParcelUuid;

import java.util.UUID;

public class Constants {
    /**
     * BluetoothScanner filters its scan on OUTLET_SERVICE_UUID, so only advertisements carrying it
     * are reported.
     */
    public static ParcelUuid OUTLET_SERVICE_UUID = ParcelUuid.fromString("0000FE98-0000-1000-8000-00805F9B34FB");
    public static ParcelUuid CURRANT_SERVICE_UUID = ParcelUuid.fromString("0000FE99-0000-1000-8000-00805F9B34FB");

    public static UUID SERVICE_UUID = UUID.fromString("0000FE99-0000-1000-8000-00805F9B34FB");
    public static UUID SERVICE_REQUEST_UUID = UUID.fromString("0000FE98-0000-1000-8000-00805F9B34FB");
    public static UUID SERVICE_RESPONSE_UUID = UUID.fromString("0000FE99-0000-1000-8000-00805F9B34FB");

    public static UUID SERVICE_RESPONSE_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"); // Client characteristic configuration descriptor, used to enable notifications.
}
