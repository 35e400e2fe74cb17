package com.beltabex.QRMasterBTSDK.fetcher.listener;

public interface IOpenDoorListener {
    void onOpenDoorSuccess(String commercialId);

    void onOpenDoorFailure(int code);
}
