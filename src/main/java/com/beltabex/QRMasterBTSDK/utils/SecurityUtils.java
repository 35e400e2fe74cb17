/*
 * Converts strings to and from Base64 RSA ciphertext using the server public key from Config. Each
 * call loads the key again, and any exception is printed and turned into a null return.
 */
package com.beltabex.QRMasterBTSDK.utils;

import android.util.Base64;

import com.beltabex.QRMasterBTSDK.Config;

import java.security.PublicKey;

public class SecurityUtils {
    public static String encodePlainText(String plainText) {
        try {
            PublicKey pubKey = RSAUtils.loadPublicKey(Config.SERVER_PUBLIC_KEY);
            // getBytes() uses the platform default charset, so both sides must agree on it.
            byte[] cipherData = RSAUtils.encryptData(plainText.getBytes(), pubKey);
            // Base64.DEFAULT inserts line breaks into longer output.
            return new String(Base64.encode(cipherData, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decodePlainText(String content) {
        try {
            PublicKey pubKey = RSAUtils.loadPublicKey(Config.SERVER_PUBLIC_KEY);
            // A null content fails here and, like a bad key or bad Base64, returns null.
            byte[] cipherData = RSAUtils.decryptData(Base64.decode(content.getBytes(), Base64.DEFAULT), pubKey);
            if (null == cipherData) {
                return null;
            }
            return new String(cipherData);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
