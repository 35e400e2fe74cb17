/*
 * Normalises a device address string to upper-case, colon-separated form.
 */
package com.beltabex.QRMasterBTSDK.utils;

import android.text.TextUtils;

public class MacAddrUtils {

    public static String wrap2Mac(String input) {
        if (ValidateUtils.isMac(input)) {
            return input.toUpperCase();
        }

        // Any input that is not already a valid MAC and is not exactly 12 characters yields "".
        if (TextUtils.isEmpty(input) || 12 != input.length()) {
            return "";
        }

        StringBuilder buffer = new StringBuilder(20);
        // Pairs at 0, 2, 4, 6 and 8 take colons, then 10–12 ends it: "a1b2c3d4e5f6" becomes
        // "A1:B2:C3:D4:E5:F6".
        for(int i = 0; i < 10; i+=2) {
            buffer.append(input.substring(i, i+2)).append(":");
        }
        buffer.append(input.substring(10, 12));
        return buffer.toString().toUpperCase();
    }
}
