/*
 * Robolectric tests for the hands-free recording paths of LPAVSManager. A shadowed microphone
 * hands out known bytes, and each test checks that the captured bytes reach the AVS Recognize
 * event unchanged. setUp resets the SDK and installs the microphone source, and start signs in
 * with a protocol and keeps the manager and the list of modes. The SCO tests drive the link by
 * broadcasting ACTION_SCO_AUDIO_STATE_CHANGED and toggling the shadowed AudioManager, while the
 * HFP_BLE test starts capture from a linked headset's talk key.
 */
package com.zentalia.lpvr.avslib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.zentalia.lpvr.R;
import com.zentalia.lpvr.TestSupport;
import com.zentalia.lpvr.avslib.LPAVSManager.LpAvsProtocolType;
import com.zentalia.lpvr.blelib.command.CommandCodes;
import com.zentalia.lpvr.host.Headset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.util.List;

import static com.zentalia.lpvr.TestSupport.avs;
import static com.zentalia.lpvr.avslib.DirectivesTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HfpTest {
    /**
     * Modes the signed-in session records as the manager switches, compared as a string such as
     * "[record]".
     */
    private List<String> modes;
    /**
     * Every byte the microphone source returned, in order: the audio the Recognize event must
     * carry.
     */
    private final ByteArrayOutputStream spoken = new ByteArrayOutputStream();
    private final Application app = RuntimeEnvironment.getApplication();
    private LPAVSManager manager;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        // The microphone: 50 frames of 20 ms, one each 20 ms, then silence (nothing to read).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int frame;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                TestSupport.sleep(20);
                if (frame == 50) {
                    return 0;
                }
                size = Math.min(size, 640);
                for (int i = 0; i < size; i++) {
                    // Byte i of frame f is (f + i) truncated to a byte, so a dropped or reordered
                    // frame changes the comparison.
                    buffer[offset + i] = (byte) (frame + i);
                }
                // Only what is returned is recorded, so spoken matches even when a read asks for
                // fewer than 640 bytes.
                spoken.write(buffer, offset, size);
                frame++;
                return size;
            }
        });
    }

    /**
     * Must run before a test touches modes or manager, since both come from the signed-in session.
     */
    private void start(int protocol) throws Exception {
        modes = TestSupport.signedIn(protocol).modes;
        manager = TestSupport.manager();
    }

    @Test
    public void hfpRecordsOverScoWithTheTalkPrompt() throws Exception {
        start(LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        manager.startRecognize();
        // the system reports the SCO link up
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        // Runs the broadcast's receivers on the main looper, so SCO is on before it is checked.
        TestSupport.idle();
        assertTrue(audio.isBluetoothScoOn());
        // 200 ms on the clock lets the switch to record mode happen before the mode list is read.
        TestSupport.advance(200);
        assertEquals("[record]", modes.toString());
        TestSupport.await("the talk prompt", () -> {
            // Reads the manager's private mediaPlayer field; it stays null until a prompt is
            // created, hence both checks.
            MediaPlayer prompt = TestSupport.field(manager, "mediaPlayer");
            return prompt != null && shadowOf(prompt).getState() == ShadowMediaPlayer.State.STARTED;
        });
        // Waits for the first (index 0) Recognize event on the test AVS server and takes its
        // audio.
        byte[] recognized = await("Recognize", 0).audio;
        assertArrayEquals(spoken.toByteArray(), recognized);
        // the system ends SCO once it is stopped
        audio.setBluetoothScoOn(false);
        // Each poll moves the clock 30 ms until playback mode appears.
        TestSupport.await("playback mode", () -> {
            TestSupport.advance(30);
            return modes.contains("playback");
        });
        android.media.SoundPool sounds = TestSupport.field(manager, "soundPool");
        // Ending the recording must have played talk_stop_t through the manager's soundPool.
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.talk_stop_t));
    }

    @Test
    public void scoRetriesLeaveTheMainThreadFreeAndStopRecordEndsThem() {
        // No sign-in here: only the BT manager's SCO handling runs.
        manager = TestSupport.manager();
        manager.setProtocolType(LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);
        Intent sco = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        manager.getBtManager().startRecord();
        // A second startRecord must still leave exactly one receiver for the SCO intent.
        manager.getBtManager().startRecord();
        assertEquals(1, shadowOf(app).getReceiversForIntent(sco).size());
        // Ten CONNECTING broadcasts and their handling must finish in under 500 ms of wall time,
        // so retries do not hold the main looper.
        long start = System.currentTimeMillis();
        for (int i = 0; i < 10; i++) {
            // One intent is reused; putExtra overwrites the same extra each time.
            app.sendBroadcast(sco.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTING));
        }
        TestSupport.idle();
        assertTrue(System.currentTimeMillis() - start < 500);
        manager.getBtManager().stopRecord();
        // stopRecord must unregister the receiver, which ends further retries.
        assertEquals(0, shadowOf(app).getReceiversForIntent(sco).size());
    }

    @Test
    public void hfpBleTalkKeyStartsAMicrophoneCapture() throws Exception {
        start(LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE);
        Headset headset = TestSupport.linkHeadset(0);
        // The headset's talk request must make the app write START_AUDIO back and capture from the
        // phone microphone.
        headset.send(CommandCodes.TALK_REQUEST);
        assertTrue(headset.awaitWritten(CommandCodes.START_AUDIO));
        byte[] audio = await("Recognize", 0).audio;
        assertArrayEquals(spoken.toByteArray(), audio);
    }
}
