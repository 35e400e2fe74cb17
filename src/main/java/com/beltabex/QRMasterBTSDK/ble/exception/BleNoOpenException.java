/*
 * Checked exception carrying a fixed message that Bluetooth is not open.
 */
package com.beltabex.QRMasterBTSDK.ble.exception;

/**
 * 蓝牙没有打开异常
 */

public class BleNoOpenException extends Exception {

    public  BleNoOpenException(){
        super("the ble no open");

    }
}
