/*
 * Robolectric tests of app start-up: the application object, and the manager it builds together
 * with the service and volume receiver it registers. They also check which Bluetooth manager each
 * protocol selects, which context the volume receiver uses when the service cannot be bound, the
 * foreground and background signal, and first-in first-out eviction in BoundedCache.
 */
package com.zentalia.lpvr;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;

import com.zentalia.lpvr.app.BaseCoreApplication;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSManager.LpAvsProtocolType;
import com.zentalia.lpvr.avslib.ZentaLiaAVSConnectionService;
import com.zentalia.lpvr.blelib.ble.BleManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.lpvrlistener.AppStateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.project.common.cache.BoundedCache;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
    }

    @Test
    public void applicationBuildsTheManagerForEveryProtocol() throws Exception {
        BaseCoreApplication app = (BaseCoreApplication) RuntimeEnvironment.getApplication();
        // The application publishes itself as the static instance when it is created.
        assertSame(app, BaseCoreApplication.mInstance);
        LPAVSManager manager = TestSupport.manager();
        assertNotNull(manager.getAccount());
        assertNotNull(manager.getPlayer());
        // Start-up leaves exactly one bound service connection.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        boolean volumeReceiver = false;
        // Any receiver whose filter has the volume-changed action will do; the order and number of
        // receivers don't matter.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            IntentFilter filter = wrapper.getIntentFilter();
            volumeReceiver |= filter.hasAction("android.media.VOLUME_CHANGED_ACTION");
        }
        assertTrue(volumeReceiver);

        // Each protocol switch replaces the manager: BLE and HFP_BLE give a BleManager, SPP gives
        // an SppManager, and HFP gives neither.
        manager.setProtocolType(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        assertTrue(manager.getBtManager() instanceof BleManager);
        assertNotNull(manager.getLpavsotaManager());
        manager.setProtocolType(LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE);
        assertTrue(manager.getBtManager() instanceof BleManager);
        manager.setProtocolType(LpAvsProtocolType.LP_AVS_PROTOCOL_SPP);
        assertTrue(manager.getBtManager() instanceof SppManager);
        manager.setProtocolType(LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
        assertFalse(manager.getBtManager() instanceof BleManager || manager.getBtManager() instanceof SppManager);
        manager.setProtocolType(LpAvsProtocolType.LP_AVS_PROTOCOL_TRULYHANDSFREE);
        // Under TRULYHANDSFREE the manager reports connected right after the switch.
        assertEquals(LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTED, manager.getBtManager().getState());
    }

    @Test
    public void aManagerBuiltFromAnActivityWithAnUnbindableServiceListensOnTheApp() {
        BaseCoreApplication app = (BaseCoreApplication) RuntimeEnvironment.getApplication();
        // Binding the connection service fails in this test.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ZentaLiaAVSConnectionService.class));
        // The manager is built from an activity here, not from the application.
        LPAVSManager.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        TestSupport.advance(2000);
        Context volume = null;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // The context of the last receiver with the volume action is kept.
            volume = wrapper.getIntentFilter().hasAction("android.media.VOLUME_CHANGED_ACTION") ? wrapper.context : volume;
        }
        // That receiver is registered on the application's base context, not on the activity.
        assertSame(app.getBaseContext(), volume);
    }

    @Test
    public void appStateFollowsStartedActivities() {
        BaseCoreApplication app = (BaseCoreApplication) RuntimeEnvironment.getApplication();
        final List<String> states = new ArrayList<>();
        app.setAppStateListener(new AppStateListener() {
            @Override
            public void onForeground() {
                states.add("foreground");
            }

            @Override
            public void onBackground() {
                states.add("background");
            }
        });
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        // One activity is still started, so stopping the first adds nothing and states holds only
        // foreground.
        first.stop();
        assertEquals(1, states.size());
        // The last started activity stops, which gives background.
        second.stop();
        assertEquals(2, states.size());
        assertEquals("foreground", states.get(0));
        assertEquals("background", states.get(1));
    }

    @Test
    public void boundedCacheEvictsFirstInFirstOut() {
        BoundedCache<String> cache = new BoundedCache<>(2);
        cache.store("a", "1");
        cache.store("b", "2");
        assertEquals("1", cache.fetch("a"));
        // Reading "a" did not refresh it, because eviction follows insertion order; storing a
        // third value into a capacity of 2 removes "a", the oldest entry.
        cache.store("c", "3");
        assertFalse(cache.contains("a"));
        // fetch returns null for a key that is no longer held.
        assertNull(cache.fetch("a"));
        assertTrue(cache.contains("b"));
        assertEquals("3", cache.fetch("c"));
    }
}
