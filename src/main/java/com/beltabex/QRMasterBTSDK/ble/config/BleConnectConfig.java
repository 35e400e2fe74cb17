package com.beltabex.QRMasterBTSDK.ble.config;

/**
 * This configuration class for connect, framework on some of its fine regulation
 */

public class BleConnectConfig {

    /**
     * the time out
     */
    public final long timeout;
    public final IBleIdentify identify;
    public final IBleScanHandle scanHandle;

    public BleConnectConfig(long timeout, IBleScanHandle scanHandle, IBleIdentify identify) {

        // A negative timeout is clamped to zero. The identify and scanHandle values are stored as
        // given.
        this.timeout = (timeout < 0 ? 0 : timeout);
        this.identify = identify;
        this.scanHandle = scanHandle;
    }
}
