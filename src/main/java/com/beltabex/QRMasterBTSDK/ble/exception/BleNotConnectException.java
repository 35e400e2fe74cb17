/*
 * Checked exception carrying a fixed not-connected message and no other state.
 */
package com.beltabex.QRMasterBTSDK.ble.exception;

/**
 * 蓝牙没有连接异常
 */

public class BleNotConnectException extends Exception {

    public BleNotConnectException(){
        super("the ble not connect");
    }
}
