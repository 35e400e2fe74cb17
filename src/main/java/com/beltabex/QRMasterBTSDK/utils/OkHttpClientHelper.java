package com.beltabex.QRMasterBTSDK.utils;

import com.beltabex.QRMasterBTSDK.BTSDKConfig;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

import okio.Buffer;

public class OkHttpClientHelper {
    public static OkHttpClient client() {

        String caCrtFile = "-----BEGIN CERTIFICATE-----\n" +
                "MIIDtjCCAp4CCQCtH70UbJp62zANBgkqhkiG9w0BAQUFADCBnDELMAkGA1UEBhMCY24xEjAQBgNV\n" +
                "BAgMCWd1YW5nZG9uZzESMBAGA1UEBwwJZ3Vhbmd6aG91MRQwEgYDVQQKDAt1Y2xicnQgSW5jLjEZ\n" +
                "MBcGA1UECwwQbmV0d29yayBzZXJ2aWNlczETMBEGA1UEAwwKdWNsYnJ0LmNvbTEfMB0GCSqGSIb3\n" +
                "DQEJARYQYWRtaW5AdWNsYnJ0LmNvbTAeFw0xNTA2MDMwNjAzNDJaFw0xNjA2MDIwNjAzNDJaMIGc\n" +
                "MQswCQYDVQQGEwJjbjESMBAGA1UECAwJZ3Vhbmdkb25nMRIwEAYDVQQHDAlndWFuZ3pob3UxFDAS\n" +
                "BgNVBAoMC3VjbGJydCBJbmMuMRkwFwYDVQQLDBBuZXR3b3JrIHNlcnZpY2VzMRMwEQYDVQQDDAp1\n" +
                "Y2xicnQuY29tMR8wHQYJKoZIhvcNAQkBFhBhZG1pbkB1Y2xicnQuY29tMIIBIjANBgkqhkiG9w0B\n" +
                "AQEFAAOCAQ8AMIIBCgKCAQEAuxy/Px0mNwk22Xv+2Lr05QGfF/fuJ/byR/mRVM/tMJW7nCXduaHq\n" +
                "Z2txapNJYBKEhNCtFL2y++ims99cNSDRqDF3o4D22mrE1bg3k0rvIQboE7bgV0uSyUvQL3o8+euB\n" +
                "GnA9oMWcT/7FNNhHaV88yMIPMM9mN3jUeVEEPM2dnQ5i0wdYI3uPVcu+vXEmG0UlIQgSjMYczC2C\n" +
                "R0j7s43iQXNru8hNoYRcixqNTFbq8K1Fzw1qVQBxJADs6MIKUC1saafRiOwMkKNdTwhCxyqiwLin\n" +
                "U74oqjwir+g2EOxJzLn4ncaqcbvxfBME+pJkdIt3RiPM49XFLZlj9YEYPeLfrwIDAQABMA0GCSqG\n" +
                "SIb3DQEBBQUAA4IBAQA7HzImTE2NEsTROh6t3EPkMv81Bw/wAK/Vdvc6FNp4IdX7S3ActR5j/KXw\n" +
                "dkxRejWQSzvpghVix+qi3rVuNUu9PHuaqcXhtJgD4Z4XYw4Z+gymxPv/+4MDlXHq+6fQ+G5ATtY1\n" +
                "D/s44xTbNKmLKcFQy02KJ6z/ZKx8jrI9kFRtUAmd7I7gnrhJ8Q/P91Y1BYhm2yNvxEITpyLfhxWO\n" +
                "5Nqb7Qs/x8v6BKu0QMfHQ2lyqJMcxQA6GxSDRvQsjfCAWl6MI7vJyUM2IhdA0cgsT5/3h8yrEBhz\n" +
                "7UsqAY/L52RzExPaDkhY2kfinvQ3t4v+b+p8sfGrOe6lcMD8JK6bQjJe\n" +
                "-----END CERTIFICATE-----";

        return new OkHttpClient.Builder()
                .connectTimeout(BTSDKConfig.getInstance().getHttpConnectTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(BTSDKConfig.getInstance().getHttpWriteTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(BTSDKConfig.getInstance().getHttpReadTimeout(), TimeUnit.MILLISECONDS)
                .sslSocketFactory(HttpsHelper.getSslSocketFactory(new InputStream[]{new Buffer().writeUtf8(caCrtFile).inputStream()}, null, null))
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                    }
                })
                .build();
    }
}
