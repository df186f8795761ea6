/*
 * Lazily creates two OkHttp clients, both held by one process-wide instance. One is a default
 * client. The other allows only HTTP/1.1, uses 60-second connect, write and read timeouts, and
 * pools at most 5 idle connections, each kept for 5 seconds.
 */
package com.zentalia.lpvr.avslib.request;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class OkHttpManager {

    private OkHttpClient client;
    private OkHttpClient timeoutClient;

    private OkHttpManager() {}

    /**
     * The holder class is initialized on the first getInstance call, so the JVM creates the
     * instance lazily and only once.
     */
    private static class InstanceHolder {
        private static final OkHttpManager instance = new OkHttpManager();
    }

    public static final OkHttpManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Callers share this client and so its connection pool, which SpeechAudioRequest inspects when
     * logging failures.
     */
    public OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
    public OkHttpClient getTimeoutClient() {
        if (timeoutClient == null) {
            timeoutClient = new OkHttpClient.Builder()
                    .protocols(Arrays.asList(Protocol.HTTP_1_1))
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectionPool(new ConnectionPool(5, 5, TimeUnit.SECONDS))
                    .build();
        }
        return timeoutClient;
    }

    /**
     * Hands every hostname check to the platform's default HttpsURLConnection verifier.
     */
    static class DefaultHostnameVerifier implements HostnameVerifier {
        DefaultHostnameVerifier() {}

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }
}
