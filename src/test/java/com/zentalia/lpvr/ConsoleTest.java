package com.zentalia.lpvr;

import android.content.Context;

import com.veldenia.TrulyHandsfreeSDK.AssetCopier;
import com.veldenia.TrulyHandsfreeSDK.AudioRecorder;
import com.veldenia.TrulyHandsfreeSDK.Console;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.host.AvsServer;
import com.zentalia.lpvr.avslib.LPAVSManager.LpAvsProtocolType;
import com.zentalia.lpvr.avslib.executor.AvsExecutors;
import com.zentalia.lpvr.lpvrlistener.TrulyHandsfreeLintener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntUnaryOperator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
    /**
     * As a 16-bit sample, 20000 is far above the quiet value of 100 the tests use for silence.
     */
    private static final int LOUD = 20000;
    /**
     * Counts frames served by feed; it is never reset, so tests compare values taken before and
     * after.
     */
    private final AtomicInteger frames = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
    }

    @Test
    public void checkDetectsALoudFrameOnceTheHandleExists() {
        Console console = new Console();
        // An empty buffer is never detected.
        assertFalse(console.check(new byte[0]));
        // The first loud frame is not detected, and after a quiet frame the same loud frame is.
        assertFalse(console.check(frame(LOUD)));
        assertFalse(console.check(frame(100)));
        assertTrue(console.check(frame(LOUD)));
    }

    @Test(timeout = 60000)
    public void everySampleModeRunsThroughAndStopsTheRecorder() throws Exception {
        // Every third frame is loud.
        feed(n -> n % 3 == 2 ? LOUD : 100);
        // The test owns this recorder and runs it on the SDK's executor, so the listener can stop
        // it on each detection.
        final AudioRecorder recorder = new AudioRecorder();
        final AtomicInteger recognized = new AtomicInteger();
        Console console = new Console();
        set(console, "audioSource", recorder);
        set(console, "recognizeListener", (TrulyHandsfreeLintener) () -> {
            recognized.incrementAndGet();
            recorder.stopRecording();
        });
        AvsExecutors.getInstance().getExecutor().execute(recorder);
        // Modes 0 through 11 run in turn; after each the recorder must be stopped, and only modes
        // 5 and up may have read frames.
        for (int mode = 0; mode < 12; mode++) {
            int before = frames.get();
            console.runSample(mode);
            assertFalse("mode " + mode, recorder.isRecording());
            assertEquals("mode " + mode, mode >= 5, frames.get() > before);
        }
        // Mode 6 on its detection, mode 9 on four of its passes.
        assertEquals(5, recognized.get());
    }

    @Test(timeout = 60000)
    public void theWakeWordStartsAFarFieldRecognizeOfTheFramesAfterIt() throws Exception {
        // Frame 3 is the wake word; every later frame n holds the sample value n.
        feed(n -> n == 3 ? LOUD : n);
        // The Heard listener records the buffers the SDK reports, and under TRULYHANDSFREE those
        // are the frames after the wake word.
        final List<byte[]> told = TestSupport.signedIn(LpAvsProtocolType.LP_AVS_PROTOCOL_TRULYHANDSFREE).recordings;
        LPAVSManager manager = TestSupport.manager();
        // Setting up TrulyHandsfree copies the model files into the files folder, which the checks
        // below expect.
        manager.initTrulyHandsfree();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        assertTrue(new File(files, "amazon_alexa_1062_en_US_sfs14_delivery01_am.raw").isFile());
        for (int i = 1; i <= 17; i++) {
            assertTrue(new File(files, "amazon_alexa_1062_en_US_sfs14_delivery01_search_" + i + ".raw").isFile());
        }
        // Waits until the latest report holds at least five 640-byte frames.
        TestSupport.await("five frames recorded after the wake word", () -> !told.isEmpty() && told.get(told.size() - 1).length >= 5 * 640);
        TestSupport.avs.push(AvsServer.directive("SpeechRecognizer", "StopCapture", null, "{}"), null, null);
        AvsServer.Event recognize = TestSupport.await("Recognize", () -> TestSupport.avs.event("Recognize"));
        Console console = (Console) TestSupport.field(manager, "trulyHandsfreeConsole");
        ((AudioRecorder) TestSupport.field(console, "audioSource")).stopRecording();
        assertEquals("FAR_FIELD", recognize.payload().get("profile").getAsString());
        byte[] stored = recognize.audio;
        // The uploaded audio is whole 640-byte frames.
        assertEquals(0, stored.length % 640);
        int first = stored[0];
        // Frame n holds the value n, so a first sample above 3 shows the wake-word frame and those
        // before it were left out.
        assertTrue(first > 3);
        for (int i = 0; i < stored.length / 2; i++) {
            // Each run of 320 samples is one frame, so sample i must equal the first frame's value
            // plus i / 320: with first = 5, samples 0 to 319 hold 5 and sample 320 holds 6. Only
            // the low byte of first is read, which matches while frame numbers stay below 128.
            assertEquals(first + i / 320, (short) (stored[2 * i] & 0xff | stored[2 * i + 1] << 8));
        }
        byte[] last = told.get(told.size() - 1);
        // The last buffer the listener got must be the start of what was uploaded.
        assertArrayEquals(Arrays.copyOf(stored, last.length), last);
    }

    @Test
    public void assetCopierCopiesIntoTheFilesFolderAndRefusesAMissingAsset() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Copies OTA.xml from the project's assets into files/models and compares it byte for byte
        // with the source.
        new AssetCopier(app, "models").copyAsset("OTA.xml");
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/OTA.xml")),
                Files.readAllBytes(new File(app.getFilesDir(), "models/OTA.xml").toPath()));
        try {
            // A missing asset must raise IOException; any other result reaches fail.
            new AssetCopier(app, "").copyAsset("missing.raw");
            fail();
        } catch (IOException expected) {
        }
    }

    /**
     * The microphone: 20 ms frames whose samples all hold script(frame number), one each 20 ms.
     */
    private void feed(final IntUnaryOperator script) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                try {
                    // The 20 ms sleep paces reads like a real microphone; an interrupt returns 0
                    // bytes, a read that carries no audio.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                byte[] frame = frame(script.applyAsInt(frames.getAndIncrement()));
                // No more than the caller asked for is copied, so a read shorter than 640 bytes
                // gets only part of the frame.
                System.arraycopy(frame, 0, audioData, offset, Math.min(size, frame.length));
                return Math.min(size, frame.length);
            }
        });
    }

    private static byte[] frame(int sample) {
        // 320 16-bit samples, little-endian: 20000 is 0x4E20, so every even byte holds 0x20 and
        // every odd byte 0x4E.
        byte[] frame = new byte[640];
        for (int i = 0; i < frame.length; i += 2) {
            frame[i] = (byte) sample;
            frame[i + 1] = (byte) (sample >> 8);
        }
        return frame;
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
