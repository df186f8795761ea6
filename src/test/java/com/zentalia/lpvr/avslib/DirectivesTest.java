package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.media.AudioManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zentalia.lpvr.TestSupport;
import com.zentalia.lpvr.avslib.LPAVSManager.LpAvsProtocolType;
import com.zentalia.lpvr.avslib.utils.AvsUtils;
import com.zentalia.lpvr.host.AvsServer;
import com.zentalia.lpvr.host.Headset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zentalia.lpvr.TestSupport.avs;
import static com.zentalia.lpvr.host.AvsServer.directive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DirectivesTest {
    private List<Integer> speechStates;
    private LPAVSManager manager;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
    }

    private void start(int protocol) throws Exception {
        // The speech states come from the sign-in helper and keep filling as the client changes
        // state, so tests poll their size.
        speechStates = TestSupport.signedIn(protocol).speechStates;
        manager = TestSupport.manager();
    }

    /** The payload of a context entry that an event carried. */
    static JsonObject context(AvsServer.Event event, String name) {
        // Scans the event's context array for a header name. It returns null if the entry is
        // absent, so a missing entry fails the caller with a NullPointerException.
        for (JsonElement entry : event.json.getAsJsonArray("context")) {
            if (entry.getAsJsonObject().getAsJsonObject("header").get("name").getAsString().equals(name)) {
                return entry.getAsJsonObject().getAsJsonObject("payload");
            }
        }
        return null;
    }

    static AvsServer.Event await(String name, int index) throws Exception {
        return TestSupport.await(name, () -> {
            List<AvsServer.Event> found = new ArrayList<>();
            for (AvsServer.Event event : avs.events()) {
                if (event.name.equals(name)) {
                    found.add(event);
                }
            }
            // Returns null until more than `index` events of that name exist, so `await` keeps
            // polling. Index 1 means the second such event.
            return found.size() > index ? found.get(index) : null;
        });
    }

    @Test
    public void speakFromTheDownchannelThenListenAgain() throws Exception {
        start(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        Headset headset = TestSupport.linkHeadset(0);
        // The Speak directive's cid URL names an attachment pushed with the same token, s1, which
        // holds the audio to play.
        avs.push(directive("SpeechSynthesizer", "Speak", null, "{\"url\":\"cid:s1\",\"token\":\"s1\"}"), "s1", AvsServer.wav(new byte[3200]));
        avs.push(directive("SpeechRecognizer", "ExpectSpeech", null, "{\"timeoutInMilliseconds\":8000}"), null, null);
        AvsServer.Event started = await("SpeechStarted", 0);
        assertEquals("s1", started.payload().get("token").getAsString());
        assertEquals("PLAYING", context(started, "SpeechState").get("playerActivity").getAsString());
        // Advancing 1000 ms lets the attached audio play out so that SpeechFinished follows.
        TestSupport.advance(1000);
        AvsServer.Event finished = await("SpeechFinished", 0);
        assertEquals("s1", finished.payload().get("token").getAsString());
        assertEquals("FINISHED", context(finished, "SpeechState").get("playerActivity").getAsString());
        TestSupport.await("listening again", () -> speechStates.size() > 2);
        // The first three states are checked; the headset must also have been sent frames carrying
        // states 3 and 0.
        assertEquals(Arrays.asList(3, 0, 1), speechStates.subList(0, 3));
        assertTrue(headset.awaitWritten(new byte[]{0x15, 0, 1, 0, 3}));
        assertTrue(headset.awaitWritten(new byte[]{0x15, 0, 1, 0, 0}));
        // Only StopCapture ends this listen. The Recognize it produces is the last thing awaited.
        avs.push(directive("SpeechRecognizer", "StopCapture", null, "{}"), null, null);
        await("Recognize", 0);
    }

    @Test
    public void speaksPushedTogetherPlayInOrderThenListenOnce() throws Exception {
        start(LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
        for (String token : new String[]{"s1", "s2"}) {
            avs.push(directive("SpeechSynthesizer", "Speak", null, "{\"url\":\"cid:" + token + "\",\"token\":\"" + token + "\"}"), token, AvsServer.wav(new byte[3200]));
        }
        avs.push(directive("SpeechRecognizer", "ExpectSpeech", null, "{\"timeoutInMilliseconds\":8000}"), null, null);
        await("SpeechStarted", 0);
        // While s1 plays, the ExpectSpeech must be held on the player with a non-negative timeout
        // rather than acted on.
        TestSupport.await("the ExpectSpeech kept", () -> (long) TestSupport.field(manager.getPlayer(), "expectSpeechTimeout") >= 0);
        TestSupport.advance(1000);
        assertEquals("s2", context(await("SpeechStarted", 1), "SpeechState").get("token").getAsString());
        TestSupport.advance(1000);
        await("SpeechFinished", 1);
        TestSupport.await("listening again", () -> speechStates.size() > 4);
        List<String> speech = new ArrayList<>();
        for (AvsServer.Event event : avs.events()) {
            if (event.name.startsWith("Speech")) {
                speech.add(event.name + " " + event.payload().get("token").getAsString());
            }
        }
        assertEquals(Arrays.asList("SpeechStarted s1", "SpeechFinished s1", "SpeechStarted s2", "SpeechFinished s2"), speech);
        assertEquals(Arrays.asList(3, 0, 3, 0, 1), speechStates.subList(0, 5));
        // Two Speaks are followed by one ExpectSpeech, so state 1 appears exactly once, after both
        // plays end.
        assertEquals(1, speechStates.stream().filter(state -> state == 1).count());
    }

    @Test
    public void expectSpeechTimesOutDuringACaptureThatStopCaptureEnds() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Each read sleeps 20 ms and fills the buffer with 7s, so capture yields steady
                // non-empty audio at a steady pace.
                TestSupport.sleep(20);
                Arrays.fill(buffer, offset, offset + size, (byte) 7);
                return size;
            }
        });
        start(LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
        avs.push(directive("SpeechRecognizer", "ExpectSpeech", null, "{\"timeoutInMilliseconds\":2000}"), null, null);
        // A second POST is taken as the Recognize having begun.
        TestSupport.await("a Recognize streaming", () -> avs.requests().stream().filter(r -> r.startsWith("POST")).count() > 1);
        avs.push(directive("SpeechRecognizer", "ExpectSpeech", null, "{\"timeoutInMilliseconds\":2000}"), null, null);
        // Each poll advances the clock 250 ms until the second ExpectSpeech, pushed during
        // capture, times out.
        TestSupport.await("timed out", () -> {
            TestSupport.advance(250);
            return avs.event("ExpectSpeechTimedOut");
        });
        avs.push(directive("SpeechRecognizer", "StopCapture", null, "{}"), null, null);
        AvsServer.Event recognize = await("Recognize", 0);
        assertEquals("NEAR_FIELD", recognize.payload().get("profile").getAsString());
        // StopCapture still sends the captured audio, with the NEAR_FIELD profile.
        assertTrue(recognize.audio.length > 0);
        TestSupport.await("processing", () -> speechStates.contains(2));
        await("SpeechStarted", 0);
    }

    @Test
    public void volumeEndpointAndIndicatorDirectives() throws Exception {
        start(LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Malformed JSON and an unknown directive come first. The directives after them must still
        // take effect.
        avs.push("{not json", null, null);
        avs.push(directive("Unknown", "Directive", null, "{}"), null, null);
        avs.push(directive("Notifications", "SetIndicator", null, "{\"persistVisualIndicator\":true,\"playAudioIndicator\":true}"), null, null);
        avs.push(directive("Speaker", "SetVolume", null, "{\"volume\":60}"), null, null);
        AvsServer.Event changed = await("VolumeChanged", 0);
        // The stream volume is rounded from the percentage, and the reported volume is converted
        // back with integer division. For example, with a maximum of 25, 60 becomes 15, which is
        // reported as 15 * 100 / 25 = 60.
        int stream = Math.round(60f * max / 100);
        assertEquals(stream, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(stream * 100 / max, changed.payload().get("volume").getAsInt());
        assertEquals(stream * 100 / max, context(changed, "VolumeState").get("volume").getAsInt());
        assertTrue(context(changed, "IndicatorState").get("isVisualIndicatorPersisted").getAsBoolean());

        avs.push(directive("Notifications", "ClearIndicator", null, "{}"), null, null);
        avs.push(directive("Speaker", "AdjustVolume", null, "{\"volume\":-30}"), null, null);
        changed = await("VolumeChanged", 1);
        // AdjustVolume works from the reported percentage. With the same maximum of 25, (60 - 30)
        // * 25 / 100 = 7.5, which rounds to 8.
        assertEquals(Math.round((stream * 100 / max - 30) * max / 100f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(!context(changed, "IndicatorState").get("isEnabled").getAsBoolean());

        avs.push(directive("Speaker", "SetMute", null, "{\"mute\":true}"), null, null);
        assertTrue(await("MuteChanged", 0).payload().get("muted").getAsBoolean());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        AvsServer moved = new AvsServer(TestSupport.login);
        avs.push(directive("System", "SetEndpoint", null, "{\"endpoint\":\"" + moved.endpoint() + "\"}"), null, null);
        TestSupport.await("downchannel on the new endpoint", moved::downchannelOpen);
        assertEquals(moved.endpoint(), AvsUtils.getPreferences(RuntimeEnvironment.getApplication()).getString("url_endpoint", ""));
        moved.stop();
    }
}
