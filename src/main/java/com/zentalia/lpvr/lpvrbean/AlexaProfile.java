/*
 * Holds the product's three registration strings, fixed at construction and only read afterwards;
 * nothing checks them, so null or empty values pass through.
 */
package com.zentalia.lpvr.lpvrbean;

/**
 * The product's Login with Amazon registration: client id, client secret and product id.
 */
public class AlexaProfile {
    private String clientId;
    private String clientSecret;
    private String productId;

    public AlexaProfile(String clientId, String clientSecret, String productId) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.productId = productId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getProductId() {
        return productId;
    }
}
