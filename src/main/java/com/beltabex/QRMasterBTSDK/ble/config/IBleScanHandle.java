package com.beltabex.QRMasterBTSDK.ble.config;

import android.bluetooth.BluetoothDevice;

/**
 * This interface is used for scanning the corresponding Ble
 */

public interface IBleScanHandle {

    /**
     * Through the MAC address to provide Ble
     */
    String provideMac();

    /**
     * Determine the device is not the device, through the device and signal strength and the broadcast package
     */
    boolean handleBleScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);
}
