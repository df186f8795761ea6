package com.zentalia.lpvr.blelib.ota.support;

import com.amazonaws.auth.AWSCredentialsProvider;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Signs each request with AWS Signature Version 4 for the given service and region.
 */
public class AwsSigningInterceptor implements Interceptor {
    public AwsSigningInterceptor(AWSCredentialsProvider credentialsProvider, String service, String region) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        throw new UnsupportedOperationException("OTA: issue 11");
    }
}
