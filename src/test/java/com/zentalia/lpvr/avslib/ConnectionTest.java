package com.zentalia.lpvr.avslib;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.zentalia.lpvr.TestSupport;
import com.zentalia.lpvr.avslib.LPAVSManager.LpAvsProtocolType;
import com.zentalia.lpvr.avslib.utils.AvsUtils;
import com.zentalia.lpvr.blelib.command.CommandCodes;
import com.zentalia.lpvr.host.AvsServer;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.zentalia.lpvr.TestSupport.avs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The heartbeat runs on a single thread that the first connection service of the JVM keeps, so
 * the heartbeat test must run first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest {
    /**
     * Callbacks record in call order, so tests can assert the exact sequence of success, failure
     * and complete.
     */
    private final List<String> callbacks = new ArrayList<>();
    private LPAVSManager manager;

    private final AvsSendEventCallback callback = new AvsSendEventCallback() {
        @Override
        public void success() {
            callbacks.add("success");
        }

        @Override
        public void failure() {
            callbacks.add("failure");
        }

        @Override
        public void complete() {
            callbacks.add("complete");
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        manager = TestSupport.managerWithServices(LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
    }

    /**
     * Skips one event name, so that a SynchronizeState arriving at an uncertain moment does not
     * upset order checks. Passing an empty string skips nothing, since no event has that name.
     */
    private List<String> names(String except) {
        List<String> names = new ArrayList<>();
        for (AvsServer.Event event : avs.events()) {
            if (!event.name.equals(except)) {
                names.add(event.name);
            }
        }
        return names;
    }

    /**
     * Matches request lines by prefix, so a directives GET counts whatever token follows it.
     */
    private int count(String request) {
        int count = 0;
        for (String line : avs.requests()) {
            count += line.startsWith(request) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void a_downchannelSynchronizesAndPingsAndReopensAfterAFailedPing() throws Exception {
        // Pings are set to fail before sign-in so the very first ping fails and forces the
        // downchannel to reopen.
        avs.failPings(true);
        TestSupport.signIn(manager);
        String token = AvsUtils.getPreferences(RuntimeEnvironment.getApplication()).getString("access_token_112017", "");
        // The downchannel GET must be the first request and must carry the stored access token.
        assertEquals("GET /v20160207/directives " + token, avs.requests().get(0));
        AvsServer.Event sync = TestSupport.await("sync", () -> avs.event("SynchronizeState"));
        assertEquals("System", sync.namespace);
        assertEquals(5, sync.json.getAsJsonArray("context").size());
        TestSupport.await("ping", () -> count("GET /ping") > 0);
        TestSupport.await("reopened downchannel", () -> count("GET /v20160207/directives") > 1);
        avs.failPings(false);
    }

    @Test
    public void b_networkChangesReopenTheDownchannelOrReportNoNetwork() throws Exception {
        TestSupport.signIn(manager);
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
        // The first broadcast after sign-in sets the shared NETWORK_STATE flag to 1 but still
        // leaves exactly one downchannel GET. Only the second broadcast reopens it.
        assertEquals(1, CommandCodes.NETWORK_STATE[4]);
        assertEquals(1, count("GET /v20160207/directives"));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.await("reopened downchannel", () -> count("GET /v20160207/directives") > 1);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network in the DISCONNECTED state makes the next broadcast take the no-network
        // path.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits for any toast, then checks both the flag and the message text.
        TestSupport.await("message", () -> ShadowToast.getTextOfLatestToast());
        assertEquals(0, CommandCodes.NETWORK_STATE[4]);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no Internet connection"));
    }

    @Test
    public void c_eventsReachTheServiceInOrder() throws Exception {
        TestSupport.signIn(manager);
        manager.sendVolumeChangedEvent(40, false, callback);
        manager.sendMutedEvent(0, true, callback);
        manager.sendExpectSpeechTimeoutEvent(callback);
        manager.updateLPAVSLocal(LPAVSManager.LpAvsSettingsLocal.LP_AVS_SETTINGS_EN_GB, callback);
        // Four events with a success and a complete each give 8 callbacks.
        TestSupport.await("events", () -> callbacks.size() == 8);
        List<String> names = names("SynchronizeState");
        assertEquals("[VolumeChanged, MuteChanged, ExpectSpeechTimedOut, SettingsUpdated]", names.toString());
        List<AvsServer.Event> events = avs.events();
        JsonObject volume = avs.event("VolumeChanged").payload();
        assertEquals(40, volume.get("volume").getAsInt());
        assertEquals("Speaker", avs.event("MuteChanged").namespace);
        assertTrue(avs.event("MuteChanged").payload().get("muted").getAsBoolean());
        assertEquals("SpeechRecognizer", avs.event("ExpectSpeechTimedOut").namespace);
        assertEquals("{\"settings\":[{\"key\":\"locale\",\"value\":\"en-GB\"}]}", avs.event("SettingsUpdated").payload().toString());
        assertEquals("[success, complete, success, complete, success, complete, success, complete]", callbacks.toString());

        // Once events are refused, one send must produce two callbacks, the first being failure,
        // and no new event may be stored.
        avs.refuseEvents(true);
        manager.sendVolumeChangedEvent(50, false, callback);
        TestSupport.await("refusal", () -> callbacks.size() == 10);
        assertEquals("failure", callbacks.get(8));
        assertEquals(events.size(), avs.events().size());
    }

    @Test
    public void d_eventsWaitForSignInAndPlaybackTokensAreNotRepeated() throws Exception {
        manager.sendVolumeChangedEvent(10, false, callback);
        manager.sendMutedEvent(10, true, callback);
        Thread.sleep(300);
        assertEquals(0, avs.events().size());
        TestSupport.signIn(manager);
        TestSupport.await("queued events", () -> callbacks.size() == 4);
        // The queued events arrive ahead of the sign-in's SynchronizeState.
        assertEquals("[VolumeChanged, MuteChanged, SynchronizeState]", TestSupport.await("sync", () -> names("").size() == 3 ? names("") : null).toString());

        manager.sendEvent(LPAVSEvent.getPlaybackEvent("PlaybackFinished", "song-1", 1000), "song-1", callback);
        manager.sendEvent(LPAVSEvent.getPlaybackEvent("PlaybackStopped", "song-1", 1000), "song-1", callback);
        manager.sendExpectSpeechTimeoutEvent(callback);
        TestSupport.await("events", () -> callbacks.size() == 8);
        // Indexes 0 and 1 hold the two queued events, so 2 to 4 are the events sent here.
        assertEquals("[PlaybackFinished, ExpectSpeechTimedOut]", names("SynchronizeState").subList(2, 4).toString());
    }

    @Test
    public void e_aDestroyedServiceDoesNotReopenTheDownchannel() throws Exception {
        TestSupport.signIn(manager);
        ZentaLiaAVSConnectionService service = TestSupport.field(manager, "connectionService");
        service.onDestroy();
        // Three seconds gives a reopen time to happen. The count must still show only the first
        // downchannel GET.
        Thread.sleep(3000);
        assertEquals(1, count("GET /v20160207/directives"));
    }

    @Test
    public void f_aReopeningWhoseTokenRefreshFailsIsTriedAgain() throws Exception {
        final List<Integer> states = new CopyOnWriteArrayList<>();
        // Collects every account state broadcast, so the test can wait for the INVALID state that
        // a failed refresh sends.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra(LPAlexaAccount.ACCOUNT_STATE, -1));
            }
        }, new IntentFilter(LPAlexaAccount.ACTION_STATE_CHANGED));
        TestSupport.signIn(manager);
        TestSupport.await("sync", () -> avs.event("SynchronizeState"));
        // An expiry of 0 forces the next reopen to refresh the token first.
        AvsUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().putLong("token_expires_112017", 0).commit();
        String tokens = LPAlexaAccount.TOKEN_URL;
        // nothing listens on port 1
        LPAlexaAccount.TOKEN_URL = "http://127.0.0.1:1/auth/O2/token";
        // Closing the downchannel triggers the reopen, and with it the failing refresh.
        manager.closeDownchannelThread();
        TestSupport.await("the failed refresh", () -> states.contains(LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_INVALID));
        // The URL is restored before the retry so that it can succeed, and because the field is
        // static and later tests rely on it.
        LPAlexaAccount.TOKEN_URL = tokens;
        TestSupport.await("reopened downchannel", () -> count("GET /v20160207/directives") > 1);
    }
}
