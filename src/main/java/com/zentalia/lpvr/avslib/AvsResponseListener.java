/*
 * Turns the multipart body of an AVS response or of the downchannel into directives and carries
 * them out. parse scans the stream part by part, keeping audio parts by Content-ID and queueing
 * JSON directives in arrival order. A directive runs only after every directive before it has run
 * and the attachment it names has arrived. handle dispatches on namespace.name: to LPAVSPlayer for
 * speech, music and alerts, to the manager for events, endpoint and render info, and to
 * AudioManager and ContextPool for volume and indicators.
 */
package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSImage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.ByteString;

/**
 * Reads what AVS sends: the multipart parts of event responses and of the downchannel, JSON
 * directives and their audio attachments by Content-ID, and acts on the directives the SDK has a
 * place for. Other namespaces and parts that are not JSON are skipped.
 */
public class AvsResponseListener {
    private final LPAVSManager manager;
    private final LPAVSPlayer player;
    private final AudioManager audioManager;

    public AvsResponseListener(Context context, LPAVSManager manager, LPAVSPlayer player) {
        this.manager = manager;
        this.player = player;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * An event or Recognize response; a response without a boundary (204) holds nothing.
     */
    public void onResponse(ResponseBody body, String boundary) {
        // Runs on the caller's thread and returns only when the body is used up.
        parse(body, boundary);
    }

    /**
     * Reads the parts as they arrive and blocks until the stream ends. A directive waits for the
     * attachment it names.
     */
    public void parse(ResponseBody body, String boundary) {
        // A null boundary means the response had no multipart content, so there is nothing to
        // read.
        if (boundary == null) {
            return;
        }
        // Both live for a single call, so a directive can only use an attachment from the same
        // body.
        List<JsonObject> pending = new ArrayList<>();
        Map<String, byte[]> attachments = new HashMap<>();
        BufferedSource source = body.source();
        // The delimiter includes the CRLF that ends the previous part, so part contents are cut
        // without their trailing line break.
        ByteString delimiter = ByteString.encodeUtf8("\r\n--" + boundary);
        try {
            // The first boundary may have no CRLF before it, so it is searched for without one.
            long start = source.indexOf(ByteString.encodeUtf8("--" + boundary));
            if (start < 0) {
                return;
            }
            // Skips the preamble plus "--" and the boundary, which is the delimiter's size minus
            // its 2-byte CRLF. With boundary "abc", the delimiter is 7 bytes and 5 are skipped,
            // leaving the rest of that boundary line.
            source.skip(start + delimiter.size() - 2);
            // The rest of a boundary line is empty for an ordinary boundary and "--" for the
            // closing one, which ends the loop. If the stream ends without a newline, EOFException
            // is thrown and caught below.
            while (!source.readUtf8LineStrict().startsWith("--")) {
                Map<String, String> headers = new HashMap<>();
                // Reads header lines up to the blank line. Names are lowercased with Locale.US, so
                // lookups ignore case the same way in every locale.
                for (String line = source.readUtf8LineStrict(); !line.isEmpty(); line = source.readUtf8LineStrict()) {
                    int colon = line.indexOf(':');
                    // colon > 0 skips lines with no header name.
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                    }
                }
                // indexOf reads on until the next delimiter arrives or the stream ends. A result
                // of -1 means the body ended inside a part; parsing stops, and directives still
                // waiting do not run.
                long end = source.indexOf(delimiter);
                if (end < 0) {
                    return;
                }
                // content is exactly the bytes before the CRLF. Skipping the delimiter leaves the
                // rest of the boundary line for the loop test above.
                byte[] content = source.readByteArray(end);
                source.skip(delimiter.size());
                String contentId = headers.get("content-id");
                if (contentId != null) {
                    // Angle brackets are removed, so "<abc>" is stored as "abc", the id a
                    // directive gives as "cid:abc".
                    attachments.put(contentId.replaceAll("[<>]", ""), content);
                } else if (String.valueOf(headers.get("content-type")).contains("json")) {
                    try {
                        // A JSON part with no directive member adds null. contentIdOf(null) is
                        // null, so it leaves the queue at once and handle ignores it.
                        pending.add(JsonParser.parseString(new String(content, "UTF-8")).getAsJsonObject().getAsJsonObject("directive"));
                    } catch (RuntimeException e) {
                        Log.i("AVS_TAG", "AvsResponseListener : skipped part " + e);
                    }
                }
                // Only the head of the queue is checked, so a directive waiting for audio also
                // holds back the ones behind it. For example, Speak(cid:a) followed by SetVolume
                // both run, in that order, once part a arrives.
                while (!pending.isEmpty() && (contentIdOf(pending.get(0)) == null || attachments.containsKey(contentIdOf(pending.get(0))))) {
                    try {
                        handle(pending.remove(0), attachments);
                    } catch (RuntimeException e) {
                        Log.i("AVS_TAG", "AvsResponseListener : skipped directive " + e);
                    }
                }
            }
        } catch (IOException e) {
            Log.i("AVS_TAG", "AvsResponseListener : stream ended " + e);
        }
    }

    /**
     * The music stream volume as AVS counts it, 0 to 100.
     */
    public long convertVolume(long streamVolume) {
        // Integer division rounds down; for example, 7 out of a maximum of 15 gives 700 / 15 = 46.
        return streamVolume * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * The attachment a directive plays ("cid:..."), or null when it names none, so it runs at once.
     */
    private static String contentIdOf(JsonObject directive) {
        // A Speak keeps its url in the payload, a Play keeps it in payload.audioItem.stream; both
        // are looked up here.
        JsonObject payload = directive == null ? null : directive.getAsJsonObject("payload");
        if (payload != null && payload.has("audioItem")) {
            payload = payload.getAsJsonObject("audioItem").getAsJsonObject("stream");
        }
        String url = payload == null ? null : string(payload, "url");
        // "cid:abc" gives "abc". An http url gives null, so a Play streams it by its address.
        return url != null && url.startsWith("cid:") ? url.substring(4) : null;
    }

    private void handle(JsonObject directive, Map<String, byte[]> attachments) {
        if (directive == null) {
            return;
        }
        JsonObject header = directive.getAsJsonObject("header");
        JsonObject payload = directive.getAsJsonObject("payload");
        // A missing namespace or name becomes "null" in the key and falls to the default case.
        String name = string(header, "namespace") + "." + string(header, "name");
        Log.i("AVS_TAG", "AvsResponseListener : directive " + name);
        switch (name) {
            case "SpeechSynthesizer.Speak":
                player.speak(string(payload, "token"), attachments.get(contentIdOf(directive)));
                break;
            case "SpeechRecognizer.ExpectSpeech":
                // A missing timeoutInMilliseconds throws NullPointerException, which parse catches
                // and logs.
                player.expectSpeech(payload.get("timeoutInMilliseconds").getAsLong());
                break;
            case "SpeechRecognizer.StopCapture":
                manager.setReceivedStopCapture(true);
                break;
            case "Speaker.SetVolume":
                setVolume(payload.get("volume").getAsLong());
                break;
            case "Speaker.AdjustVolume":
                // AdjustVolume is relative: the current AVS volume plus the delta, clamped later
                // in setVolume. At 40 with a delta of -10, 30 is set.
                setVolume(convertVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) + payload.get("volume").getAsLong());
                break;
            case "Speaker.SetMute":
                boolean mute = payload.get("mute").getAsBoolean();
                // Flags of 0 change the stream without showing the system volume panel.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
                long volume = convertVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                ContextPool.getInstance().setVolumeState(volume, mute);
                manager.sendMutedEvent(volume, mute, null);
                break;
            case "System.SetEndpoint":
                manager.setEndpoint(string(payload, "endpoint"));
                // the downchannel reopens on the new endpoint once this one is closed
                manager.closeDownchannelThread();
                break;
            case "Notifications.SetIndicator":
                ContextPool.getInstance().setIndicatorState(true, payload.get("persistVisualIndicator").getAsBoolean());
                break;
            case "Notifications.ClearIndicator":
                ContextPool.getInstance().setIndicatorState(false, false);
                break;
            case "AudioPlayer.Play":
                JsonObject stream = payload.getAsJsonObject("audioItem").getAsJsonObject("stream");
                String contentId = contentIdOf(directive);
                // A cid stream passes a null url and the attachment bytes; a stream by address
                // passes its url and null bytes. The offset defaults to 0.
                player.play(string(payload, "playBehavior"), string(stream, "token"),
                        contentId == null ? string(stream, "url") : null, attachments.get(contentId),
                        stream.has("offsetInMilliseconds") ? stream.get("offsetInMilliseconds").getAsLong() : 0);
                break;
            case "AudioPlayer.Stop":
                player.stop();
                break;
            case "AudioPlayer.ClearQueue":
                // Any value other than CLEAR_ALL empties only the waiting queue; CLEAR_ALL also
                // stops the current item.
                player.clearQueue("CLEAR_ALL".equals(string(payload, "clearBehavior")));
                break;
            case "Alerts.SetAlert":
                // The player parses scheduledTime before posting, so a bad time throws
                // IllegalArgumentException here and parse logs the directive as skipped.
                player.setAlert(new AvsSetAlertItem(string(payload, "token"), string(payload, "type"), string(payload, "scheduledTime")));
                break;
            case "Alerts.DeleteAlert":
                player.deleteAlert(string(payload, "token"));
                break;
            case "TemplateRuntime.RenderPlayerInfo":
                renderPlayerInfo(payload);
                break;
            default:
                Log.i("AVS_TAG", "AvsResponseListener : not handled " + name);
        }
    }

    /**
     * Sets the music stream from an AVS volume (0 to 100) and reports it.
     */
    private void setVolume(long avsVolume) {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        long clamped = Math.max(0, Math.min(100, avsVolume));
        // The volume is clamped to 0–100, then scaled and rounded. With a maximum of 15, 50 gives
        // round(7.5) = 8, and the value read back below is 8·100/15 = 53.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(clamped * max / 100f), 0);
        long volume = convertVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Reports the volume read back from the stream, not the one requested; 0 counts as muted.
        ContextPool.getInstance().setVolumeState(volume, volume == 0);
        manager.sendVolumeChangedEvent(volume, volume == 0, null);
    }

    private void renderPlayerInfo(JsonObject payload) {
        JsonObject content = payload.getAsJsonObject("content");
        // Stays an empty image when the content has no art; otherwise only the first art source is
        // used.
        LPAVSImage art = new LPAVSImage("", 0, 0);
        if (content.has("art")) {
            JsonObject source = content.getAsJsonObject("art").getAsJsonArray("sources").get(0).getAsJsonObject();
            art = new LPAVSImage(string(source, "url"), intOf(source, "widthPixels"), intOf(source, "heightPixels"));
        }
        Map<String, Boolean> enabled = new HashMap<>();
        // Without controls, every flag below is false.
        JsonArray controls = payload.has("controls") ? payload.getAsJsonArray("controls") : new JsonArray();
        for (JsonElement control : controls) {
            enabled.put(string(control.getAsJsonObject(), "name"), control.getAsJsonObject().get("enabled").getAsBoolean());
        }
        LPAVSRenderPlayerInfo info = new LPAVSRenderPlayerInfo(string(payload, "audioItemId"), string(content, "title"),
                string(content, "titleSubtext1"), string(content, "titleSubtext2"), string(content, "header"),
                content.has("mediaLengthInMilliseconds") ? content.get("mediaLengthInMilliseconds").getAsLong() : 0, art,
                player.isPlaying(), Boolean.TRUE.equals(enabled.get("PLAY_PAUSE")), Boolean.TRUE.equals(enabled.get("NEXT")),
                Boolean.TRUE.equals(enabled.get("PREVIOUS")), false, false);
        manager.setPlayingMessage(info);
        manager.dispatchMessage(info);
    }

    private static int intOf(JsonObject object, String key) {
        // A missing key gives 0.
        return object.has(key) ? object.get(key).getAsInt() : 0;
    }

    private static String string(JsonObject object, String key) {
        // Both a missing key and JSON null give null; a non-primitive value makes getAsString
        // throw.
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }
}
