/*
 * XORs the first dataLen bytes into one check byte; for example 01 02 03 gives 00.
 */
package com.beltabex.QRMasterBTSDK.bluetooth;

public class CrcUtils {

    public static byte calculateXorSum(byte[] bytes, int dataLen) {
        byte result = 0;
        for (int i = 0; i < dataLen; i++) {
            result = (byte) (result ^ bytes[i]);
        }
        return result;
    }
}
