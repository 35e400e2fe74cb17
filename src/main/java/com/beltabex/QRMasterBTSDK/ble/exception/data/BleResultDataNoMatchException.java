package com.beltabex.QRMasterBTSDK.ble.exception.data;

/**
 * The corresponding BLE returns data exceptions
 */

public class BleResultDataNoMatchException extends BleDataException {

    /**
     * Has a fixed message; it is a BleDataException, so it is caught with the other data errors.
     */
    public BleResultDataNoMatchException() {
        super("ble result data no match");
    }
}
