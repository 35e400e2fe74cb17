/*
 * Always carries one fixed message saying the given bleStr has an invalid format.
 */
package com.beltabex.QRMasterBTSDK.exception;

public class BleStrException extends Exception {

    public BleStrException() {
        super("输入的bleStr格式不正确");
    }

}
