/*
 * Compile-time constants for the SDK: an app version string, the default server address with its
 * key and certificate text, a network timeout, a success status code and a Bluetooth UUID string.
 */
package com.beltabex.QRMasterBTSDK;

public class Config {
    // App版本号
    public static final String versionCode = "1.0.00";
    /**
     * 服务器相关
     */
    public static final String SERVER = "https://api.lockserver.example:8058";
    /**
     * Kept as Base64 text with embedded newlines, and the string must stay intact, because
     * changing any character changes the encoded key.
     */
    public static final String SERVER_PUBLIC_KEY = "MIIBHTANBgkqhkiG9w0BAQEFAAOCAQoAMIIBBQKB/QNIUn+IBN3N9W4lvvonEsc5\nwjLc2h00+L/JISozfx00IHqZ9JEYek8YDLEU0yT5Eno6Xup9x2a0mmd+NaDX4k3c\nCYGTcH+KmohT/9AsKOiPtBKs1IjRT8FENbVihoP+E5aFX76zaExU+DKcDZpgg3C/\nwEYwDEVwHiEluK2tfyZ/G622NiIgdcvqPPKVYDKPy0OOWA9/ykqV7QRIoNQDpfzS\ndFeIF9NLWTMQtGAiGg/p6XKjEr3sHWQ1VEGJquaJ5YSodnFptIsIVVmTK79XfcEy\nk3U896F9tcreeGE+bYnx8H92vc/cUqZkzhj9au66aCdmcobmrd2+1vxjR0UCAwEA\nAQ==\n";
    /**
     * PEM-format certificate built by concatenation; each Base64 line keeps its trailing newline,
     * so the BEGIN and END markers sit on lines of their own.
     */
    public static final String SERVER_CER = "-----BEGIN CERTIFICATE-----\n"
            + "MIIDtjCCAp4CCQCtH70UbJp62zANBgkqhkiG9w0BAQUFADCBnDELMAkGA1UEBhMCY24xEjAQBgNV\n"
            + "BAgMCWd1YW5nZG9uZzESMBAGA1UEBwwJZ3Vhbmd6aG91MRQwEgYDVQQKDAt1Y2xicnQgSW5jLjEZ\n"
            + "MBcGA1UECwwQbmV0d29yayBzZXJ2aWNlczETMBEGA1UEAwwKdWNsYnJ0LmNvbTEfMB0GCSqGSIb3\n"
            + "DQEJARYQYWRtaW5AdWNsYnJ0LmNvbTAeFw0xNTA2MDMwNjAzNDJaFw0xNjA2MDIwNjAzNDJaMIGc\n"
            + "MQswCQYDVQQGEwJjbjESMBAGA1UECAwJZ3Vhbmdkb25nMRIwEAYDVQQHDAlndWFuZ3pob3UxFDAS\n"
            + "BgNVBAoMC3VjbGJydCBJbmMuMRkwFwYDVQQLDBBuZXR3b3JrIHNlcnZpY2VzMRMwEQYDVQQDDAp1\n"
            + "Y2xicnQuY29tMR8wHQYJKoZIhvcNAQkBFhBhZG1pbkB1Y2xicnQuY29tMIIBIjANBgkqhkiG9w0B\n"
            + "AQEFAAOCAQ8AMIIBCgKCAQEAuxy/Px0mNwk22Xv+2Lr05QGfF/fuJ/byR/mRVM/tMJW7nCXduaHq\n"
            + "Z2txapNJYBKEhNCtFL2y++ims99cNSDRqDF3o4D22mrE1bg3k0rvIQboE7bgV0uSyUvQL3o8+euB\n"
            + "GnA9oMWcT/7FNNhHaV88yMIPMM9mN3jUeVEEPM2dnQ5i0wdYI3uPVcu+vXEmG0UlIQgSjMYczC2C\n"
            + "R0j7s43iQXNru8hNoYRcixqNTFbq8K1Fzw1qVQBxJADs6MIKUC1saafRiOwMkKNdTwhCxyqiwLin\n"
            + "U74oqjwir+g2EOxJzLn4ncaqcbvxfBME+pJkdIt3RiPM49XFLZlj9YEYPeLfrwIDAQABMA0GCSqG\n"
            + "SIb3DQEBBQUAA4IBAQA7HzImTE2NEsTROh6t3EPkMv81Bw/wAK/Vdvc6FNp4IdX7S3ActR5j/KXw\n"
            + "dkxRejWQSzvpghVix+qi3rVuNUu9PHuaqcXhtJgD4Z4XYw4Z+gymxPv/+4MDlXHq+6fQ+G5ATtY1\n"
            + "D/s44xTbNKmLKcFQy02KJ6z/ZKx8jrI9kFRtUAmd7I7gnrhJ8Q/P91Y1BYhm2yNvxEITpyLfhxWO\n"
            + "5Nqb7Qs/x8v6BKu0QMfHQ2lyqJMcxQA6GxSDRvQsjfCAWl6MI7vJyUM2IhdA0cgsT5/3h8yrEBhz\n"
            + "7UsqAY/L52RzExPaDkhY2kfinvQ3t4v+b+p8sfGrOe6lcMD8JK6bQjJe\n" + "-----END CERTIFICATE-----";
    /**
     * Ten seconds, the same span as the 10000 ms HTTP defaults in BTSDKConfig.
     */
    public static final int NETWORK_TIMEOUT = 10; // Internet连接超时，秒
    /**
     * Matches HTTP status 200 OK.
     */
    public static final int SERVER_REQUEST_SUCCESS = 200; // 服务器正确返回

    // 蓝牙
    public static String UUID_BELTABEX = "0000ffea-0000-1000-8000-00805f9b34fb";

    /**
     * A private constructor, since the class exposes only static members and is never
     * instantiated.
     */
    private Config() {}

}
