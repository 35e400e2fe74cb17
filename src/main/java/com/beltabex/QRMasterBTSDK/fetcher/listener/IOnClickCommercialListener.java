/*
 * Callback for a click on a commercial item, identified by its ID.
 */
package com.beltabex.QRMasterBTSDK.fetcher.listener;

public interface IOnClickCommercialListener {
    void onClickCommercial(String commercialId);
}
