package com.beltabex.QRMasterBTSDK.utils;

import android.content.res.Resources;

public class ViewUtils {

    /**
     * Uses the system display metrics, since callers have no Context yet.
     */
    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 gives 5 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
