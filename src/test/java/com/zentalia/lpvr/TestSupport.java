package com.zentalia.lpvr;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAlexaAccount;
import com.zentalia.lpvr.avslib.executor.AvsExecutors;
import com.zentalia.lpvr.avslib.utils.AvsUtils;
import com.zentalia.lpvr.blelib.command.CommandCodes;
import com.zentalia.lpvr.host.AvsServer;
import com.zentalia.lpvr.host.Headset;
import com.zentalia.lpvr.host.LoginServer;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrcallback.AuthorizationCallback;
import com.zentalia.lpvr.lpvrlistener.AVSListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test support. Each test class runs in its own JVM, but Robolectric gives each test method
 * a new application while the SDK's singletons live on: resetSdk drops them (and signs the last
 * test's account out, which ends its downchannel) so the next manager is built on the new app.
 */
public final class TestSupport {
    /**
     * Set by manager so resetSdk can reach the previous test's manager and its application.
     */
    private static LPAVSManager lastManager;
    /**
     * Both servers are static so tests can push directives and read events; resetSdk stops them
     * and sets avs back to null.
     */
    public static LoginServer login;
    public static AvsServer avs;

    private TestSupport() {
    }

    public static void resetSdk() throws Exception {
        if (lastManager != null) {
            // Preferences are cleared on the old manager's application, found through its context
            // field, not on the new one.
            AvsUtils.getPreferences(appOf(lastManager)).edit().clear().commit();
            lastManager.closeDownchannelThread();
            // account checks of events still queued run out on the old servers, now signed out
            AvsExecutors.getInstance().getEventExecutor().submit(() -> { }).get(30, TimeUnit.SECONDS);
        }
        setStatic(LPAVSManager.class, "instance", null);
        setStatic(Class.forName("com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool"), "mInstance", null);
        Class<?> ota = Class.forName("com.zentalia.lpvr.blelib.ota.support.OtaDatabase");
        Field database = ota.getDeclaredField("instance");
        database.setAccessible(true);
        // The database helper is closed before its static reference is dropped.
        if (database.get(null) != null) {
            ((android.database.sqlite.SQLiteOpenHelper) database.get(null)).close();
        }
        database.set(null, null);
        lastManager = null;
        // Only avs is tested, since both servers are started and stopped together.
        if (avs != null) {
            avs.stop();
            login.stop();
            avs = null;
        }
    }

    /**
     * Starts the sign-in and AVS stand-ins and points the token address and the endpoint setting
     * at them, then builds the manager for the protocol. Media plays as the host's players would.
     */
    public static LPAVSManager managerWithServices(int protocol) throws Exception {
        // the host's media: every source plays for one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        login = new LoginServer();
        avs = new AvsServer(login);
        LPAlexaAccount.TOKEN_URL = login.tokenUrl();
        // The endpoint preference is written before the manager is built.
        AvsUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("url_endpoint", avs.endpoint()).commit();
        LPAVSManager manager = manager();
        manager.setProtocolType(protocol);
        return manager;
    }

    /**
     * Signs in with a refresh token the sign-in stand-in knows, and waits for the downchannel.
     */
    public static void signIn(LPAVSManager manager) throws Exception {
        manager.getAccount().login("client-1", login.issueRefreshToken(), new AuthorizationCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
                // Any sign-in error is rethrown as an AssertionError on whatever thread runs the
                // callback.
                throw new AssertionError(e);
            }

            @Override
            public void onCancel() {
            }
        });
        await("downchannel", () -> avs.downchannelOpen());
    }

    /**
     * The manager on this test's application; the main looper is idled so the connection service
     * is bound.
     */
    public static LPAVSManager manager() {
        lastManager = LPAVSManager.getInstance(RuntimeEnvironment.getApplication());
        // Runs the main looper so the connection service binding posted during construction
        // completes before the manager is used.
        idle();
        return lastManager;
    }

    /**
     * What the SDK tells an app's AVSListener, kept in order.
     */
    public static class Heard implements AVSListener {
        /**
         * CopyOnWriteArrayList lets SDK threads add while the test thread iterates.
         */
        public final List<LPAVSMessage> messages = new CopyOnWriteArrayList<>();
        public final List<Integer> speechStates = new CopyOnWriteArrayList<>();
        public final List<String> modes = new CopyOnWriteArrayList<>();
        public final List<byte[]> recordings = new CopyOnWriteArrayList<>();

        public void zentaLiaAVSMessageCome(LPAVSMessage message) {
            messages.add(message);
        }

        public void zentaLiaAVSSpeechStateChange(int speechState) {
            speechStates.add(speechState);
        }

        public void lpAvsRecorderModeRecord() {
            modes.add("record");
        }

        public void lpAvsRecorderModePlayback() {
            modes.add("playback");
        }

        public void zentaLiaAVSRecordingCome(int length, byte[] recording) {
            // Only the first length bytes are kept, in a new array, so each entry is independent
            // of the buffer passed in.
            recordings.add(Arrays.copyOf(recording, length));
        }
    }

    /**
     * A signed-in manager for the protocol, with a Heard listener registered.
     */
    public static Heard signedIn(int protocol) throws Exception {
        LPAVSManager manager = managerWithServices(protocol);
        signIn(manager);
        Heard heard = new Heard();
        manager.registerAVSListener(heard);
        return heard;
    }

    /**
     * A stand-in headset of the family (BleUuids index) connected to the phone and linked over BLE
     * (protocol BLE or HFP_BLE set): found by its scan record, GATT up, two notify characteristics
     * enabled.
     */
    public static Headset linkHeadset(int family) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        // The family is appended to the MAC, so each family gets its own address; this assumes a
        // single-digit family.
        Headset headset = new Headset("00:11:22:33:44:5" + family, family, 2);
        headset.connectToPhone(app);
        await("a scan that hears the headset", headset::advertise);
        await("the link", headset::connected);
        // Three seconds of looper time lets delayed setup after the GATT connection fall due
        // before notifications are checked.
        advance(3000);
        if (!headset.awaitWritten(CommandCodes.NOTIFY_ENABLED)) {
            fail("notifications not enabled");
        }
        return headset;
    }

    /**
     * Runs the main looper's due tasks until the probe gives true or a non-null value.
     */
    public static <T> T await(String what, Callable<T> probe) throws Exception {
        // The 20-second limit is wall-clock time, because the work being waited for runs on other
        // threads as well as the looper.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            T value = probe.call();
            // Both null and Boolean.FALSE mean not yet; any other value, including a non-empty
            // object, ends the wait and is returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(5);
        }
        // fail throws, so the return after it only satisfies the compiler.
        fail("timed out waiting for " + what);
        return null;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    public static void idle() {
        // Runs only the tasks due at the current looper time; delayed ones need advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock on, running what falls due.
     */
    public static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * A private field of the SDK, read as the host would inspect it.
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        // Like getDeclaredField elsewhere, this finds only fields declared on the owner's own
        // class.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static android.content.Context appOf(LPAVSManager manager) throws Exception {
        Field context = LPAVSManager.class.getDeclaredField("context");
        context.setAccessible(true);
        return (android.content.Context) context.get(manager);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
