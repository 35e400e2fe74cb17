package com.beltabex.QRMasterBTSDK.utils;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

public class ToastUtils {

    public static void show(Context context, String message) {
        // A view may be detached already (null context); nothing is shown then.
        if (context == null) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, @StringRes int msgId) {
        if (context == null) {
            return;
        }
        show(context, context.getString(msgId));
    }
}
