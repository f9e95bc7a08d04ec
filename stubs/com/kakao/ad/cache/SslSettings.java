package com.kakao.ad.cache;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the ad SDK's TLS settings (the SDK's other files are not in this app): only the
 * member CrashReporter reads, the platform's default socket factory.
 */
public final class SslSettings {

    public static final SSLSocketFactory socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    private SslSettings() {
    }
}
