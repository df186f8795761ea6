/*
 * Posts one queued event to the service as the JSON metadata part of a multipart request,
 * synchronously on the calling thread. It then reports the outcome to the entity's callback and,
 * on success, passes the parsed response to the listener. A playback token carried across calls
 * lets it skip a PlaybackStopped that follows a PlaybackFinished for the same token. Network
 * failures either restart the manager's downchannel or re-send playback events up to a retry
 * limit. Every path past the guard clauses ends by asking the manager to check its event queue.
 */
package com.zentalia.lpvr.avslib.request;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.avslib.AvsResponseListener;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.util.AvsResponseUtils;
import com.zentalia.lpvr.lpvrbean.EventQueueEntity;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GenericEventRequest extends MultipartRequest {
    private LPAVSManager manager;
    private AvsResponseListener listener;
    /**
     * Raw event JSON. getJsonBody returns it as the metadata, so it must be set before
     * prepareRequest.
     */
    private String event;
    /**
     * Token of the last PlaybackFinished or PlaybackStopped seen; a PlaybackStarted with the same
     * token clears it.
     */
    private String playbackToken;
    /**
     * Counts consecutive retries of playback events on this object.
     */
    private int retryCount;
    public GenericEventRequest(LPAVSManager manager, AvsResponseListener listener) {
        this.manager = manager;
        this.listener = listener;
    }
    public synchronized void sendEvent(String url, String accessToken, EventQueueEntity entity) {
        // Invalid input is dropped with no callbacks and no event-queue check.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(accessToken) || entity == null || TextUtils.isEmpty(entity.getEvent())) {
            return;
        }
        if (manager == null || listener == null) {
            return;
        }
        this.event = entity.getEvent();
        // Event types are found by substring matches on the whole JSON text.
        if (entity.getEvent().contains("PlaybackStarted")) {
            if (!TextUtils.isEmpty(playbackToken) && TextUtils.equals(playbackToken, entity.getToken())) {
                playbackToken = "";
            }
        } else if (entity.getEvent().contains("PlaybackFinished")) {
            playbackToken = entity.getToken();
        } else if (entity.getEvent().contains("PlaybackStopped")) {
            // A PlaybackStopped for the token that just finished is not sent; the queue moves on
            // instead. Example: Finished(t1) stores t1, so Stopped(t1) is skipped, while
            // Stopped(t2) is sent and stores t2.
            if (!TextUtils.isEmpty(playbackToken) && TextUtils.equals(playbackToken, entity.getToken())) {
                manager.checkEventQueue();
                return;
            }
            playbackToken = entity.getToken();
        }
        // Only PlaybackNearlyFinished and PlaybackStarted keep their running count; any other
        // event starts again from 0.
        if (!shouldRetry()) {
            retryCount = 0;
        }
        ResponseBody body = null;
        Call call = null;
        try {
            prepareRequest(url, accessToken);
            Log.i("AVS_TAG", "LPAVSManager : jsondata :::: event : " + this.event);
            call = buildCall();
            Response response = call.execute();
            body = response.body();
            // A null body gets neither success nor failure, but finally still calls complete and
            // checks the queue.
            if (body == null) {
                Log.i("AVS_TAG", "GenericSendEvent : sendevent        error : response body null...");
                return;
            }
            if (response.isSuccessful()) {
                if (entity.getCallback() != null) {
                    entity.getCallback().success();
                }
                listener.onResponse(body, AvsResponseUtils.parseResponse(response));
                Log.i("AVS_TAG", "GenericSendEvent : sendevent         success : " + response.code());
            } else {
                if (entity.getCallback() != null) {
                    entity.getCallback().failure();
                }
                Log.i("AVS_TAG", "GenericSendEvent : sendevent         error : " + response.code() + body.string());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (entity.getCallback() != null) {
                entity.getCallback().failure();
            }
            if (call != null) {
                call.cancel();
            }
            // A socket error restarts the downchannel by closing and then reopening its thread.
            if (e instanceof SocketException) {
                manager.closeDownchannelThread();
                manager.openDownchannelThread();
            } else if (e instanceof UnknownHostException || e instanceof SocketTimeoutException) {
                // DNS failures and timeouts re-send playback events through the manager with the
                // same token and no callback. The count goes 1 to 5; on the sixth consecutive
                // failure it resets to 0 and gives up.
                if (shouldRetry()) {
                    retryCount += 1;
                    if (this.retryCount > 5) {
                        retryCount = 0;
                        // This return still runs finally, so complete and the queue check still
                        // happen.
                        return;
                    } else {
                        manager.sendEvent(this.event, entity.getToken(), null);
                    }
                }
            }
            Log.i("AVS_TAG", "GenericSendEvent : sendEvent         catch exception   " + e.toString());
        } finally {
            if (body != null) {
                body.close();
            }
            if (entity.getCallback() != null) {
                entity.getCallback().complete();
            }
            manager.checkEventQueue();
            Log.i("GenericSendEvent :", " sendEvent         complete");
        }
    }
    /**
     * Matches the exact JSON fragment with no spaces around the colon, which is stricter than the
     * contains checks in sendEvent.
     */
    private boolean shouldRetry() {
        return event.contains("\"name\":\"PlaybackNearlyFinished\"") || event.contains("\"name\":\"PlaybackStarted\"");
    }

    @NonNull
    @Override
    public String getJsonBody() {
        return this.event;
    }
}
