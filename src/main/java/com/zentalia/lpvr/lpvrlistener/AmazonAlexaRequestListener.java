/*
 * Three outcomes of the consent page; only onSuccess yields the code, and only onFailure yields an
 * exception.
 */
package com.zentalia.lpvr.lpvrlistener;

/**
 * Result of the consent page: the authorization code, a denial, or a failure.
 */
public interface AmazonAlexaRequestListener {
    void onSuccess(String code);

    void onCancel();

    void onFailure(Exception e);
}
