/*
 * Shows the final order summary, gets an order id from the order service through the shared
 * OrderInfo, and hands the sale to PayPal. onCreate registers this activity as an OrderInfo
 * observer, asks for a new order id, fills the static texts and starts PayPalService with the
 * static config. dataChanged then queues view changes on a ViewUpdater and posts it to the UI
 * thread. Checkout is enabled only after an ORDERID notice, and checkoutClicked also needs a
 * non-empty nextOrderId before it launches PaymentActivity. On a confirmed payment,
 * onActivityResult moves nextOrderId into orderId, saves OrderInfo and opens
 * BuyNowOMSSummaryActivity.
 */
package com.cyveria.unbornheart.buynow;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyveria.unbornheart.DLog;
import com.cyveria.unbornheart.R;
import com.cyveria.unbornheart.UHApplication;
import com.cyveria.unbornheart.data.Common;
import com.cyveria.unbornheart.data.OrderInfo;
import com.cyveria.unbornheart.data.OrderInfo.OrderInfoObserver;
import com.cyveria.unbornheart.data.OrderInfo.OrderInfoObserver.NotifyType;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;

import org.json.JSONException;

/**
 This activity shows the final details of the order.
 */
public class BuyNowOrderConfirmationActivity extends Activity implements OrderInfoObserver {

    /**
     * Shared singleton: this screen reads the price and currency from it and writes the PayPal
     * confirmation and the order ids into it.
     */
    private OrderInfo mOrderInfo;
    /**
     * One batch object reused for every notice; run() empties its queues, so each dataChanged call
     * posts only its own changes.
     */
    private ViewUpdater mUpdater;

    private static final String SCREEN_LABEL = "BuyNow OrderSummary view";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buynoworderconfirmation);

        TextView orderIdText = (TextView) findViewById(R.id.buyNowOrderConfirmation_orderid);
        // Starts blank, so no id text shows until an ORDERID or ORDERID_ERROR notice fills it.
        orderIdText.setText("");

        mUpdater = new ViewUpdater(this);
        mOrderInfo = OrderInfo.getInstance();
        // The observer is registered before the request so that the reply from
        // getNewOrderIdFromOMS reaches dataChanged. It is removed in onDestroy, or earlier after a
        // successful payment.
        mOrderInfo.addObserver(this);
        mOrderInfo.getNewOrderIdFromOMS();

        setupUiTexts();

        // The service gets the static config before any PaymentActivity can launch, and onDestroy
        // stops it again.
        Intent intent = new Intent(this, PayPalService.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        startService(intent);

        UHApplication.getTracker().set("&cd", SCREEN_LABEL);
    }

    @Override
    protected void onDestroy() {
        mOrderInfo.removeObserver(this);
        // Stop service when done
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }

    public void checkoutClicked(View aView) {
        // An empty nextOrderId means no id has arrived yet, or that a finished payment has already
        // used it, so the click does nothing.
        if (!mOrderInfo.nextOrderId.isEmpty()) {
            // A sale intent means PayPal takes the payment at once; the amount is
            // OrderInfo.totalPrice() in OrderInfo.currency.
            PayPalPayment thingToBuy = new PayPalPayment(new BigDecimal(mOrderInfo.totalPrice()),
                    mOrderInfo.currency,
                    getResources().getString(R.string.uh_str_buy_item_name),
                    PayPalPayment.PAYMENT_INTENT_SALE);

            Intent intent = new Intent(this, PaymentActivity.class);

            intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);

            // Request code 0 is never checked, because onActivityResult handles only this one
            // launch.
            startActivityForResult(intent, 0);
            UHApplication.createGoogleAnalyticsEvent("buy_now", "order_summary_start_paypal");
        }
    }

    public void backClicked(View view) {
        onBackPressed();
    }

    public void termsClicked(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Common.getTermsUrl()));
        startActivity(browserIntent);
    }

    public void privacyClicked(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Common.getPrivacyUrl()));
        startActivity(browserIntent);
    }

    /**
     * OrderInfo calls this, and it may not run on the UI thread, so views are only queued here and
     * changed later in mUpdater.run(). A notice type other than the two handled below still
     * disables and dims the checkout button and leaves the progress bar showing.
     */
    @Override
    public void dataChanged(NotifyType aType, String aValue) {
        boolean buttonEnabled = false;
        boolean hideProgress = false;
        // ORDERID shows the id in black, enables checkout and hides the progress bar.
        // ORDERID_ERROR shows red text and a dialog, hides the progress bar and leaves checkout
        // disabled.
        if (aType == NotifyType.ORDERID) {

            String idStr = getString(R.string.uh_str_buy_ordernumber) + ": " + aValue + "\n";
            TextView idText = (TextView) findViewById(R.id.buyNowOrderConfirmation_orderid);
            mUpdater.addNormalText(idText, idStr);

            buttonEnabled = true;
            hideProgress = true;
        } else if (aType == NotifyType.ORDERID_ERROR) {

            String idStr = getString(R.string.uh_str_buy_ordernumber) + ": " + getString(R.string.uh_str_buy_error_get_orderid) + "\n";
            TextView idText = (TextView) findViewById(R.id.buyNowOrderConfirmation_orderid);
            mUpdater.addErrorText(idText, idStr);

            mUpdater.addErrorNote(getString(R.string.uh_str_buy_connect_oms_failed),
                    getString(R.string.uh_str_buy_note_airplane_mode),
                    getString(R.string.ok_text));
            hideProgress = true;
        }

        // Queued for every notice, so the button state always follows the latest notice type.
        Button checkoutButton = (Button) findViewById(R.id.buyNowOrderConfirmation_button_checkout);
        mUpdater.addButtonEnabled(checkoutButton, buttonEnabled);

        if (hideProgress) {
            mUpdater.addVisibilityChange(findViewById(R.id.buyNowOrderConfirmation_progressBar), View.GONE);
        }

        runOnUiThread(mUpdater);
    }

    /**
     * Static, so all instances share one configuration, set to PayPal's production environment.
     */
    private static PayPalConfiguration config = new PayPalConfiguration().
                    environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION).

            clientId("YOUR_PAYPAL_CLIENT_ID");

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with a non-null confirmation advances the order; any other result leaves
        // OrderInfo unchanged.
        if (resultCode == Activity.RESULT_OK) {
            PaymentConfirmation confirm =
                    data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
            if (confirm != null) {
                try {
                    // Pretty-printed with an indent of 2. If this throws, nothing has yet been
                    // assigned, so the order state stays as it was.
                    String paypalResponse = confirm.toJSONObject().toString(2);
                    mOrderInfo.paypalConfirmation = paypalResponse;
                    // The id moves from pending to placed. Clearing nextOrderId makes a later
                    // checkoutClicked a no-op, so this screen cannot pay the same id twice.
                    mOrderInfo.orderId = mOrderInfo.nextOrderId;
                    mOrderInfo.nextOrderId = "";
                    // Saved before leaving, so the summary screen and later launches see the paid
                    // order.
                    mOrderInfo.saveToSettings();
                    Intent intent = new Intent(this, BuyNowOMSSummaryActivity.class);
                    // The value is the class's toString(), e.g. "class
                    // com.cyveria.unbornheart.buynow.BuyNowOrderConfirmationActivity".
                    intent.putExtra("com.cyveria.unbornheart.BUYNOWLAUNCHER", BuyNowOrderConfirmationActivity.class.toString());
                    startActivity(intent);
                    // Detached here so that further OrderInfo notices no longer update this
                    // screen; onDestroy removes it again.
                    mOrderInfo.removeObserver(this);
                    UHApplication.createGoogleAnalyticsEvent("buy_now", "paypal_ok");
                } catch (JSONException e) {

                    DLog.log("paymentExample: an extremely unlikely failure occurred: " + e);
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // nextOrderId is kept, so the user can press checkout again and retry with the same
            // id.
            DLog.log("paymentExample: The user canceled.");
            UHApplication.createGoogleAnalyticsEvent("buy_now", "paypal_cancel");
        } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
            DLog.log("paymentExample: An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
        }
    }

    /**
     * Runs once from onCreate, on the UI thread, so it sets the views directly instead of through
     * mUpdater. Person data and product text come from OrderInfo as it stands at creation.
     */
    private void setupUiTexts() {
        TextView personData = (TextView) findViewById(R.id.buyNowOrderConfirmation_person_data);
        personData.setText(mOrderInfo.getOrderAsString(this));

        TextView shippingMethod = (TextView) findViewById(R.id.buyNowOrderConfirmation_shipping_description);
        shippingMethod.setText(mOrderInfo.getProductInfoString(this));

        TextView taxDescription = (TextView) findViewById(R.id.buyNowOrderConfirmation_tax_description);
        taxDescription.setText(getResources().getString(R.string.uh_str_buy_includes_vat_eu)
                + " " + getResources().getString(R.string.uh_str_buy_import_duties_and_taxes) + "\n");

        Button privacyButon = (Button) findViewById(R.id.buyNowOrderConfirmation_button_privacy);
        SpannableString privacyStr = new SpannableString(getResources().getString(R.string.uh_btn_buy_privacy));
        // The underline spans the whole label, from 0 to length, with no span flags.
        privacyStr.setSpan(new UnderlineSpan(), 0, privacyStr.length(), 0);
        privacyButon.setText(privacyStr);

        Button termsButton = (Button) findViewById(R.id.buyNowOrderConfirmation_button_terms);
        SpannableString termsString = new SpannableString(getResources().getString(R.string.uh_btn_buy_terms));
        termsString.setSpan(new UnderlineSpan(), 0, termsString.length(), 0);
        termsButton.setText(termsString);
    }
}
