/*
 * Obtains, stores and refreshes OAuth tokens for the Alexa account against
 * LPAlexaAccount.TOKEN_URL, keeping them in the preferences from AvsUtils.getPreferences.
 * exchangeAuthCode trades an authorization code for tokens asynchronously. getAccessToken and
 * getAccessTokenForProfile return the stored access token while it is unexpired; otherwise they
 * refresh it synchronously on the calling thread, through refreshAccessToken with the stored
 * client id or refreshWithToken with the profile's id and secret. Every successful response goes
 * through saveTokens, which writes the four preference keys that getAuthState and clearTokens also
 * use. Refresh failures are retried by recursion and counted per thread in failureCount.
 */
package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.zentalia.lpvr.avslib.utils.AvsUtils;
import com.zentalia.lpvr.avslib.request.OkHttpManager;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class TokenManager {


    static void exchangeAuthCode(final Context context, @NonNull final String authCode, final AlexaProfile profile, @Nullable final TokenResponseCallback callback) {
        // The form body is concatenated by hand, so the code and credentials go out exactly as
        // given, and the redirect URI is the URL-decoded form of LPAlexaAccount.DEFAULT_URL.
        StringBuilder formBodyBuilder = new StringBuilder();
        try {
            formBodyBuilder.append("grant_type=authorization_code")
                    .append("&code=").append(authCode)
                    .append("&client_id=").append(profile.getClientId())
                    .append("&client_secret=").append(profile.getClientSecret())
                    .append("&redirect_uri=").append(URLDecoder.decode(LPAlexaAccount.DEFAULT_URL,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // If decoding fails, the pairs appended before the decode stay in the builder, so the
            // request is sent without redirect_uri.
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.
                parse("application/x-www-form-urlencoded"), formBodyBuilder.toString());
        Request request = new Request.Builder()
                .url(LPAlexaAccount.TOKEN_URL)
                .post(requestBody)
                .addHeader("Host", "api.amazon.com")
                .addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                .addHeader("Cache-Control", "no-cache")
                .build();

        // enqueue runs the call on OkHttp's dispatcher, so this method returns at once and the
        // callback methods below run on a background thread.
        OkHttpManager.getInstance().getTimeoutClient().newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                if (callback != null)
                    callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // A refused code is reported like a transport failure.
                    response.close();
                    if (callback != null)
                        callback.onError(new IOException("token exchange refused: " + response.code()));
                    return;
                }
                // The body is read in full as a string and mapped by Gson onto TokenResponse,
                // whose field names match the JSON keys.
                String jsonResponse = response.body().string();
                Log.i("AVS_TAG", "TokenManager : token response received");
                Gson gson = new Gson();
                TokenResponse tokenResponse = gson.fromJson(jsonResponse, TokenResponse.class);
                // An empty client id leaves any stored client_id_112017 untouched; see saveTokens.
                saveTokens(context, tokenResponse, "");

                if (callback != null)
                    callback.onSuccess(tokenResponse);
            }
        });
    }

    /**
     * This will get the old access token if its valid or uses the refresh token to get an access token
     */
    static void getAccessToken(@NonNull final Context context, @NonNull final AccessTokenCallback callback) {
        SharedPreferences sharedPreferences = AvsUtils.getPreferences(context.getApplicationContext());

        // There are three outcomes. A stored token whose expiry is still in the future is returned
        // at once. An expired one is refreshed with the stored refresh token and client id,
        // blocking this thread on the network. With no access token or no refresh token,
        // onTokenMissing is called.
        if (sharedPreferences.contains("access_token_112017")) {
            long expiresAt = sharedPreferences.getLong("token_expires_112017", 0);
            if (expiresAt > System.currentTimeMillis()) {
                callback.onToken(sharedPreferences.getString("access_token_112017", null));
                return;
            } else if (sharedPreferences.contains("refresh_token_112017")) {
                // The client id is present only if an earlier refreshAccessToken saved one;
                // otherwise the empty default is sent.
                String clientId = sharedPreferences.getString("client_id_112017", "");
                refreshAccessToken(sharedPreferences.getString("refresh_token_112017", ""), clientId, context, callback);
                return;
            }
        }
        callback.onTokenMissing();
        Log.e("onFailure", "getAccessToken");
    }

    /**
     * Shared by refreshAccessToken and refreshWithToken. It counts consecutive failures and resets
     * on any success and when a refresh gives up. A refresh retries on its own thread, so each
     * thread keeps its own count and concurrent refreshes do not spend each other's retries.
     */
    private static final ThreadLocal<Integer> failureCount = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    /**
     * Counts one more failure on this thread: true once there are 10, and the count starts over.
     */
    private static boolean failedTooOften() {
        // Example: with 9 failures stored, failures becomes 10, the stored count returns to 0 and
        // true is returned, so the tenth consecutive failure gives up.
        int failures = failureCount.get() + 1;
        failureCount.set(failures < 10 ? failures : 0);
        return failures >= 10;
    }

    /**
     * Refreshes with the stored client id and no client secret, using a blocking execute, so it
     * must run off the main thread and it calls the callback on the caller's thread. A non-2xx
     * response or an IOException calls this method again at once with the same arguments. After
     * ten consecutive failures onError receives an IllegalStateException instead.
     */
    static void refreshAccessToken(String refreshToken, String clientId, @NonNull final Context context,
                                   @NonNull final AccessTokenCallback callback) {

        // FormBody.Builder URL-encodes each name and value, unlike the hand-built bodies of
        // exchangeAuthCode and refreshWithToken.
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken);

        formBuilder.add("client_id", clientId);

        Request request = new Request.Builder()
                .url(LPAlexaAccount.TOKEN_URL)
                .post(formBuilder.build())
                .build();
        try {
            Response response = OkHttpManager.getInstance().getTimeoutClient().newCall(request).execute();

            if (response.isSuccessful()) {
                // Success clears this thread's failure count, so a later refresh starts with all
                // ten attempts.
                failureCount.set(0);
                String jsonResponse = response.body().string();
                Log.i("AVS_TAG", "TokenManager : token response received");
                Gson gson = new Gson();
                TokenResponse tokenResponse = gson.fromJson(jsonResponse, TokenResponse.class);
                // Passing clientId keeps client_id_112017 in step with the id this refresh worked
                // with.
                saveTokens(context, tokenResponse, clientId);
                callback.onToken(tokenResponse.access_token);
                // After the new token is saved and handed to the callback, LPAVSManager closes and
                // reopens its downchannel thread.
                LPAVSManager.getInstance(context).closeDownchannelThread();
                LPAVSManager.getInstance(context).openDownchannelThread();
            } else {
                response.close();
                if (failedTooOften())
                    callback.onError(new IllegalStateException("refresh "+"failure!"));
                else
                    refreshAccessToken( refreshToken, clientId, context, callback);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (failedTooOften())
                callback.onError(new IllegalStateException("refresh "+"failure!"));
            else
                refreshAccessToken( refreshToken, clientId, context, callback);
        }

    }

    /**
     * Uses the same cache check as getAccessToken, but an expired token is refreshed through
     * refreshWithToken with the profile's client id and secret rather than the stored client id.
     */
    static void getAccessTokenForProfile(@NonNull AlexaProfile profile, @NonNull final Context context, @NonNull final AccessTokenCallback callback) {
        SharedPreferences sharedPreferences = AvsUtils.getPreferences(context.getApplicationContext());

        if (sharedPreferences.contains("access_token_112017")) {
            long expiresAt = sharedPreferences.getLong("token_expires_112017", 0);
            if (expiresAt > System.currentTimeMillis()) {
                callback.onToken(sharedPreferences.getString("access_token_112017", null));
                return;
            } else if (sharedPreferences.contains("refresh_token_112017")) {
                refreshWithToken(profile, context, callback, sharedPreferences.getString("refresh_token_112017", ""));
                return;
            }
        }
        callback.onTokenMissing();
        Log.e("onFailure", "getAccessToken");
    }

    static int getAuthState(@NonNull final Context context) {
        SharedPreferences sharedPreferences = AvsUtils.getPreferences(context.getApplicationContext());
        // Returns VALID if an access token is stored and NOTLOGIN otherwise. Expiry is not checked.
        return sharedPreferences.contains("access_token_112017") ? LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID : LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN;
    }

    /**
     * Result of getAccessToken and getAccessTokenForProfile: onToken with a usable token, onError
     * after ten failed refreshes in a row, or onTokenMissing when nothing is stored.
     */
    public interface AccessTokenCallback {
        void onToken(String token);

        void onError(Exception e);

        void onTokenMissing();
    }

    /**
     * Blocking refresh that sends the profile's client id and secret in a hand-built form body;
     * retries, failure counting and the downchannel restart follow refreshAccessToken. It saves
     * with an empty client id, so client_id_112017 is left as it was.
     */
    private static void refreshWithToken(@NonNull AlexaProfile profile, @NonNull final Context context,
                                         @NonNull final AccessTokenCallback callback, String refreshToken) {
        StringBuilder formBodyBuilder = new StringBuilder();
        formBodyBuilder.append("grant_type=refresh_token")
                .append("&refresh_token=").append(refreshToken)
                .append("&client_id=").append(profile.getClientId())
                .append("&client_secret=").append(profile.getClientSecret());
        RequestBody requestBody = RequestBody.create(MediaType.
                        parse("application/x-www-form-urlencoded"),
                formBodyBuilder.toString());
        Request request = new Request.Builder()
                .url(LPAlexaAccount.TOKEN_URL)
                .post(requestBody)
                .addHeader("Host", "api.amazon.com")
                .addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                .addHeader("Cache-Control", "no-cache")
                .build();

        String jsonResponse;
        try {
            Response response = OkHttpManager.getInstance().getTimeoutClient().newCall(request).execute();
            if (response.isSuccessful()) {
                failureCount.set(0);
                jsonResponse = response.body().string();
                Log.i("AVS_TAG", "TokenManager : token response received");
                Gson gson = new Gson();
                TokenResponse tokenResponse = gson.fromJson(jsonResponse, TokenResponse.class);
                saveTokens(context, tokenResponse, "");
                callback.onToken(tokenResponse.access_token);
                LPAVSManager.getInstance(context).closeDownchannelThread();
                LPAVSManager.getInstance(context).openDownchannelThread();
            } else {
                response.close();
                if (failedTooOften())
                    callback.onError(new IllegalStateException("refresh "+"failure!"));
                else
                    refreshWithToken( profile, context, callback, refreshToken);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (failedTooOften())
                callback.onError(new IllegalStateException("refresh "+"failure!"));
            else
                refreshWithToken( profile, context, callback, refreshToken);
        }
    }

    /**
     * Writes the token pair, an expiry time in milliseconds, and the client id only when it is
     * non-empty. expires_in is taken as seconds and reduced by 600: for expires_in 3600 the expiry
     * is now + 3000 × 1000 ms, so callers refresh ten minutes before the server's limit. apply()
     * writes to disk asynchronously, but later reads of the preferences see the new values at
     * once.
     */
    private static void saveTokens(Context context, TokenResponse tokenResponse, String clientId) {
        SharedPreferences sharedPreferences = AvsUtils.getPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("access_token_112017", tokenResponse.access_token);
        editor.putString("refresh_token_112017", tokenResponse.refresh_token);
        long expiresAt = System.currentTimeMillis() + (tokenResponse.expires_in - 600) * 1000;
        editor.putLong("token_expires_112017", expiresAt);
        if (!TextUtils.isEmpty(clientId))
            editor.putString("client_id_112017", clientId);

        editor.apply();
    }

    /**
     * Removes all four token keys, after which getAccessToken reports onTokenMissing and
     * getAuthState returns NOTLOGIN.
     */
    static void clearTokens(Context context) {
        SharedPreferences sharedPreferences = AvsUtils.getPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("access_token_112017");
        editor.remove("refresh_token_112017");
        editor.remove("client_id_112017");
        editor.remove("token_expires_112017");
        editor.apply();
    }

    /**
     * Gson target for the token endpoint's JSON; the field names must stay equal to the JSON keys
     * for the mapping to fill them.
     */
    public static class TokenResponse {
        public String token_type;
        long expires_in;
        String access_token;
        String refresh_token;
    }

    /**
     * Result of exchangeAuthCode, delivered on OkHttp's callback thread; onError covers both
     * network failures and non-2xx replies.
     */
    public interface TokenResponseCallback {
        void onSuccess(TokenResponse tokenResponse);

        void onError(Exception e);
    }

}
