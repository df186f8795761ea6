/*
 * Adds the subclass's audio body as a form part named audio, with file name speech.wav, after the
 * metadata part.
 */
package com.zentalia.lpvr.avslib.request;

import android.support.annotation.NonNull;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public abstract class AudioPartRequest extends MultipartRequest {

    @NonNull
    protected abstract RequestBody getAudioBody();

    @Override
    protected void addParts(MultipartBody.Builder builder) {
        builder.addFormDataPart("audio", "speech.wav", getAudioBody());
    }
}
