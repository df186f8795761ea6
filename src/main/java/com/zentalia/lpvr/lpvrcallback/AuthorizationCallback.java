/*
 * Of the three outcomes only onError carries detail: the exception behind the failure.
 */
package com.zentalia.lpvr.lpvrcallback;

/**
 * Outcome of a sign-in: the account holds tokens, the user declined, or it failed.
 */
public interface AuthorizationCallback {
    void onSuccess();

    void onError(Exception e);

    void onCancel();
}
