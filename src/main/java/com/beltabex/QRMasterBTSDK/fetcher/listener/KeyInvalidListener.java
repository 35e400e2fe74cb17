/*
 * Callback for an operation that either succeeds with no value or fails with a message and code.
 */
package com.beltabex.QRMasterBTSDK.fetcher.listener;

public interface KeyInvalidListener {
    void onSuccess();

    void onError(String msg, int code);
}
