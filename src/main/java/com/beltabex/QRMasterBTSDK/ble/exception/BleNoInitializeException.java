package com.beltabex.QRMasterBTSDK.ble.exception;

/**
 * Exception ble did not initialize
 */

public class BleNoInitializeException extends Exception {
    /**
     * Has a fixed message and takes no detail or cause.
     */
    public BleNoInitializeException(){
        super("The ble is not init");
    }
}
