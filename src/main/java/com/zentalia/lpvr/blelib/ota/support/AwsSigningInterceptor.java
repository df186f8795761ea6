/*
 * An OkHttp interceptor that copies each outgoing request into an AWS SDK request, signs that copy
 * and then sends the original request with the signed headers added. The signer is set up once for
 * the service and region and reused for every request, while the credentials are fetched from the
 * provider on each call.
 */
package com.zentalia.lpvr.blelib.ota.support;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Signs each request with AWS Signature Version 4 for the given service and region.
 */
public class AwsSigningInterceptor implements Interceptor {
    private final AWSCredentialsProvider credentialsProvider;
    private final String service;
    private final AWS4Signer signer = new AWS4Signer();

    public AwsSigningInterceptor(AWSCredentialsProvider credentialsProvider, String service, String region) {
        this.credentialsProvider = credentialsProvider;
        this.service = service;
        signer.setServiceName(service);
        signer.setRegionName(region);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        DefaultRequest<Void> awsRequest = new DefaultRequest<>(service);
        awsRequest.setEndpoint(URI.create(url.scheme() + "://" + url.host() + ":" + url.port()));
        awsRequest.setResourcePath(url.encodedPath());
        awsRequest.setHttpMethod(HttpMethodName.valueOf(request.method()));
        for (int i = 0; i < url.querySize(); i++) {
            awsRequest.addParameter(url.queryParameterName(i), url.queryParameterValue(i));
        }
        // Existing headers are copied so the signature covers them; names() yields each name once,
        // and header(name) gives its last value.
        for (String name : request.headers().names()) {
            awsRequest.addHeader(name, request.header(name));
        }
        // The body is written into a buffer so its bytes can be hashed for the signature.
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            awsRequest.setContent(new ByteArrayInputStream(buffer.readByteArray()));
        }
        signer.sign(awsRequest, credentialsProvider.getCredentials());
        Request.Builder signed = request.newBuilder();
        // header() replaces any header with the same name, so the signed values, such as the date
        // and Authorization, take the place of the originals.
        for (Map.Entry<String, String> header : awsRequest.getHeaders().entrySet()) {
            signed.header(header.getKey(), header.getValue());
        }
        return chain.proceed(signed.build());
    }
}
