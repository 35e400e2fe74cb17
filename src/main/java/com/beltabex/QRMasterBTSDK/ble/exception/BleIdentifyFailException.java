package com.beltabex.QRMasterBTSDK.ble.exception;

/**
 * This exception is to identify the characteristic
 */

public class BleIdentifyFailException extends Exception {

    /**
     * Sent through onError when no characteristic matches or notifications cannot be enabled.
     */
    public BleIdentifyFailException(){
        super("the ble identify the characteristic fail");
    }
}
