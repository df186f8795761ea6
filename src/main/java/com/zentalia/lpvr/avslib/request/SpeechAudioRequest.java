/*
 * Streams recorded speech to the service as a multipart request and blocks the calling thread
 * until the response is read. The metadata is the speech-recognizer event for the given profile,
 * and the audio part is the supplied body. Around the exchange it notifies the manager's debug
 * listener and player at start and completion. cancel, called from another thread, aborts the
 * in-flight call and flags it so the failure is not retried. Otherwise, certain cancellation
 * failures make finally ask the manager to send the audio request again.
 */
package com.zentalia.lpvr.avslib.request;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.avslib.AvsResponseListener;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.audio.AudioRequestBody;
import com.zentalia.lpvr.avslib.util.AvsResponseUtils;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;

import java.net.SocketException;
import java.net.UnknownHostException;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends one speech recognition request: metadata built from profile, plus the audio body. A
 * second call waits until the first has fully finished.
 */
public class SpeechAudioRequest extends AudioPartRequest {
    private LPAVSManager manager;
    private AvsResponseListener listener;
    private Call call;
    /**
     * True only from just before execute until finally; cancel takes effect only in this window.
     */
    private boolean requesting = false;
    /**
     * Set by cancel and cleared in finally, so it only affects the request in flight.
     */
    private boolean cancelled = false;
    private boolean needsRetry = false;
    private AudioRequestBody audioData;
    private String profile;
    public SpeechAudioRequest(LPAVSManager manager, AvsResponseListener listener) {
        this.manager = manager;
        this.listener = listener;
    }
    public synchronized void sendSpeechAudio(String url, String accessToken, @NonNull AudioRequestBody audioData, String profile) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(accessToken) || manager == null || listener == null) {
            return;
        }
        // Stored before prepareRequest and buildCall, because getJsonBody and getAudioBody read
        // these fields.
        this.audioData = audioData;
        this.profile = profile;
        ResponseBody body = null;
        // Cleared on each call so a retry flag from an earlier request never carries over.
        needsRetry = false;
        try {
            Log.i("AVS_TAG", "SpeechSendAudio : audioRequest         start");
            if (manager.getAVSDebugListener() != null) {
                manager.getAVSDebugListener().start();
            }
            prepareRequest(url, accessToken);
            // Paired with sendAudioComplete in finally, which runs on every path after this point.
            manager.getPlayer().startAudioRequest();
            call = buildCall();
            // Set only once the call exists, so a cancel arriving earlier does nothing.
            requesting = true;
            Response response = call.execute();
            body = response.body();
            // This return still runs finally, so the player and debug listener still get
            // completion.
            if (body == null) {
                Log.i("AVS_TAG", "SpeechSendAudio : audioRequest         error : response body null...");
                return;
            }
            if (response.isSuccessful()) {
                Log.i("AVS_TAG", "SpeechSendAudio : audioRequest         success : " + response.code());
                listener.onResponse(body, AvsResponseUtils.parseResponse(response));
            } else {
                Log.i("AVS_TAG", "SpeechSendAudio : audioRequest         error : " + response.code() + body.string());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("AVS_TAG", "SpeechSendAudio : audioRequest         catch exception   " + e.toString());
            // Logs the shared pool's open and idle connection counts for diagnosis.
            Log.i("audioRequest", "未关闭的连接" + OkHttpManager.getInstance().getClient().connectionPool().connectionCount());
            Log.i("audioRequest", "空闲的连接" + OkHttpManager.getInstance().getClient().connectionPool().idleConnectionCount());
            // An unknown host stops device recording and plays the lost-connection prompt, even
            // after cancel.
            if (e instanceof UnknownHostException) {
                manager.sendStopDeviceRecordData();
                manager.playLostConnect();
            }
            // Unless cancel() was called, a stream reset with CANCEL, or the exact IOException
            // "Canceled", marks the request for a resend from finally. Socket errors and the
            // Canceled case also restart the downchannel. These checks compare the whole exception
            // text.
            if (!cancelled && !TextUtils.isEmpty(e.toString())) {
                if (e.toString().equals("okhttp3.internal.http2.StreamResetException: stream was reset: CANCEL")) {
                    needsRetry = true;
                } else if (e instanceof SocketException || e.toString().equals("java.io.IOException: Canceled")) {
                    if (e.toString().equals("java.io.IOException: Canceled")) {
                        needsRetry = true;
                    }
                    manager.closeDownchannelThread();
                    manager.openDownchannelThread();
                }
            }
         } finally {
            if (body != null) {
                body.close();
            }
            // Cleared before any resend, so the next request starts uncancelled.
            setCancelled(false);
            if (manager.getAVSDebugListener() != null) {
                manager.getAVSDebugListener().complete();
            }
            Log.i("AVS_TAG", "SpeechSendAudio : audioRequest          complete");
            manager.getPlayer().sendAudioComplete();
             requesting = false;
            // The resend goes through the manager only after requesting is cleared and the player
            // has been told that this request completed.
            if (needsRetry) {
                manager.sendAudioRequest();
            }
         }
    }
    public void cancel() {
        // Not synchronized, so it can run while sendSpeechAudio holds the lock. Once the exchange
        // has ended, requesting is false and this does nothing.
        if (call != null && isRequestActive()) {
            call.cancel();
            setCancelled(true);
        }
    }
    private boolean isRequestActive() {
        return call != null && !call.isCanceled() && requesting;
    }
    public boolean isRequesting() {
        return requesting;
    }
    public boolean isCancelled() {
        return cancelled;
    }

    private void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @NonNull
    @Override
    protected String getJsonBody() {
        Log.i("AVS_TAG", "SpeechSendEvent : jsondata : " + LPAVSEvent.getSpeechRecognizerEvent(profile));
        return LPAVSEvent.getSpeechRecognizerEvent(profile);
    }

    @NonNull
    @Override
    protected RequestBody getAudioBody() {
        return audioData;
    }
}
