package com.zentalia.lpvr;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSManager.LpAvsProtocolType;
import com.zentalia.lpvr.blelib.ble.BleManager;
import com.zentalia.lpvr.blelib.command.CommandCodes;
import com.zentalia.lpvr.blelib.crypto.AesCrypto;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrcallback.DeviceInfoCallback;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.host.Headset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    /**
     * Robolectric gives each test method a new application, so this is read per test and the
     * receiver below is registered on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> states = new ArrayList<>();
    private final List<byte[]> passed = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<DeviceInformation> infos = new ArrayList<>();
    private LPAVSBTManager bt;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        // One receiver takes both actions; they are told apart by whether the BT_STATE extra is
        // present.
        IntentFilter filter = new IntentFilter(LPAVSBTManager.ACTION_STATE_CHANGED);
        filter.addAction(LPAVSBTManager.ACTION_BLE_PASS);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A state intent lands in states as its int; any other intent is taken as a
                // pass-through reply and its byte array goes to passed.
                if (intent.hasExtra(LPAVSBTManager.BT_STATE)) {
                    states.add(intent.getIntExtra(LPAVSBTManager.BT_STATE, -1));
                } else {
                    passed.add(intent.getByteArrayExtra(LPAVSBTManager.BLE_PASS));
                }
            }
        }, filter);
    }

    /**
     * Each call sets the protocol on the shared manager and adds another listener, so calling it
     * twice in one test records every event twice.
     */
    private LPAVSBTManager open(int protocol) {
        LPAVSManager manager = TestSupport.manager();
        manager.setProtocolType(protocol);
        bt = manager.getBtManager();
        bt.registerListener(new DeviceListener() {
            public void onStartScan() {
                events.add("scan");
            }

            public void onStopScan() {
                events.add("stop");
            }

            public void onStateChanged(BaseDevice device) {
                // Connected is checked first, so a device that reports both flags is recorded as
                // "connected".
                events.add(device.isConnected() ? "connected" : device.isConnecting() ? "connecting" : "disconnected");
            }

            public void onDataReceived(byte[] data) {
                // Data is stored as Arrays.toString text so tests can compare it with plain string
                // equality.
                events.add(Arrays.toString(data));
            }
        });
        return bt;
    }

    /** Finds the headset, connects GATT and enables its two notify characteristics. */
    private void link(Headset headset) throws Exception {
        // advertise is polled until the phone's scan has heard the headset; await fails the test
        // after 20 seconds.
        TestSupport.await("a scan that hears the headset", headset::advertise);
        TestSupport.await("the link", headset::connected);
        // Moves the looper clock 3 seconds so delayed steps after the GATT connection, such as
        // enabling notifications, fall due.
        TestSupport.advance(3000);
        assertEquals(2, headset.notifying());
        assertTrue(headset.awaitWritten(CommandCodes.NOTIFY_ENABLED));
    }

    @Test
    public void findsTheConnectedHeadsetByItsMacAndConnects() throws Exception {
        open(LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE);
        // Family 1 is the one the assertions below expect to be reported as BES only.
        Headset headset = new Headset("00:11:22:AA:BB:CC", 1, 2);
        headset.connectToPhone(app);
        link(headset);
        BleManager ble = (BleManager) bt;
        assertTrue(ble.isBes() && !ble.isActions() && !ble.isSbc());
        // The scan starts and stops before the connection attempt, and only then does "connecting"
        // appear.
        assertEquals(Arrays.asList("scan", "stop", "connecting"), events.subList(0, 3));
        assertEquals("connected", events.get(events.size() - 1));
        // The last two state broadcasts are the values 2 then 0; the timeout test below sees 1, 2,
        // 0 after a drop.
        assertEquals(Arrays.asList(2, 0), states.subList(states.size() - 2, states.size()));
        assertEquals(LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTED, bt.getState());
    }

    @Test
    public void linksAHeadsetConnectedToThePhoneBeforeBleIsChosen() throws Exception {
        // The headset is connected to the phone before the manager exists, so the BLE search has
        // to find a link that already exists.
        Headset headset = new Headset("00:11:22:AA:BB:CD", 0, 2);
        headset.connectToPhone(app);
        open(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        link(headset);
        assertEquals(LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTED, bt.getState());
    }

    @Test
    public void timesOutThenConnectsLateAndReconnectsADroppedLink() throws Exception {
        open(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        Headset headset = new Headset("00:11:22:AA:BB:CD", 2, 2);
        headset.connectToPhone(app);
        // The headset has not advertised yet, so 60 seconds of looper time pass without a scan
        // result and the manager reports a connect timeout.
        TestSupport.advance(60000);
        assertEquals(LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECT_TIMEOUT, bt.getState());
        // A late advertisement after the timeout still links, which shows the timeout does not end
        // the search for good.
        link(headset);
        assertTrue(((BleManager) bt).isSbc());
        // Cleared so only the broadcasts caused by the drop are compared.
        states.clear();
        headset.drop();
        TestSupport.await("a new link", headset::connected);
        assertEquals(Arrays.asList(1, 2, 0), states);
        // The reconnection opens a second GATT connection instead of reusing the dropped one.
        assertEquals(2, headset.connections().size());
    }

    @Test
    public void framesFromTheHeadset() throws Exception {
        // Pins AesCrypto.encrypt's output for fixed inputs, so any change to what it produces
        // fails here first.
        assertEquals("DSLBre2vvrD4F8oyINSbYQ==", AesCrypto.encrypt("key", "AA:BB"));
        open(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        Headset headset = new Headset("00:11:22:AA:BB:CE", 0, 2);
        headset.connectToPhone(app);
        link(headset);
        // Family 0 is reported as an Actions headset.
        assertTrue(((BleManager) bt).isActions());

        headset.send(CommandCodes.PING);
        // The PING reaches the listener unchanged and the phone answers it with PING_ACK.
        assertTrue(events.contains(Arrays.toString(CommandCodes.PING)));
        assertTrue(headset.awaitWritten(CommandCodes.PING_ACK));

        bt.BLEPass(new byte[]{7, 8, 9});
        // The pass-through payload 7, 8, 9 goes out behind a header whose third byte, 3, is its
        // length; the reply on the next line carries 2 with a two-byte payload.
        assertTrue(headset.awaitWritten(new byte[]{0, 0x70, 3, 0, 7, 8, 9}));
        headset.send(new byte[]{0, 0x70, 2, 0, 5, 6});
        // The reply is delivered as a broadcast, which the receiver only gets once the main looper
        // runs.
        TestSupport.idle();
        assertArrayEquals(new byte[]{5, 6}, passed.get(0));

        bt.getDeviceInformation(new DeviceInfoCallback() {
            @Override
            public void onDeviceInfoReceived(DeviceInformation information) {
                infos.add(information);
            }
        });
        StringBuilder json = new StringBuilder("{\"DeviceName\":\"Headset\",\"uuid\":\"not-the-key\",\"clientsecret\":\"");
        // Padding the string to at least 198 characters makes the frame longer than
        // Headset.PAYLOAD, and the length in its third byte is above 127, so it reads as a
        // negative byte.
        while (json.length() < 198) {
            json.append('s');
        }
        byte[] frame = Headset.infoFrame(json + "\"}");
        assertTrue(frame.length > Headset.PAYLOAD && frame[2] < 0);
        headset.send(frame);
        // The uuid does not match, so the phone drops the link while the frame is being handled,
        // before any looper run.
        assertFalse(headset.connected());
        TestSupport.idle();
        // No DeviceInformation reaches the callback for the refused frame.
        assertTrue(infos.isEmpty());
        // the refused headset stays disconnected
        assertEquals("disconnected", events.get(events.size() - 1));
        // A single connection shows the phone did not try to reconnect after refusing.
        assertEquals(1, headset.connections().size());
    }

    @Test
    public void aConnectionThatFailsBeforeItComesUpIsClosedAndTriedAgain() throws Exception {
        open(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        Headset headset = new Headset("00:11:22:AA:BB:CF", 0, 2);
        // The headset fails its first GATT connection before it comes up.
        headset.refuseOnce();
        headset.connectToPhone(app);
        link(headset);
        assertEquals(2, headset.connections().size());
        // The failed first connection must be closed before the second attempt, not just dropped.
        assertTrue(shadowOf(headset.connections().get(0)).isClosed());
    }

    @Test
    public void bluetoothPowerAndLocation() throws Exception {
        open(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both hold because setUp enabled the adapter and the GPS provider.
        assertTrue(bt.isBleEnable() && bt.checkGPSIsOpen());
        bt.turnOnBlueTooth(activity);
        // With the adapter already on, turnOnBlueTooth starts no enable request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(bt.turnOffBlueTooth());
        assertFalse(bt.isBleEnable());
        // The adapter state broadcast is sent by hand, and the manager only changes its state once
        // the looper delivers it.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        TestSupport.idle();
        assertEquals(LPAVSBTManager.LpBleState.LP_BLE_STATE_BT_UNPOWER, bt.getState());
        bt.turnOnBlueTooth(activity);
        // With the adapter off, turnOnBlueTooth asks the user to enable it through
        // ACTION_REQUEST_ENABLE started for a result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        BluetoothAdapter.getDefaultAdapter().enable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        TestSupport.idle();
        // Powering back on broadcasts BT_UNPOWER and then NOBT, not a connected state, since no
        // headset is linked.
        assertEquals(Arrays.asList(LPAVSBTManager.LpBleState.LP_BLE_STATE_BT_UNPOWER, LPAVSBTManager.LpBleState.LP_BLE_STATE_NOBT),
                states.subList(states.size() - 2, states.size()));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(bt.checkGPSIsOpen());
    }

    @Test
    public void deviceInformationIsNullWithoutAHeadsetProtocol() {
        // Neither HFP nor TRULYHANDSFREE has a headset protocol, and the callback is expected to
        // get null for each.
        for (int protocol : new int[]{LpAvsProtocolType.LP_AVS_PROTOCOL_HFP, LpAvsProtocolType.LP_AVS_PROTOCOL_TRULYHANDSFREE}) {
            // No looper run follows, so each null must be delivered during the
            // getDeviceInformation call itself.
            open(protocol).getDeviceInformation(new DeviceInfoCallback() {
                @Override
                public void onDeviceInfoReceived(DeviceInformation information) {
                    infos.add(information);
                }
            });
        }
        assertEquals(Arrays.asList(null, null), infos);
    }
}
