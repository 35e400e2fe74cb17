package com.beltabex.QRMasterBTSDK.utils;

import java.util.regex.Pattern;

public class ValidateUtils {

    /**
     * Colons only, no dashes and no bare hex; matches() needs the whole string to fit.
     */
    private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");

    /**
     * True for six colon-separated hex pairs, e.g. "a1:B2:c3:D4:e5:F6".
     */
    public static boolean isMac(String input) {
        return input != null && MAC.matcher(input).matches();
    }
}
