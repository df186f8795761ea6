package com.zentalia.lpvr;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.zentalia.lpvr.app.BaseCoreApplication;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.ble.BleManager;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.lpvrlistener.AppStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void managerBuildsForEveryProtocol() {
        BaseCoreApplication app = (BaseCoreApplication) RuntimeEnvironment.getApplication();
        assertSame(app, BaseCoreApplication.mInstance);
        long t = System.nanoTime();
        SystemClock.sleep(200);
        assertTrue(System.nanoTime() - t > 150_000_000L);
        LPAVSManager manager = LPAVSManager.getInstance(app);
        assertNotNull(manager.getAccount());
        assertNotNull(manager.getPlayer());
        shadowOf(Looper.getMainLooper()).idle();
        manager.setProtocolType(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        assertTrue(manager.getBtManager() instanceof BleManager);
        manager.setProtocolType(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_SPP);
        assertTrue(manager.getBtManager() instanceof SppManager);
    }
}
