/*
 * Callback for a door-open attempt: a message on success, a code on failure.
 */
package com.beltabex.QRMasterBTSDK.fetcher.listener;

public interface IOpenDoorListener {
    void onOpenDoorSuccess(String message);

    void onOpenDoorFailure(int code);
}
