/*
 * Runs the SDK from end to end as one JUnit test under Robolectric. It wires the SDK's manager to
 * the in-process sign-in and voice services that TestSupport provides, then links headset 0 over
 * BLE. It drives sign-in through the login activity's WebView redirect. It has the headset speak a
 * generated tone and waits for Recognize, SpeechStarted and SpeechFinished to reach the voice
 * service. The steps must stay in this order: the listeners are registered before anything can
 * change state, and sign-in must finish with the downchannel open before the headset talks.
 */
package com.zentalia.lpvr.example;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.webkit.WebView;

import com.zentalia.lpvr.R;
import com.zentalia.lpvr.TestSupport;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAlexaAccount;
import com.zentalia.lpvr.avslib.avsauthorize.activity.AlexaLoginActivity;
import com.zentalia.lpvr.blelib.command.CommandCodes;
import com.zentalia.lpvr.host.AvsServer;
import com.zentalia.lpvr.host.Headset;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrcallback.AuthorizationCallback;
import com.zentalia.lpvr.lpvrlistener.AVSListener;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The shortest host app: it starts the SDK's application under Robolectric, points it at the
 * sign-in and voice service stand-ins, links the stand-in headset over BLE, signs in through the
 * consent page's redirect, has the headset press talk and speak two seconds, and prints what comes
 * back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * Indexed by the ACCOUNT_STATE extra. When the extra is absent the receiver uses 2, which
     * prints NOTLOGIN. A state past 2 would throw ArrayIndexOutOfBoundsException inside the
     * receiver.
     */
    private static final String[] ACCOUNT = {"VALID", "INVALID", "NOTLOGIN"};
    /**
     * Indexed by the speechState the listener receives, so a value past 4 would throw inside the
     * callback.
     */
    private static final String[] SPEECH = {"IDLE", "LISTENING", "PROCESSING", "SPEAKING", "ERROR"};

    public static void main(String[] args) {
        // Runs the test through JUnit so that the Robolectric runner named in @RunWith builds the
        // Android environment; calling run() directly would skip that setup.
        Result result = JUnitCore.runClasses(ExampleApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        // The exit code is 0 only when every test passed, so a script can check the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Puts a fixed ANDROID_ID in Robolectric's settings store, so anything that reads it gets
        // the same value on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-serial");
        // Registered before logIn, so every account state broadcast during sign-in is printed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("account state: " + ACCOUNT[intent.getIntExtra(LPAlexaAccount.ACCOUNT_STATE, 2)]);
            }
        }, new IntentFilter(LPAlexaAccount.ACTION_STATE_CHANGED));

        LPAVSManager manager = TestSupport.managerWithServices(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        AvsServer avs = TestSupport.avs;
        System.out.println("voice service stand-in at " + avs.endpoint() + ", sign-in stand-in at " + LPAlexaAccount.TOKEN_URL);
        manager.registerAVSListener(new AVSListener() {
            public void zentaLiaAVSMessageCome(LPAVSMessage message) {
            }

            public void zentaLiaAVSSpeechStateChange(int speechState) {
                System.out.println("speech state: " + SPEECH[speechState]);
            }

            public void lpAvsRecorderModeRecord() {
            }

            public void lpAvsRecorderModePlayback() {
            }

            public void zentaLiaAVSRecordingCome(int length, byte[] recording) {
            }
        });
        Headset headset = TestSupport.linkHeadset(0);
        System.out.println("headset " + headset.device.getAddress() + " linked over BLE");

        // A one-element array, because the anonymous callback can only capture effectively final
        // locals; the await below polls it.
        final boolean[] signedIn = {false};
        manager.getAccount().setAlexaProfile(new AlexaProfile("example-client", "example-secret", "example-product"));
        manager.getAccount().logIn(new AuthorizationCallback() {
            public void onSuccess() {
                signedIn[0] = true;
            }

            public void onError(Exception e) {
                System.out.println("sign-in failed: " + e);
            }

            public void onCancel() {
                System.out.println("sign-in cancelled");
            }
        });
        // Robolectric records started activities instead of launching them. The login intent is
        // therefore taken from the shadow, and the activity is built by hand; setup() runs it
        // through create, start and resume.
        Intent login = shadowOf(app).getNextStartedActivity();
        System.out.println("consent page: " + login.getStringExtra("authorize_url"));
        AlexaLoginActivity activity = Robolectric.buildActivity(AlexaLoginActivity.class, login).setup().get();
        WebView webView = activity.findViewById(R.id.login_web_view);
        // Hands the client a redirect to DEFAULT_URL whose code query parameter carries the
        // consent code from TestSupport.login, as the consent page would after the user agrees.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                LPAlexaAccount.DEFAULT_URL + "?code=" + TestSupport.login.consent() + "&scope=alexa%3Aall");
        // Both conditions are needed before talking: the callback must have reported success and
        // the voice service must see the downchannel open.
        TestSupport.await("sign-in", () -> signedIn[0] && avs.downchannelOpen());
        System.out.println("signed in; downchannel open");

        // 32000 samples at 16 kHz is 2 s. Each sample is a 440 Hz sine at amplitude 8000. For
        // example, i = 10 gives 8000·sin(1.728) ≈ 7901.6, which the cast truncates to 7901.
        short[] speech = new short[32000];
        for (int i = 0; i < speech.length; i++) {
            speech[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
        }
        headset.speak(speech);
        System.out.println("headset: talk pressed, speaking 2 s");
        headset.send(CommandCodes.TALK_REQUEST);
        // await yields the event the lambda returns. Two seconds of 16-bit mono audio at 16 kHz is
        // 64000 bytes, the figure to compare with audio.length.
        AvsServer.Event recognize = TestSupport.await("Recognize", () -> avs.event("Recognize"));
        System.out.println("voice service got Recognize (" + recognize.payload().get("profile").getAsString() + ") with "
                + recognize.audio.length + " bytes of 16 kHz PCM");
        AvsServer.Event started = TestSupport.await("SpeechStarted", () -> avs.event("SpeechStarted"));
        System.out.println("Speak answer playing, token " + started.payload().get("token").getAsString());
        TestSupport.advance(1000);
        TestSupport.await("SpeechFinished", () -> avs.event("SpeechFinished"));
        System.out.println("Speak answer played to the end");
        TestSupport.resetSdk();
    }
}
