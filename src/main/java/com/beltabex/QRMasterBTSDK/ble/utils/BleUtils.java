/*
 * Helpers around an Android BluetoothGatt connection. One turns notifications for a characteristic
 * on or off, first locally and then on the remote device through its configuration descriptor. The
 * other asks the stack to drop its cached service data by calling a refresh method found through
 * reflection.
 */
package com.beltabex.QRMasterBTSDK.ble.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.UUID;

public class BleUtils {
    /**
     * Standard Bluetooth Client Characteristic Configuration Descriptor UUID (0x2902); writing to
     * it tells the remote device to start or stop sending notifications.
     */
    private static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static boolean setCharacteristicNotification(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic characteristic, final boolean enable) {
        //判断系统版本，android 4.3以下系统直接返回false,不支持 Notification
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        //Check gatt object
        if (bluetoothGatt == null) {
            return false;
        }
        //Enable the notification in BluetoothGatt
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        //Find the notification descriptor
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
        if (descriptor == null) {
            return false;
        }

        // Write the notification description
        if (!descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        // True only means the descriptor write was started; its outcome arrives later through
        // BluetoothGattCallback.onDescriptorWrite.
        return bluetoothGatt.writeDescriptor(descriptor);

    }

    /**
     * 用于清除手机本地缓存的底层Gatt缓存
     *
     * @param gatt
     * @return boolean
     */
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        // Reflection failures, including a missing refresh method, are caught and give false.
        try {
            if(gatt != null) {
                Method refresh = gatt.getClass().getMethod("refresh");
                if(refresh != null) {
                    return (Boolean) refresh.invoke(gatt);
                }
            }
        }catch (Exception e) {

        }
        return false;
    }
}
