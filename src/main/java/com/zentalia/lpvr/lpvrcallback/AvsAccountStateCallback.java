/*
 * Only onAccountValid carries a token, the current access token; onFailure carries the error from
 * the refresh.
 */
package com.zentalia.lpvr.lpvrcallback;

/**
 * Result of an account check: not signed in, a valid access token, or a failed refresh.
 */
public interface AvsAccountStateCallback {
    void onAccountNotLogin();

    void onAccountValid(String accessToken);

    void onFailure(Exception e);
}
