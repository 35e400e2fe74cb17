/*
 * Data exception carrying a fixed send-failure message and no cause.
 */
package com.beltabex.QRMasterBTSDK.ble.exception.data;

public class BleSendDataErrorException extends BleDataException {

    public BleSendDataErrorException() {
        super("ble multi send data fail.");
    }
}
