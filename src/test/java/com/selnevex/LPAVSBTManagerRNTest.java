/*
 * Robolectric tests of the React Native module that exposes the Bluetooth manager to JavaScript.
 * Each test sets a protocol, builds the module through its package, and then checks what reached
 * JS in js.jsEvents and js.jsAnswers. module() must run before the other helpers, because it
 * assigns bt and js. The tests cover the constants and the state, device info per protocol, when
 * state broadcasts are passed on to JS, and the notes sent during a BLE scan and connect.
 */
package com.selnevex;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.zentalia.lpvr.TestSupport;
import com.zentalia.lpvr.avslib.LPAVSManager.LpAvsProtocolType;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager.LpBleState;
import com.zentalia.lpvr.blelib.spp.BlePacketCodec;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.host.Headset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LPAVSBTManagerRNTest {
    /**
     * events() joins the name and the payload with a space, so STATE + 2 matches the event
     * "LPVSBTManagerStateChangeNotify" carrying state 2.
     */
    private static final String STATE = "LPVSBTManagerStateChangeNotify ";
    private final Application app = RuntimeEnvironment.getApplication();
    private ReactApplicationContext js;
    private LPAVSBTManager bt;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    /** As an app builds its React host: the protocol first, then the package's module, JS running. */
    private LPAVSBTManagerRN module(int protocol) {
        // The protocol is set before getBtManager, because the manager that call returns depends
        // on the protocol.
        TestSupport.manager().setProtocolType(protocol);
        bt = TestSupport.manager().getBtManager();
        js = new ReactApplicationContext(app);
        // With the instance active, events the module emits land in jsEvents; one test turns it
        // off to check that nothing is emitted then.
        js.setCatalystInstanceActive(true);
        // The package's first module is taken as the one under test.
        return (LPAVSBTManagerRN) new LPAVSBTManagerPackage().createNativeModules(js).get(0);
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Object[] event : js.jsEvents) {
            events.add(event[0] + " " + event[1]);
        }
        return events;
    }

    private List<String> notes() {
        List<String> notes = new ArrayList<>();
        // The list is copied before the loop, so events added while it runs cannot break the
        // iteration.
        for (Object[] event : new ArrayList<>(js.jsEvents)) {
            if ("LPAVSMessageNoteNotify".equals(event[0])) {
                // Each note's payload is a map, rendered as type then message, for example "normal
                // [BLE] Connected".
                notes.add(((Map<?, ?>) event[1]).get("type") + " " + ((Map<?, ?>) event[1]).get("message"));
            }
        }
        return notes;
    }

    private static Map<String, String> info(String name, String main, String sub) {
        Map<String, String> info = new HashMap<>();
        info.put("DeviceName", name);
        info.put("MainVersion", main);
        info.put("SubVersion", sub);
        return info;
    }

    @Test
    public void nameConstantsAndState() {
        LPAVSBTManagerRN rn = module(LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
        assertEquals("LPAVSBTManagerRN", rn.getName());
        // A state's number is its index in this array, from connected 0 to connect_timeout 6; the
        // module must export exactly this map under lp_ble_state.
        String[] names = {"connected", "not_connected", "connecting", "invalid", "nobt", "bt_unpower", "connect_timeout"};
        Map<String, Integer> states = new HashMap<>();
        for (int i = 0; i < names.length; i++) {
            states.put("lp_ble_state_" + names[i], i);
        }
        assertEquals(Collections.singletonMap("lp_ble_state", states), rn.getConstants());
        bt.setLpBleState(LpBleState.LP_BLE_STATE_INVALID);
        // getState answers through the callback with the state value itself, so the first answer
        // is LP_BLE_STATE_INVALID.
        rn.getState(js.jsCallback());
        assertArrayEquals(new Object[]{LpBleState.LP_BLE_STATE_INVALID}, js.jsAnswers.get(0));
    }

    @Test
    public void deviceInformationFromSppOrUnknown() throws Exception {
        // Info is requested before any data arrives, so the answer can come only after the frame
        // below is handled.
        module(LpAvsProtocolType.LP_AVS_PROTOCOL_SPP).getDeviceInformation(js.jsCallback());
        byte[] frame = Headset.infoFrame("{\"DeviceName\":\"Headset\",\"MainVersion\":\"1.2\",\"SubVersion\":\"3.4\"}");
        // as the RFCOMM reader hands on a packet
        Method enqueue = SppManager.class.getDeclaredMethod("enqueuePacket", BlePacketCodec.class, byte[].class);
        enqueue.setAccessible(true);
        // Called by reflection because the method isn't public; the codec argument is null, and an
        // answer is still expected.
        enqueue.invoke(bt, null, frame);
        TestSupport.await("the device info", () -> !js.jsAnswers.isEmpty());
        // A null first argument means no error, and the second is the parsed info map.
        assertArrayEquals(new Object[]{null, info("Headset", "1.2", "3.4")}, js.jsAnswers.get(0));

        module(LpAvsProtocolType.LP_AVS_PROTOCOL_HFP).getDeviceInformation(js.jsCallback());
        // Under HFP no frame is read; the module answers at once with "Unknow" in every field.
        assertArrayEquals(new Object[]{null, info("Unknow", "Unknow", "Unknow")}, js.jsAnswers.get(0));
    }

    @Test
    public void stateBroadcastsReachJsOnlyWhileActive() {
        module(LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
        TestSupport.idle();
        // Events emitted while the module was being set up are dropped, so only the steps below
        // are counted.
        js.jsEvents.clear();
        bt.setLpBleState(LpBleState.LP_BLE_STATE_CONNECTING);
        // With JS active, the broadcast makes the module emit the current state, CONNECTING, which
        // is number 2.
        app.sendBroadcast(new Intent(LPAVSBTManager.ACTION_STATE_CHANGED));
        TestSupport.idle();
        // While JS is inactive, neither the state change nor the first host resume adds an event.
        js.setCatalystInstanceActive(false);
        bt.setLpBleState(LpBleState.LP_BLE_STATE_CONNECTED);
        TestSupport.idle();
        js.onHostResume();
        js.setCatalystInstanceActive(true);
        // A resume while JS is active emits the current state, CONNECTED, which is number 0, so
        // exactly two events arrive.
        js.onHostResume();
        assertEquals(Arrays.asList(STATE + 2, STATE + 0), events());
    }

    @Test
    public void scanAndConnectionMessages() throws Exception {
        // Android delivers BLE scan results only with location permission, so the test grants it
        // and also turns on the GPS provider before scanning.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        module(LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE);
        Headset headset = new Headset("00:11:22:AA:BB:CC", 1, 2);
        headset.connectToPhone(app);
        TestSupport.await("a scan that hears the headset", headset::advertise);
        TestSupport.await("connected", () -> notes().contains("normal [BLE] Connected"));
        headset.drop();
        TestSupport.await("the drop", () -> notes().contains("warning [BLE] Connect Error"));
        // Only the first five notes are checked, in order: the scan starts, it stops once the
        // headset is found, connecting, connected, and then the warning the drop causes.
        assertEquals(Arrays.asList("normal [BLE] StartScan", "normal [BLE] StopScan", "normal [BLE] Connecting",
                "normal [BLE] Connected", "warning [BLE] Connect Error"), notes().subList(0, 5));
    }
}
