/*
 * Builds a fresh OkHttpClient on each call. Its timeouts come from the BTSDKConfig singleton and
 * are read as milliseconds. Its TLS trust comes from the certificate text in Config.SERVER_CER.
 */
package com.beltabex.QRMasterBTSDK.utils;

import com.beltabex.QRMasterBTSDK.BTSDKConfig;
import com.beltabex.QRMasterBTSDK.Config;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

import okio.Buffer;

public class OkHttpClientHelper {
    public static OkHttpClient client() {
        return new OkHttpClient.Builder()
                .connectTimeout(BTSDKConfig.getInstance().getHttpConnectTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(BTSDKConfig.getInstance().getHttpWriteTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(BTSDKConfig.getInstance().getHttpReadTimeout(), TimeUnit.MILLISECONDS)
                .sslSocketFactory(HttpsHelper.getSslSocketFactory(new InputStream[]{new Buffer().writeUtf8(Config.SERVER_CER).inputStream()}, null, null))
                .hostnameVerifier(OkHostnameVerifier.INSTANCE)
                .build();
    }
}
