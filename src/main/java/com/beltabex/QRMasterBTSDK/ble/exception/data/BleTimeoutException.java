/*
 * Data exception with a fixed message for a send or receive timeout.
 */
package com.beltabex.QRMasterBTSDK.ble.exception.data;

public class BleTimeoutException extends BleDataException {

    public BleTimeoutException() {
        super("ble send or receive data timeout.");
    }
}
