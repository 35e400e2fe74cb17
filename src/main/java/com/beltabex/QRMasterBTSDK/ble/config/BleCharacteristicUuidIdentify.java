/*
 * Finds a GATT characteristic by comparing each characteristic's UUID string with one stored
 * string. The search walks the discovered services in order and returns the first match. The same
 * string test decides whether a later characteristic, such as one that sent a notification,
 * belongs to this identifier.
 */
package com.beltabex.QRMasterBTSDK.ble.config;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.support.annotation.RequiresApi;

/**
 * this class is to find the characteristic by uuid
 */

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleCharacteristicUuidIdentify implements IBleIdentify {

    private final String uuid;

    public BleCharacteristicUuidIdentify(String uuid) {
        this.uuid = uuid;
    }


    @Override
    public BluetoothGattCharacteristic identifyBleDevice(BluetoothGatt gatt) {

        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (isCharacteristicMatch(characteristic)) {
                    return characteristic;
                }
            }
        }
        // Null when no service holds a matching characteristic, including when discovery has
        // yielded no services at all.
        return null;

    }

    @Override
    public boolean isCharacteristicMatch(BluetoothGattCharacteristic characteristic) {
        // Exact, case-sensitive comparison with UUID.toString(), which produces lowercase hex, so
        // an uppercase string never matches.
        return characteristic.getUuid().toString().equals(uuid);
    }
}
