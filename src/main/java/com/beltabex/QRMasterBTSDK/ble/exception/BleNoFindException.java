/*
 * Checked exception whose only content is a fixed not-found message.
 */
package com.beltabex.QRMasterBTSDK.ble.exception;

/**
 * 查找蓝牙设备异常
 */

public class BleNoFindException extends Exception {

    public BleNoFindException(){
        super("the ble no find");
    }
}
