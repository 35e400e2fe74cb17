/*
 * Selects a scan result by device address alone: a result matches when the device is present and
 * its address equals the stored MAC exactly, while signal strength and advertisement bytes are
 * ignored.
 */
package com.beltabex.QRMasterBTSDK.ble.config;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

/**
 * walk by the specified MAC concrete implementation
 */

public class BleMacScanHandle implements IBleScanHandle {

    private final String mac;
    public BleMacScanHandle(String mac) {
        this.mac = mac;
    }
    @Override
    public String provideMac() {
        return this.mac;
    }

    @Override
    public boolean handleBleScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        return device != null && TextUtils.equals(device.getAddress(), this.mac);
    }


}
