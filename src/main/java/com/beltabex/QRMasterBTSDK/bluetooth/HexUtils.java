/*
 * Converts between hexadecimal text and byte or int arrays, two characters per byte, accepting
 * either letter case and producing upper-case text.
 */
package com.beltabex.QRMasterBTSDK.bluetooth;

public class HexUtils {
    /**十六进制字符串转换为byte[]*/
    public static byte[] hexStringToHexBytes(String hexString){
        if (hexString == null || hexString.length() == 0){
            return null;
        }
        hexString = hexString.toUpperCase();
        // An odd-length input drops its last character; for example "0a1F" becomes {0x0A, 0x1F}
        // and "ABC" becomes {0xAB}.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0 ; i < length;i++){
            int pos = i * 2;
            d[i] = (byte) (hexCharToValue(hexChars[pos])<<4|hexCharToValue(hexChars[pos + 1]));
        }
        return d;
    }

    private static byte hexCharToValue(char hexChar){
        // Returns the digit's value, 0 to 15, for upper-case input, or -1 for any other character.
        return (byte) "0123456789ABCDEF".indexOf(hexChar);
    }

    /**
     * 十六进制字符串转换为int[]
     * 直接返回数组
     * @param hexString
     * @return
     */
    public static int[] hexStringToHexIntArray(String hexString){
        if (hexString == null || hexString.length() == 0){
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        int[] d = new int[length];
        for (int i = 0 ; i < length;i++){
            int pos = i * 2;
            // Unlike the byte version, values stay unsigned here, so "FF" gives 255 instead of -1.
            d[i] = hexCharToValue(hexChars[pos])<<4|hexCharToValue(hexChars[pos + 1]);
        }
        return d;
    }

    /**
     * bytes转换为十六进制字符串（大写）
     * @param src
     * @return
     */
    public static String bytesToHexStringWithUpperCase(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }

        for (int i = 0; i < src.length; i++) {
            // %02x formats a negative byte as its unsigned two-digit value, so {0x0A, (byte) 0xFF}
            // yields "0AFF"; null or empty input returns null.
            stringBuilder.append(String.format("%02x", src[i]).toUpperCase());
        }
        return stringBuilder.toString().toUpperCase();
    }
}
