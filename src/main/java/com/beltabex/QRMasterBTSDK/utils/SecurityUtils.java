package com.beltabex.QRMasterBTSDK.utils;

import android.util.Base64;

import java.security.PublicKey;

public class SecurityUtils {
    private static final String PUBLIC_KEY = "MIIBHTANBgkqhkiG9w0BAQEFAAOCAQoAMIIBBQKB/QNIUn+IBN3N9W4lvvonEsc5\n" +
            "wjLc2h00+L/JISozfx00IHqZ9JEYek8YDLEU0yT5Eno6Xup9x2a0mmd+NaDX4k3c\n" +
            "CYGTcH+KmohT/9AsKOiPtBKs1IjRT8FENbVihoP+E5aFX76zaExU+DKcDZpgg3C/\n" +
            "wEYwDEVwHiEluK2tfyZ/G622NiIgdcvqPPKVYDKPy0OOWA9/ykqV7QRIoNQDpfzS\n" +
            "dFeIF9NLWTMQtGAiGg/p6XKjEr3sHWQ1VEGJquaJ5YSodnFptIsIVVmTK79XfcEy\n" +
            "k3U896F9tcreeGE+bYnx8H92vc/cUqZkzhj9au66aCdmcobmrd2+1vxjR0UCAwEA\n" +
            "AQ==\n";

    public static String encodePlainText(String plainText) {
        try {
            PublicKey pubKey = RSAUtils.loadPublicKey(PUBLIC_KEY);
            byte[] cipherData = RSAUtils.encryptData(plainText.getBytes(), pubKey);
            return new String(Base64.encode(cipherData, 0));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decodePlainText(String content) {
        try {
            PublicKey pubKey = RSAUtils.loadPublicKey(PUBLIC_KEY);
            byte[] cipherData = RSAUtils.decryptData(Base64.decode(content.getBytes(), 0), pubKey);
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
