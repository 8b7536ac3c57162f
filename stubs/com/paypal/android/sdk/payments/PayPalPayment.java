// Stand-in for the PayPal SDK's payment request: the amount, currency and item of one sale.
package com.paypal.android.sdk.payments;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayPalPayment implements Serializable {
    public static final String PAYMENT_INTENT_SALE = "sale";

    final BigDecimal mAmount;
    final String mCurrency;
    final String mShortDescription;
    final String mIntent;

    public PayPalPayment(BigDecimal amount, String currency, String shortDescription, String paymentIntent) {
        mAmount = amount;
        mCurrency = currency;
        mShortDescription = shortDescription;
        mIntent = paymentIntent;
    }
}
