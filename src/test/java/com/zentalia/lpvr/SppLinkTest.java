package com.zentalia.lpvr;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.score.rahasak.utils.OpusDecoder;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSManager.LpAvsProtocolType;
import com.zentalia.lpvr.blelib.command.CommandCodes;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.host.Headset;
import com.zentalia.lpvr.host.HeadsetCodec;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.zentalia.lpvr.TestSupport.avs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SppLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks arrive on the link's reader thread while the test thread reads, hence the
     * synchronized lists.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<DeviceInformation> infos = Collections.synchronizedList(new ArrayList<DeviceInformation>());
    private LPAVSManager manager;
    private LPAVSBTManager bt;
    private Headset headset;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    /** SPP set as an app does, then the headset connects to the phone and the RFCOMM link comes up. */
    private void link(LPAVSManager spp) throws Exception {
        manager = spp;
        bt = manager.getBtManager();
        bt.registerListener(new DeviceListener() {
            public void onStateChanged(BaseDevice device) {
                events.add(device.isConnected() ? "connected" : device.isConnecting() ? "connecting" : "disconnected");
            }

            public void onDataReceived(byte[] data) {
                events.add(Arrays.toString(data));
            }
        });
        // The other BLE tests pass 2 as the third argument; SPP uses 0.
        headset = new Headset("00:11:22:33:44:99", 0, 0);
        headset.connectToPhone(app);
        // Both checks are needed: the socket can be up before the listener has reported
        // "connected".
        TestSupport.await("the RFCOMM link", () -> headset.connected() && events.contains("connected"));
    }

    private long count(byte[] frame) {
        // Counts how many times the phone wrote exactly this frame, so repeated acks can be
        // checked.
        return headset.written().stream().filter(each -> Arrays.equals(each, frame)).count();
    }

    @Test
    public void rfcommLinkCarriesFramesBothWaysAndSplitsPackets() throws Exception {
        // The protocol is set before link gets the BT manager, which is what this test exercises
        // as an app would.
        TestSupport.manager().setProtocolType(LpAvsProtocolType.LP_AVS_PROTOCOL_SPP);
        link(TestSupport.manager());
        assertEquals(Arrays.asList("connecting", "connected"), events);
        assertEquals(LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTED, bt.getState());
        bt.sendData(CommandCodes.OPEN_OPUS);
        assertTrue(headset.awaitWritten(CommandCodes.OPEN_OPUS));

        // PING, volume 9, then a stop-alarm frame whose length runs past the packet
        headset.send(new byte[]{3, (byte) 0x80, 0, 0, 0x0B, (byte) 0x80, 1, 0, 9, 0x13, (byte) 0x80, 5, 0, 1});
        // Four events means "connecting", "connected", the PING and the volume frame; the
        // truncated stop-alarm frame raises none.
        TestSupport.await("the volume", () -> events.size() == 4);
        headset.send(CommandCodes.PING);
        // After a frame that claims more bytes than arrived, a later PING is still read and acked,
        // making two PING_ACKs in all.
        TestSupport.await("the second ping", () -> count(CommandCodes.PING_ACK) == 2);
        assertEquals(Arrays.asList(Arrays.toString(CommandCodes.PING), "[11, -128, 1, 0, 9]", Arrays.toString(CommandCodes.PING)),
                events.subList(2, 5));

        // getValidDevice must keep the same device after the close, now neither connected nor
        // connecting.
        bt.disconnect(bt.getValidDevice());
        TestSupport.await("the close", () -> !headset.connected());
        assertEquals("disconnected", events.get(events.size() - 1));
        assertEquals(LPAVSBTManager.LpBleState.LP_BLE_STATE_NOT_CONNECTED, bt.getState());
        assertTrue(!bt.getValidDevice().isConnected() && !bt.getValidDevice().isConnecting());
    }

    @Test
    public void deviceInformationOfMoreThan127BytesAnswersEveryWaitingCallbackOnce() throws Exception {
        TestSupport.manager().setProtocolType(LpAvsProtocolType.LP_AVS_PROTOCOL_SPP);
        link(TestSupport.manager());
        // Two requests wait at once, before any information has arrived.
        for (int i = 0; i < 2; i++) {
            bt.getDeviceInformation(infos::add);
        }
        StringBuilder json = new StringBuilder("{\"DeviceName\":\"Headset\",\"MainVersion\":\"1.2\",\"clientsecret\":\"");
        // Padding to at least 180 characters pushes the payload past 127 bytes, so the third byte
        // reads as negative.
        while (json.length() < 180) {
            json.append('s');
        }
        byte[] frame = Headset.infoFrame(json + "\"}");
        assertTrue(frame[2] < 0);
        // Each frame is awaited through its DEVICE_INFO_RECEIVED ack, so the second send starts
        // only after the first has been handled.
        for (int sent = 1; sent <= 2; sent++) {
            headset.send(frame);
            // The loop variable cannot be captured by the lambda, so its value is copied to a
            // final local.
            int acks = sent;
            TestSupport.await("DEVICE_INFO_RECEIVED", () -> count(CommandCodes.DEVICE_INFO_RECEIVED) == acks);
        }
        // Two frames and two waiting callbacks give two results, so no callback was answered
        // twice.
        assertEquals(2, infos.size());
        for (DeviceInformation info : infos) {
            assertEquals("Headset 1.2", info.getDeviceName() + " " + info.getMainVersion());
        }
        bt.getDeviceInformation(infos::add);
        // With information already received, the third request is answered during the call, with
        // no waiting.
        assertEquals(3, infos.size());
        // Information frames go to callbacks only, never to onDataReceived.
        assertEquals(Arrays.asList("connecting", "connected"), events);
    }

    /** What the phone's Opus decoder, fresh, gives for the frames. */
    private static byte[] decoded(List<byte[]> frames) {
        OpusDecoder opus = new OpusDecoder();
        opus.a(16000, 1, 320);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            short[] samples = new short[320];
            // Each frame must decode to exactly 320 samples, written as 640 bytes.
            assertEquals(320, opus.a(frame, samples));
            pcm.write(HeadsetCodec.bytes(samples), 0, 640);
        }
        return pcm.toByteArray();
    }

    private byte[] recognized(int n) throws Exception {
        // Returns null until the event at index n exists, so await keeps polling; an event whose
        // audio is null keeps it waiting too.
        return TestSupport.await("Recognize " + n, () -> avs.events().stream().filter(event -> event.name.equals("Recognize"))
                .skip(n).map(event -> event.audio).findFirst().orElse(null));
    }

    /** One second of speech, streamed once on the talk key and once when the app starts a Recognize. */
    @Test
    public void talkKeyAndStartRecognizeStreamOpusSpeechAcknowledgedPacketByPacket() throws Exception {
        link(TestSupport.managerWithServices(LpAvsProtocolType.LP_AVS_PROTOCOL_SPP));
        TestSupport.signIn(manager);
        short[] pcm = new short[16000];
        for (int i = 0; i < pcm.length; i++) {
            // A 6000-amplitude sine whose frequency rises over the second, so frames differ and a
            // wrong frame order or gap changes the decoded bytes.
            pcm[i] = (short) (6000 * Math.sin(i * (0.05 + i / 400000.0)));
        }
        headset.speak(pcm);
        headset.send(CommandCodes.TALK_KEY_SPP);
        byte[] first = recognized(0);
        List<byte[]> frames = new ArrayList<>(headset.frames());
        // The uploaded PCM must equal a fresh decode of exactly the frames the headset sent.
        assertArrayEquals(decoded(frames), first);
        assertTrue(headset.awaitWritten(CommandCodes.STOP_RECORD_SPP));
        int packets = headset.packets();
        // The phone acks every packet of the first stream once.
        assertEquals(packets, count(CommandCodes.PACKET_ACK));

        headset.speak(pcm);
        manager.startRecognize();
        byte[] second = recognized(1);
        frames.addAll(headset.frames());
        byte[] both = decoded(frames);
        // Both streams are decoded by one decoder and only the tail is compared, so the second
        // upload is expected to continue the decoder state left by the first.
        assertArrayEquals(Arrays.copyOfRange(both, first.length, both.length), second);
        TestSupport.await("two STOP_RECORD_SPP", () -> count(CommandCodes.STOP_RECORD_SPP) == 2);
        assertEquals(packets + headset.packets(), count(CommandCodes.PACKET_ACK));
        // START_AUDIO_SPP and TALK_KEY_SPP are each written by the phone once across both streams.
        assertEquals(1, count(CommandCodes.START_AUDIO_SPP));
        assertEquals(1, count(CommandCodes.TALK_KEY_SPP));
    }
}
