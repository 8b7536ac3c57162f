// Stand-in for the PayPal SDK's payment screen: a billing service that is not rebuilt. It
// answers unpaid (RESULT_CANCELED); only a test's own call to setNextPaymentApproved makes the
// next payment come back approved, with a confirmation in PayPal's JSON form.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class PaymentActivity extends Activity {
    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    public static final int RESULT_EXTRAS_INVALID = 2;

    private static boolean sNextPaymentApproved;

    public static void setNextPaymentApproved(boolean approved) {
        sNextPaymentApproved = approved;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PayPalPayment payment = (PayPalPayment) getIntent().getSerializableExtra(EXTRA_PAYMENT);
        if (payment == null) {
            setResult(RESULT_EXTRAS_INVALID);
        } else if (sNextPaymentApproved) {
            sNextPaymentApproved = false;
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation(confirmation(payment)));
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        // Finishes at once with no screen, whereas in PayPal's SDK the buyer logs in and confirms.
        finish();
    }

    private static String confirmation(PayPalPayment payment) {
        try {
            JSONObject response = new JSONObject()
                    .put("id", "PAY-" + UUID.randomUUID())
                    .put("state", "approved")
                    .put("intent", payment.mIntent);
            JSONObject details = new JSONObject()
                    .put("amount", payment.mAmount.toPlainString())
                    .put("currency_code", payment.mCurrency)
                    .put("short_description", payment.mShortDescription);
            return new JSONObject()
                    .put("response_type", "payment")
                    .put("response", response)
                    .put("payment", details)
                    .toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
