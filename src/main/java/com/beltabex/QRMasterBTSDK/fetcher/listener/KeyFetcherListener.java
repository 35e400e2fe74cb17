/*
 * Callback delivering either a Fragment on success or an error message and code.
 */
package com.beltabex.QRMasterBTSDK.fetcher.listener;

import android.support.v4.app.Fragment;

public interface KeyFetcherListener {
    void onSuccess(Fragment fragment);

    void onError(String msg, int code);
}
