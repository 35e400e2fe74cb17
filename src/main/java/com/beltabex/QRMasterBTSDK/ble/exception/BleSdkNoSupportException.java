package com.beltabex.QRMasterBTSDK.ble.exception;

/**
 * Does not support Bluetooth exceptions
 */

public class BleSdkNoSupportException extends Exception {
    /**
     * Has a fixed message and takes no detail or cause.
     */
    public BleSdkNoSupportException(){
        super("The sdk version no support ble function.");
    }


}
