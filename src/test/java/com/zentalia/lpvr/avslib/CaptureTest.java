package com.zentalia.lpvr.avslib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;

import com.score.rahasak.utils.OpusDecoder;
import com.zentalia.linkplaysbc.SbcDecoder;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.TestSupport;
import com.zentalia.lpvr.avslib.LPAVSManager.LpAvsProtocolType;
import com.zentalia.lpvr.blelib.command.CommandCodes;
import com.zentalia.lpvr.host.AvsServer;
import com.zentalia.lpvr.host.Headset;
import com.zentalia.lpvr.host.HeadsetCodec;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrlistener.AVSDebugListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static com.zentalia.lpvr.TestSupport.avs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * Both fields come from Robolectric's per-test application, so each test gets its own
     * AudioManager shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private LPAVSManager manager;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        // A stream maximum of 25 is what the volume test's numbers rest on. For example, a stream
        // volume of 15 is reported to AVS as 15 * 100 / 25 = 60.
        shadowOf(audio).setStreamMaxVolume(25);
    }

    /** A signed-out manager for the protocol, told of the network, linked to a headset of the family. */
    private Headset link(int protocol, int family) throws Exception {
        // The connectivity broadcast is sent after the manager exists so that its receiver is
        // registered to hear it.
        manager = TestSupport.managerWithServices(protocol);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return TestSupport.linkHeadset(family);
    }

    private void signIn() throws Exception {
        TestSupport.signIn(manager);
        // Waiting for SynchronizeState makes sure the sign-in has finished before any capture
        // starts.
        TestSupport.await("sync", () -> avs.event("SynchronizeState"));
    }

    /** One second of a rising tone. */
    private static short[] tone() {
        // 16000 samples is the one second of the doc comment. As 16-bit PCM that is 32000 bytes,
        // which is the size later expected of the raw file and of the recorded byte count.
        short[] pcm = new short[16000];
        for (int i = 0; i < pcm.length; i++) {
            // The phase step grows with i, so the pitch rises across the second. The amplitude of
            // 6000 stays well inside the short range.
            pcm[i] = (short) (6000 * Math.sin(i * (0.05 + i / 400000.0)));
        }
        return pcm;
    }

    /** What the phone's decoders, fresh, give for the frames. */
    private static byte[] decoded(boolean sbc, List<byte[]> frames) {
        // Both decoders are built on every call, so no decoder state carries over between calls or
        // from the app's own decoding.
        OpusDecoder opus = new OpusDecoder();
        opus.a(16000, 1, 320);
        SbcDecoder sbcDecoder = new SbcDecoder();
        sbcDecoder.init();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            // SBC yields 128 samples per frame and Opus 320. One second of tone is therefore 16000
            // / 128 = 125 SBC frames or 16000 / 320 = 50 Opus frames.
            short[] samples = new short[sbc ? 128 : 320];
            // Each decode must return 256 for SBC or 320 for Opus; any other value fails the test
            // at that frame.
            assertEquals(sbc ? 256 : 320, sbc ? sbcDecoder.decode(frame, samples) : opus.a(frame, samples));
            // Two bytes per sample are written, which matches the 16-bit PCM the Recognize audio
            // is compared against.
            pcm.write(HeadsetCodec.bytes(samples), 0, samples.length * 2);
        }
        return pcm.toByteArray();
    }

    private static long count(Headset headset, byte[] frame) {
        // Counts exact byte-for-byte matches, so a frame that differs in any byte is not counted.
        return headset.written().stream().filter(each -> Arrays.equals(each, frame)).count();
    }

    /** The first n speech states the headset is sent from the frame that started capture on. */
    private static String speech(Headset headset, byte[] start, int n) throws Exception {
        return TestSupport.await("speech states", () -> {
            List<Byte> states = new ArrayList<>();
            boolean started = false;
            for (byte[] frame : headset.written()) {
                // Frames written before the start frame, such as those sent while linking, are
                // ignored. After the start frame, every frame whose first byte is 0x15 adds its
                // fifth byte.
                started |= Arrays.equals(frame, start);
                if (started && frame[0] == 0x15) {
                    states.add(frame[4]);
                }
            }
            // Returning null until n states exist makes `await` keep polling. Extra states beyond
            // n are cut off so that later ones do not break the comparison.
            return states.size() >= n ? states.subList(0, n).toString() : null;
        });
    }

    /** Events begun; the AVS stand-in sees a Recognize once its first 8 KB are sent. */
    private static long posts() {
        return avs.requests().stream().filter(request -> request.startsWith("POST")).count();
    }

    private static List<AvsServer.Event> events(String name) {
        return avs.events().stream().filter(event -> event.name.equals(name)).collect(Collectors.toList());
    }

    /** The audio of the n-th Recognize, once it has arrived. */
    private byte[] recognized(int n) throws Exception {
        // Waits for more than n Recognize events, so n = 0 is the first. The audio is read only
        // after the event has fully arrived.
        return TestSupport.await("Recognize " + n, () -> events("Recognize").size() > n ? events("Recognize").get(n).audio : null);
    }

    @Test
    public void talkKeyOnAnActionsHeadsetSendsItsSpeechAndPlaysTheAnswer() throws Exception {
        Headset headset = link(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE, 0);
        signIn();
        headset.speak(tone());
        // The POST count is taken before TALK_REQUEST, so the wait below only passes on a new
        // request.
        long posts = posts();
        headset.send(CommandCodes.TALK_REQUEST);
        TestSupport.await("the Recognize under way", () -> posts() > posts);
        headset.send(CommandCodes.TALK_KEY_PRESSED);
        byte[] heard = recognized(0);
        assertArrayEquals(decoded(false, headset.frames()), heard);
        TestSupport.await("SpeechStarted", () -> avs.event("SpeechStarted"));
        // Advancing the clock 1500 ms lets playback of the answer run to its end so that
        // SpeechFinished is sent.
        TestSupport.advance(1500);
        TestSupport.await("SpeechFinished", () -> avs.event("SpeechFinished"));
        assertEquals("[1, 2, 2, 3, 0]", speech(headset, CommandCodes.START_AUDIO, 5));
        // Both the talk request and the key press were sent, yet only one START_AUDIO, one
        // STOP_RECORD and one Recognize may result.
        assertEquals(1, count(headset, CommandCodes.START_AUDIO));
        assertEquals(1, count(headset, CommandCodes.STOP_RECORD));
        assertEquals(1, events("Recognize").size());
    }

    @Test
    public void besHeadsetWithOpusClosedKeepsRawFramesThenTheAppStartsADecodedRecognize() throws Exception {
        Headset headset = link(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE, 1);
        signIn();
        manager.closeOpus();
        assertTrue(headset.awaitWritten(CommandCodes.CLOSE_OPUS));
        short[] pcm = tone();
        headset.speak(pcm);
        headset.send(CommandCodes.TALK_KEY_PRESSED);
        assertTrue(headset.awaitWritten(CommandCodes.START_AUDIO_BES));
        File raw = new File(app.getFilesDir(), "closeOpus.raw");
        // The raw file must reach 32000 bytes, the whole second of tone as 16-bit samples.
        TestSupport.await("raw frames kept", () -> raw.length() == 32000);
        // Advancing 8000 ms ends the capture. With Opus closed, the Recognize that follows carries
        // no audio, as the next line checks.
        TestSupport.advance(8000);
        assertEquals(0, recognized(0).length);
        assertTrue(headset.awaitWritten(CommandCodes.STOP_RECORD));
        assertEquals("[1, 2, 2]", speech(headset, CommandCodes.START_AUDIO_BES, 3));
        // The kept file must equal the spoken PCM byte for byte.
        assertArrayEquals(HeadsetCodec.bytes(pcm), Files.readAllBytes(raw.toPath()));

        manager.openOpus();
        assertTrue(headset.awaitWritten(CommandCodes.OPEN_OPUS));
        headset.speak(pcm);
        manager.startRecognize();
        assertTrue(headset.awaitWritten(CommandCodes.TALK_REQUEST));
        byte[] heard = recognized(1);
        assertArrayEquals(decoded(false, headset.frames()), heard);
        // The count is 2 because the first, Opus-closed capture also ended with STOP_RECORD.
        assertEquals(2, count(headset, CommandCodes.STOP_RECORD));
    }

    @Test
    public void sbcHeadsetFramesAreDecodedAndTheDebugListenerHearsTheRecognition() throws Exception {
        Headset headset = link(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE, 2);
        signIn();
        final List<String> debug = Collections.synchronizedList(new ArrayList<String>());
        manager.setAVSDebugListener(new AVSDebugListener() {
            public void recognizeAVS() {
                debug.add("recognize");
            }

            public void decodeData(int decodedCount) {
                debug.add("decoded " + decodedCount);
            }

            public void StopRecord(int recordedBytes) {
                debug.add("stop " + recordedBytes);
            }

            public void start() {
                debug.add("start");
            }

            public void complete() {
                debug.add("complete");
            }
        });
        headset.speak(tone());
        headset.send(CommandCodes.TALK_REQUEST);
        byte[] heard = recognized(0);
        assertArrayEquals(decoded(true, headset.frames()), heard);
        TestSupport.await("complete", () -> debug.contains("complete"));
        // 16000 samples in frames of 128 give 125 decode reports of 256 each. Removing them leaves
        // only the lifecycle calls, whose order is checked next.
        assertEquals(125, Collections.frequency(debug, "decoded 256"));
        debug.removeAll(Collections.singleton("decoded 256"));
        // The stop report of 32000 is the one second of 16-bit tone.
        assertEquals(Arrays.asList("recognize", "start", "stop 32000", "complete"), debug);
    }

    @Test
    public void hfpBleHeadsetSignedOutThenStartRecognizeAndVolumeBothWays() throws Exception {
        // The phone's microphone returns no bytes, so any capture through it is silent.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                return 0;
            }
        });
        Headset headset = link(LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE, 0);
        // Linking over HFP_BLE must already have written each of these five frames. The array is
        // used as the assertion message so a failure names the frame that is missing.
        for (byte[] state : new byte[][]{{0x11, 0, 1, 0, 0}, {0x12, 0, 1, 0, 0}, {0x10, 0, 1, 0, 2}, {0x15, 0, 1, 0, 0}, {0x14, 0, 1, 0, 1}}) {
            assertTrue(Arrays.toString(state), count(headset, state) > 0);
        }
        manager.getAccount().setAlexaProfile(new AlexaProfile("client-1", "secret-1", "product-1"));
        headset.send(CommandCodes.TALK_KEY_PRESSED);
        SoundPool sounds = TestSupport.field(manager, "soundPool");
        TestSupport.await("the no-login prompt", () -> shadowOf(sounds).wasResourcePlayed(R.raw.no_login));
        assertEquals(0, count(headset, CommandCodes.START_AUDIO));
        assertTrue(avs.requests().isEmpty());

        signIn();
        headset.send(new byte[]{0x0B, (byte) 0x80, 1, 0, 9});
        // A headset value of 9 moves the music stream to 15 of the maximum 25.
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        // Two volume broadcasts are sent, but the closing checks expect one VolumeChanged event
        // and one echoed frame, so the repeat must not produce a second report.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        // The event reports 60, which is 15 * 100 / 25.
        assertEquals(60, TestSupport.await("VolumeChanged", () -> avs.event("VolumeChanged")).payload().get("volume").getAsInt());
        assertTrue(headset.awaitWritten(new byte[]{0x0B, 0, 1, 0, 9}));
        headset.send(new byte[]{0x0B, (byte) 0x80, 1, 0, 20});
        // A value of 20 leaves the stream at the maximum of 25, and 0x90 brings it to 0.
        assertEquals(25, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        headset.send(new byte[]{0x0B, (byte) 0x80, 1, 0, (byte) 0x90});
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        manager.startRecognize();
        assertTrue(headset.awaitWritten(CommandCodes.TALK_REQUEST));
        headset.send(CommandCodes.TALK_KEY_PRESSED);
        assertTrue(headset.awaitWritten(CommandCodes.START_AUDIO));
        assertTrue(headset.awaitWritten(new byte[]{0x15, 0, 1, 0, 1}));
        // With the silent microphone source, advancing 8000 ms ends the capture. The Recognize
        // still arrives and the headset is sent STOP_RECORD.
        TestSupport.advance(8000);
        recognized(0);
        assertTrue(headset.awaitWritten(CommandCodes.STOP_RECORD));
        assertEquals("[1, 2]", speech(headset, CommandCodes.START_AUDIO, 2));
        assertEquals(1, events("VolumeChanged").size());
        assertEquals(1, count(headset, new byte[]{0x0B, 0, 1, 0, 9}));
    }
}
