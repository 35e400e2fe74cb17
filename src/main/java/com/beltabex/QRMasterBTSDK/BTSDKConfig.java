/*
 * Holds process-wide settings for the SDK's HTTP client: connect, read and write timeouts in
 * milliseconds and the server base URL, which defaults to Config.SERVER.
 */
package com.beltabex.QRMasterBTSDK;

public class BTSDKConfig {
    /**
     * Every getter and setter works on static fields, so the single instance carries no state of
     * its own and a value set through it is seen by every caller.
     */
    private static final BTSDKConfig instance = new BTSDKConfig();

    //连接HTTP时间参数
    private static long httpConnectTimeout = 10000L;// 10 * 1000ms
    /**
     * Read and write default to the same 10 seconds as the connect timeout, which matches
     * Config.NETWORK_TIMEOUT given in seconds.
     */
    private static long httpReadTimeout = 10000L;
    private static long httpWriteTimeout = 10000L;
    // 服务器地址
    private static String serverUrl = Config.SERVER;

    private BTSDKConfig(){}

    public static BTSDKConfig getInstance() {
        return instance;
    }

    public long getHttpConnectTimeout() {
        return httpConnectTimeout;
    }

    public void setHttpConnectTimeout(long httpConnectTimeout) {
        this.httpConnectTimeout = httpConnectTimeout;
    }

    public long getHttpReadTimeout() {
        return httpReadTimeout;
    }

    public void setHttpReadTimeout(long httpReadTimeout) {
        this.httpReadTimeout = httpReadTimeout;
    }

    public long getHttpWriteTimeout() {
        return httpWriteTimeout;
    }

    public void setHttpWriteTimeout(long httpWriteTimeout) {
        this.httpWriteTimeout = httpWriteTimeout;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Read when NetworkApi builds Retrofit, so it is set before the first server call.
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

}
