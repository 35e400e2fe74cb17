/*
 * Checked exception carrying the fixed message "no card" and no other state.
 */
package com.beltabex.QRMasterBTSDK.ble.exception;

/**
 * 没有卡的异常
 */

public class BleNoCardException extends Exception {

    public BleNoCardException() {
        super("no card");
    }
}
