// Stand-in for the PayPal SDK's configuration: a billing service that is not rebuilt. It only
// carries the environment and client id to the stand-in service.
package com.paypal.android.sdk.payments;

import java.io.Serializable;

public class PayPalConfiguration implements Serializable {
    public static final String ENVIRONMENT_PRODUCTION = "live";

    private String mEnvironment;
    private String mClientId;

    public PayPalConfiguration environment(String environment) {
        mEnvironment = environment;
        return this;
    }

    public PayPalConfiguration clientId(String clientId) {
        mClientId = clientId;
        return this;
    }
}
