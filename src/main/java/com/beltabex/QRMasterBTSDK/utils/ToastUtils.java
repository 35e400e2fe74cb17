/*
 * Shows a short toast from either a literal message or a string resource, which is first looked up
 * through the given context.
 */
package com.beltabex.QRMasterBTSDK.utils;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

public class ToastUtils {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, @StringRes int msgId) {
        show(context, context.getString(msgId));
    }
}
