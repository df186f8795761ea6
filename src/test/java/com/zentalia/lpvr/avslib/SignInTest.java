/*
 * Robolectric tests of LPAlexaAccount sign-in, token refresh and account checks against a test
 * login server (LoginServer). setUp fixes ANDROID_ID, registers a receiver that copies every
 * ACCOUNT_STATE broadcast into states, and takes the account from a manager with services on HFP.
 * Both callbacks append to one results list, so each test reads outcomes by position in call
 * order. redirect runs the browser step: logIn starts AlexaLoginActivity, and the test hands its
 * WebView client the redirect to DEFAULT_URL that the consent page would produce.
 */
package com.zentalia.lpvr.avslib;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.webkit.WebView;

import com.zentalia.lpvr.R;
import com.zentalia.lpvr.TestSupport;
import com.zentalia.lpvr.avslib.LPAlexaAccount.LpAlexaAccountState;
import com.zentalia.lpvr.avslib.avsauthorize.activity.AlexaLoginActivity;
import com.zentalia.lpvr.avslib.utils.AvsUtils;
import com.zentalia.lpvr.host.LoginServer;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrcallback.AuthorizationCallback;
import com.zentalia.lpvr.lpvrcallback.AvsAccountStateCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Written by both callbacks: "success", "error", "cancel", "notlogin", "failure" or an access
     * token, in the order the callbacks fire.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * ACCOUNT_STATE of each state broadcast, or -1 when the extra is missing.
     */
    private final List<Integer> states = new ArrayList<>();
    private LoginServer login;
    private Application app;
    private LPAlexaAccount account;

    private final AuthorizationCallback callback = new AuthorizationCallback() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onError(Exception e) {
            results.add("error");
        }

        @Override
        public void onCancel() {
            results.add("cancel");
        }
    };

    private final AvsAccountStateCallback check = new AvsAccountStateCallback() {
        @Override
        public void onAccountNotLogin() {
            results.add("notlogin");
        }

        @Override
        public void onAccountValid(String accessToken) {
            results.add(accessToken);
        }

        @Override
        public void onFailure(Exception e) {
            results.add("failure");
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "serial-1");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra(LPAlexaAccount.ACCOUNT_STATE, -1));
            }
        }, new IntentFilter(LPAlexaAccount.ACTION_STATE_CHANGED));
        account = TestSupport.managerWithServices(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_HFP).getAccount();
        login = TestSupport.login;
    }

    private Map<String, String> lastForm() {
        List<Map<String, String>> forms = login.forms();
        // The last form the login server received; throws if none was posted.
        return forms.get(forms.size() - 1);
    }

    private SharedPreferences prefs() {
        return AvsUtils.getPreferences(app);
    }

    /**
     * Starts the sign-in as an app would and hands the consent page's redirect to the activity.
     */
    private AlexaLoginActivity redirect(String query) {
        // A profile must be set before logIn, otherwise logIn reports an error at once.
        account.setAlexaProfile(new AlexaProfile("client-1", "secret-1", "product-1"));
        account.logIn(callback);
        // logIn must start AlexaLoginActivity with an authorize_url that names client-1.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AlexaLoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("authorize_url").contains("client_id=client-1"));
        AlexaLoginActivity activity = Robolectric.buildActivity(AlexaLoginActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.login_web_view);
        // Hands the redirect to shouldOverrideUrlLoading, as the page's own navigation would.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, LPAlexaAccount.DEFAULT_URL + "?" + query);
        return activity;
    }

    @Test
    public void signInThroughTheConsentPage() throws Exception {
        // consent() yields a code the server accepts; the exchange ends asynchronously, so the
        // test waits for "success".
        AlexaLoginActivity activity = redirect("code=" + login.consent() + "&scope=alexa%3Aall");
        TestSupport.await("sign-in", () -> results.contains("success"));
        // The stored token must be one the server issued, and the activity must be finishing after
        // the redirect.
        assertTrue(login.isAccessToken(prefs().getString("access_token_112017", "")));
        assertTrue(states.contains(LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID));
        assertEquals(LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID, account.getState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedOrRefusedConsentLeavesTheAccountSignedOut() throws Exception {
        // An access_denied redirect finishes the activity and reports onCancel.
        assertTrue(redirect("error_description=Access+not+permitted.&error=access_denied").isFinishing());
        TestSupport.await("cancel", () -> results.contains("cancel"));
        // A code the server does not know makes the exchange fail through onError.
        redirect("code=unknown&scope=alexa%3Aall");
        TestSupport.await("refusal", () -> results.contains("error"));
        // After a pause for any retry to post, exactly one form and two results show the refused
        // code was sent once.
        Thread.sleep(300);
        assertEquals(1, login.forms().size());
        assertEquals(2, results.size());
        // The last broadcast state is NOTLOGIN and no access token is stored.
        assertEquals(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN, (int) states.get(states.size() - 1));
        assertFalse(prefs().contains("access_token_112017"));
    }

    @Test
    public void signInNeedsAProfileAndANetwork() {
        // Without a profile, logIn fails synchronously, so results.get(0) can be read immediately.
        account.logIn(callback);
        assertEquals("error", results.get(0));
        account.setAlexaProfile(new AlexaProfile("client-1", "secret-1", "product-1"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network in DISCONNECTED state: logIn must fail again and start no activity.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.DISCONNECTED));
        account.logIn(callback);
        assertEquals(2, results.size());
        assertEquals("error", results.get(1));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refreshTokensAndAccountChecks() throws Exception {
        // Signing in with a client id and a server-issued refresh token succeeds synchronously and
        // stores client-2.
        account.login("client-2", login.issueRefreshToken(), callback);
        assertEquals("success", results.get(0));
        assertEquals("client-2", prefs().getString("client_id_112017", ""));
        String token = prefs().getString("access_token_112017", "");

        // With an unexpired token, the check hands the stored token to onAccountValid.
        account.startAccountCheck(check);
        assertEquals(token, results.get(1));

        // An expiry of 0 marks the token expired, so the check refreshes with the stored client-2
        // and returns a new server-issued token.
        prefs().edit().putLong("token_expires_112017", 0).commit();
        account.startAccountCheck(check);
        assertEquals("client-2", lastForm().get("client_id"));
        assertTrue(login.isAccessToken(results.get(2)) && !token.equals(results.get(2)));

        account.setAlexaProfile(new AlexaProfile("client-1", "secret-1", "product-1"));
        // With no stored client id, the refresh uses the profile's credentials and sends its
        // client secret.
        prefs().edit().remove("client_id_112017").putLong("token_expires_112017", 0).commit();
        account.startAccountCheck(check);
        assertEquals("secret-1", lastForm().get("client_secret"));
        assertTrue(login.isAccessToken(results.get(3)));

        // An unknown refresh token is refused; the check tries at least 10 times before onFailure,
        // and after idling the state becomes INVALID.
        prefs().edit().putString("refresh_token_112017", "unknown").putLong("token_expires_112017", 0).commit();
        account.startAccountCheck(check);
        int refused = 0;
        for (Map<String, String> form : login.forms()) {
            refused += "unknown".equals(form.get("refresh_token")) ? 1 : 0;
        }
        assertTrue(refused >= 10);
        assertEquals("failure", results.get(4));
        TestSupport.idle();
        assertEquals(LpAlexaAccountState.LP_ALEXA_ACCOUNT_INVALID, (int) states.get(states.size() - 1));

        // logOut removes the token and broadcasts NOTLOGIN, and a later check answers
        // onAccountNotLogin.
        account.logOut();
        TestSupport.idle();
        assertFalse(prefs().contains("access_token_112017"));
        assertEquals(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN, (int) states.get(states.size() - 1));
        assertEquals(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN, account.getState());
        account.startAccountCheck(check);
        assertEquals("notlogin", results.get(5));
    }
}
