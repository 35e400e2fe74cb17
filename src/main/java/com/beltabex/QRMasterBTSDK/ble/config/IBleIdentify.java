package com.beltabex.QRMasterBTSDK.ble.config;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * This interface is used to identify the characteristic given by ble
 */

public interface IBleIdentify {

    /**
     * According to the device service characteristics of identification, which is responsible to send responsible for the receiving
     */
    BluetoothGattCharacteristic identifyBleDevice( BluetoothGatt gatt);

    /**
     * Also filters incoming notifications, so it should accept exactly what identifyBleDevice
     * returns.
     */
    boolean isCharacteristicMatch(BluetoothGattCharacteristic characteristic);
}
