/*
 * Callback delivering either a key code string or an error message and code.
 */
package com.beltabex.QRMasterBTSDK.fetcher.listener;

public interface KeyGeneratorListener {
    void onSuccess(String keyCode);

    void onError(String msg, int code);
}
