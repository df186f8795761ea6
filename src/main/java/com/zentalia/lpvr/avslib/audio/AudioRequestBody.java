/*
 * Gives every audio upload a binary octet-stream content type, so a subclass only has to stream
 * the PCM in writeTo.
 */
package com.zentalia.lpvr.avslib.audio;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The audio part of a Recognize request: 16 kHz mono 16-bit little-endian PCM, streamed by the
 * subclass's writeTo for as long as capture lasts.
 */
public abstract class AudioRequestBody extends RequestBody {
    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }
}
