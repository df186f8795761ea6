/*
 * Manages the Alexa account for the app: it starts the browser login, turns the authorization code
 * into tokens through TokenManager and tracks a login state (valid, invalid or not logged in).
 * Each state change goes through setAlexaAccountState, which stores the value, sends a system
 * broadcast and tells LPAVSManager. logIn needs setAlexaProfile to have been called first, because
 * the authorize URL is built from the profile's client and product ids. The login screen reports
 * its result through the listener from getAmazonAlexaRequestListener, whose callbacks update the
 * state and forward the outcome to the callback saved by startLogin.
 */
package com.zentalia.lpvr.avslib;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.avslib.avsauthorize.activity.AlexaLoginActivity;
import com.zentalia.lpvr.avslib.utils.AvsUtils;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrcallback.AuthorizationCallback;
import com.zentalia.lpvr.lpvrcallback.AvsAccountStateCallback;
import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;

/**
 * Alexa账户相关
 */
public class LPAlexaAccount {
    /**
     * 广播发送的AvsAccount状态
     */
    public static final String ACCOUNT_STATE = "com.zentalia.lpvr.avslib.ACCOUNT_STATE";
    /**
     * 发送的AvsAccount的广播Action
     */
    public static final String ACTION_STATE_CHANGED = "com.zentalia.LPVSAccountStateChangeNotify";
    /**
     * 设备注册账号回调地址
     */
    public static String DEFAULT_URL = "https://redirect.example/alexa.php";
    /**
     * Login with Amazon token address
     */
    public static String TOKEN_URL = "https://api.amazon.com/auth/O2/token";
    private static final String[] SCOPES = {"alexa:all"};

    /**
     * AlexaProfile
     */
    private AlexaProfile alexaProfile;
    /**
     * deviceSerialNumber
     */
    private String deviceSerialNumber;
    /**
     * Used for settings, tokens, broadcasts and activity launch, and to reach the LPAVSManager
     * singleton.
     */
    private Context context;
    /**
     * 随机口令
     */
    private String randomState;
    /**
     * 授权回调
     */
    private AuthorizationCallback callback;
    /**
     * AlexaAccount的登陆状态
     */
    private int accountState = LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN;

    @SuppressLint("HardwareIds")
    LPAlexaAccount(@NonNull Context context) {
        this.context = context;
        // ANDROID_ID stands in as the device serial number sent in the authorize request; if it is
        // empty, buildAuthorizeUrl returns an empty URL.
        deviceSerialNumber = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * @return AlexaAccount的登陆状态
     */
    public int getState() {
        // Reloads the state from TokenManager each time, overwriting the cached value without
        // sending a broadcast.
        accountState = TokenManager.getAuthState(context);
        return accountState;
    }

    /**
     * 设置Amazon分配的AlexaProfile
     *
     * @param alexaProfile Amazon分配的Profile(ClientId,ProductId)
     */
    public void setAlexaProfile(AlexaProfile alexaProfile) {
        this.alexaProfile = alexaProfile;
    }

    /**
     * 用户登陆AVS
     *
     * @param callback 成功回调
     */
    public void logIn(@NonNull AuthorizationCallback callback) {
        // Reports a missing profile to the caller instead of throwing.
        if (alexaProfile == null) {
            callback.onError(new NullPointerException("Please setAlexaProfile()!"));
        } else {
            startLogin(callback);
        }
    }

    /**
     * Alexa登陆
     *
     * @param clientId     ClientId
     * @param authCode     授权码
     * @param authCallback 回调
     */
    public void login(String clientId, String authCode, final AuthorizationCallback authCallback) {
        // Hands the auth code and client id to TokenManager and maps its three outcomes onto the
        // caller's callback; the token itself is not passed on.
        TokenManager.refreshAccessToken(authCode, clientId, this.context, new TokenManager.AccessTokenCallback() {
            @Override
            public void onToken(String token) {
                authCallback.onSuccess();
            }

            @Override
            public void onTokenMissing() {
                authCallback.onError(new Exception("Not logged in..."));
            }

            @Override
            public void onError(Exception e) {
                authCallback.onError(e);
            }
        });
    }


    public void logOut() {
        // Tokens are cleared first, then the down channel and playback are stopped, and only then
        // is the not-logged-in state broadcast.
        TokenManager.clearTokens(context);
        LPAVSManager.getInstance(context).closeDownchannelThread();
        LPAVSManager.getInstance(context).stopPlayback();
        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
    }


    /**
     * 查询当前账号的有效性状态
     */
    void startAccountCheck(final AvsAccountStateCallback avsAccountStateCallback) {
        // Clients whose info contains this marker check the stored token with getAccessToken;
        // otherwise a profile is required. When neither holds, no callback method is invoked.
        if (AvsUtils.getClientInfo(this.context.getApplicationContext()).contains("client_id_112017")) {
            TokenManager.getAccessToken(this.context, new TokenManager.AccessTokenCallback() {
                @Override
                public void onToken(String token) {
                    // State is only set when it changes, so repeated checks with the same result
                    // send no extra broadcasts.
                    if (accountState != LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID) {
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID);
                    }
                    avsAccountStateCallback.onAccountValid(token);
                }

                @Override
                public void onTokenMissing() {
                    if (accountState != LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN) {
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
                    }
                    avsAccountStateCallback.onAccountNotLogin();
                }

                @Override
                public void onError(Exception e) {
                    if (accountState != LpAlexaAccountState.LP_ALEXA_ACCOUNT_INVALID) {
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_INVALID);
                    }
                    avsAccountStateCallback.onFailure(e);
                }
            });
        } else if (getAlexaProfile() != null) {
            TokenManager.getAccessTokenForProfile(getAlexaProfile(), this.context, new TokenManager.AccessTokenCallback() {
                @Override
                public void onToken(String token) {
                    if (accountState != LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID) {
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID);
                    }
                    avsAccountStateCallback.onAccountValid(token);
                }

                @Override
                public void onTokenMissing() {
                    // In this branch the state is set on every missing token or error, so each
                    // check broadcasts again.
                    setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
                    avsAccountStateCallback.onAccountNotLogin();
                }

                @Override
                public void onError(Exception e) {
                    setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_INVALID);
                    avsAccountStateCallback.onFailure(e);
                }
            });
        }
    }

    /**
     * 设置AvsAccount的状态
     */
    public void setAlexaAccountState(int state) {
        // Updates the field before broadcasting, because broadcastAccountState reads the field.
        this.accountState = state;
        broadcastAccountState();
    }

    /**
     * 开始用户登陆
     *
     * @param callback 成功回调
     */
    private void startLogin(AuthorizationCallback callback) {
        // Saved before the checks below so that the request listener's callbacks reach this caller
        // when the login screen finishes.
        this.callback = callback;
        // With no network the caller gets a NetworkErrorException and the user sees a toast; no
        // login screen opens.
        if (!AvsUtils.isNetworkConnected(context)) {
            callback.onError(new NetworkErrorException("No Network Connect"));
            AvsUtils.showToast(context, "Currently there is no Internet connection, please make sure that you have opened the network");
            return;
        }
        if (alexaProfile == null) {
            callback.onError(new NullPointerException("AlexaProfile is null"));
        } else {
            Intent intent = new Intent(context, AlexaLoginActivity.class);
            intent.putExtra("authorize_url", buildAuthorizeUrl(alexaProfile));
            // The context may not be an activity, so the login screen is started in a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 构建AuthorizeUrl
     *
     * @param profile Profile
     * @return 返回authorizeUrl
     */
    private String buildAuthorizeUrl(AlexaProfile profile) {
        String url = "";
        // If any required value is empty the URL is an empty string, which is still passed to the
        // login screen.
        if (TextUtils.isEmpty(profile.getClientId()) || TextUtils.isEmpty(profile.getProductId()) || TextUtils.isEmpty(deviceSerialNumber)) {
            return url;
        }
        StringBuilder builder = new StringBuilder();
        try {
            // The query carries the client id, a percent-encoded scope_data block holding the
            // product id and device serial number, response_type=code and the redirect URI.
            builder.append("https://www.amazon.com/ap/oa?client_id=")
                    .append(profile.getClientId())
                    .append("&scope=alexa%3Aall&scope_data=%7B%22alexa%3Aall%22%3A%7B%22productID%22%3A%22")
                    .append(profile.getProductId())
                    .append("%22,%22productInstanceAttributes%22%3A%7B%22deviceSerialNumber%22%3A%22")
                    .append(deviceSerialNumber)
                    .append("%22%7D%7D%7D&response_type=code&redirect_uri=")
                    .append(URLDecoder.decode(DEFAULT_URL, "UTF-8"));
            url = builder.toString();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Alexa的账号状态
     */
    public class LpAlexaAccountState {
        /**
         * 用户登陆且账户有效
         */
        public static final int LP_ALEXA_ACCOUNT_VALID = 0;
        /**
         * 用户登陆且账户无效
         */
        public static final int LP_ALEXA_ACCOUNT_INVALID = 1;
        /**
         * 用户没登陆
         */
        public static final int LP_ALEXA_ACCOUNT_NOTLOGIN = 2;
    }

    public AmazonAlexaRequestListener getAmazonAlexaRequestListener() {
        return requestListener;
    }

    /**
     * Receives the outcome of the login screen; cancel and failure both reset the state to not
     * logged in before the saved callback is told.
     */
    private AmazonAlexaRequestListener requestListener = new AmazonAlexaRequestListener() {
        @Override
        public void onSuccess(String code) {
            Log.i("webview", "authorization code received");
            // Without a profile the code cannot be exchanged, so the result is dropped and no
            // callback is invoked.
            if (alexaProfile != null) {
                TokenManager.exchangeAuthCode(context, code, alexaProfile, new TokenManager.TokenResponseCallback() {
                    @Override
                    public void onSuccess(TokenManager.TokenResponse response) {
                        // The down channel is closed and then reopened so that it runs under the
                        // new tokens before the valid state is broadcast and the player is reset.
                        LPAVSManager.getInstance(context).closeDownchannelThread();
                        LPAVSManager.getInstance(context).openDownchannelThread();
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID);
                        LPAVSManager.getInstance(context).getPlayer().reset();
                        LPAVSManager.getInstance(context).getPlayer().setLoggedIn(true);
                        if (null != callback)
                            callback.onSuccess();
                    }

                    @Override
                    public void onError(final Exception e) {
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
                        if (null != callback)
                            callback.onError(e);
                    }
                });
            }
        }

        @Override
        public void onCancel() {
            setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
            if (null != callback)
                callback.onCancel();
        }

        @Override
        public void onFailure(Exception e) {
            setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
            if (null != callback)
                callback.onError(e);
        }

    };


    /**
     * Receivers read the state as an int extra under ACCOUNT_STATE; LPAVSManager is then told
     * separately through sendAccountState.
     */
    private void broadcastAccountState() {
        Intent intent = new Intent();
        intent.setAction(LPAlexaAccount.ACTION_STATE_CHANGED);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(LPAlexaAccount.ACCOUNT_STATE, accountState);
        context.sendBroadcast(intent);
        LPAVSManager.getInstance(context).sendAccountState();
    }

    /**
     * 随机生成43-128位的字符串
     */
    String generateRandomString() {
        char[] charSet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.~".toCharArray();
        SecureRandom random = new SecureRandom();
        // nextInt(86) returns 0 to 85, so the length runs from 43 to 128 characters, each drawn
        // from 66 letters, digits and -_.~.
        int length = random.nextInt(86) + 43;
        StringBuffer sb = new StringBuffer();
        int len = charSet.length;
        for (int i = 0; i < length; i++) {
            int index = random.nextInt(len);
            sb.append(String.valueOf(charSet[index]));
        }
        // The result is also kept in randomState, replacing any earlier value.
        randomState = sb.toString();
        return randomState;
    }

    private AlexaProfile getAlexaProfile() {
        return alexaProfile;
    }
}
