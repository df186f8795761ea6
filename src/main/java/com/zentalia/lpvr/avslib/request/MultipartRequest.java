/*
 * Builds multipart POST requests in two steps. prepareRequest sets the URL, a bearer Authorization
 * header and a JSON metadata part taken from getJsonBody. buildCall then lets subclasses add
 * parts, builds the form body and creates an OkHttp Call on the shared client. The builders carry
 * state between the steps, so prepareRequest must run before each buildCall.
 */
package com.zentalia.lpvr.avslib.request;

import android.support.annotation.NonNull;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public abstract class MultipartRequest {
    private Request.Builder requestBuilder;
    private MultipartBody.Builder multipartBuilder;
    private Call call;
    @NonNull
    protected abstract String getJsonBody();
    protected void prepareRequest(String url, String accessToken) {
        requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.addHeader("Authorization", String.format("Bearer %s", accessToken));
        String jsonBody = getJsonBody();
            multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("metadata", "metadata", RequestBody.create(
                            MediaType.parse("application/json; charset=UTF-8"), jsonBody));
    }
    protected Call buildCall() {
        addParts(multipartBuilder);
        requestBuilder.post(multipartBuilder.build());
        return newCall2();
    }
    /**
     * Uses the shared default client, not the timeout client; the Call is returned unexecuted.
     */
    public Call newCall2() {
        Request request = requestBuilder.build();
        call = OkHttpManager.getInstance().getClient().newCall(request);
        return call;
    }
    /**
     * Hook for extra parts; by default the body holds only the metadata.
     */
    protected void addParts(MultipartBody.Builder builder) {
    }
}
