/*
 * Checked exception with a fixed message reporting that Bluetooth permission was denied; it holds
 * no other data.
 */
package com.beltabex.QRMasterBTSDK.ble.exception;

/**
 * Bluetooth permission Denied exception
 */

public class BlePermissionDeniedException extends Exception {
    public BlePermissionDeniedException(){
        super("The ble permission is denied");
    }
}
