/*
 * Drives the buy-now purchase from the record screen's buy button through product info, the
 * address form, order confirmation and PaymentActivity to the OMS summary. Each test resets the
 * singletons, starts an OmsServer and points the app at it with the EULA already accepted.
 * tearDown stops the server and clears PaymentActivity's approval flag. OMS requests answer on
 * worker threads, so helpers wait with waitFor, which polls while idling the main looper. next()
 * follows each started intent by building the target screen from it.
 */
package com.cyveria.unbornheart.buynow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyveria.unbornheart.R;
import com.cyveria.unbornheart.RecordActivity;
import com.cyveria.unbornheart.Singletons;
import com.cyveria.unbornheart.UHApplication;
import com.cyveria.unbornheart.data.Common;
import com.cyveria.unbornheart.data.CountryList;
import com.cyveria.unbornheart.data.OrderInfo;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.OmsServer;

@RunWith(RobolectricTestRunner.class)
public class BuyNowTest {
    /**
     * Extra naming the screen the buy flow was opened from, compared against Class.toString() of
     * that screen.
     */
    private static final String LAUNCHER = "com.cyveria.unbornheart.BUYNOWLAUNCHER";
    private OmsServer mServer;

    /**
     * commit writes at once, so the server URL and EULA flag exist before any screen is built.
     */
    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        mServer = OmsServer.start();
        UHApplication.getInstance().getSharedPreferences("unbornheart", 0).edit()
                .putString(Common.PREFERENCE_KEY_OMS_URL, mServer.url()).putBoolean("EULA_FTU_ACCEPTED", true).commit();
    }

    /**
     * Clears approval so a payment approved in one test does not carry into the next.
     */
    @After
    public void tearDown() {
        mServer.stop();
        PaymentActivity.setNextPaymentApproved(false);
    }

    /**
     * Price 49 plus US shipping 5.95 gives the total of 54.95, and checkout is enabled once the
     * prices have loaded.
     */
    @Test
    public void buyNowShowsPriceShippingAndCountryFromOms() throws Exception {
        Activity info = productInfo();
        String price = text(info, R.id.buyNowProductInfo_price);
        assertTrue(price, price.contains("Price: USD 49\nShipping: USD 5.95 (United States)\nTotal: USD 54.95"));
        assertTrue(info.findViewById(R.id.buyNowProductInfo_buttonCheckOut).isEnabled());
    }

    /**
     * A closed store, and then a stopped server, each show their own price-line error and alert
     * note and leave checkout disabled.
     */
    @Test
    public void closedStoreOrServerDownShowsErrorAndNoCheckout() throws Exception {
        mServer.setStoreStatus("closed");
        checkProductInfoError(R.string.uh_str_buy_product_not_available, R.string.uh_str_buy_store_closed);
        mServer.stop();
        checkProductInfoError(R.string.uh_str_buy_error_get_product_price, R.string.uh_str_buy_note_airplane_mode);
    }

    /**
     * fill leaves the state unset, so checkout is still blocked. Picking Texas gives the button
     * its normal colour. An empty name, the email jane@ and the phone 555 each block it again
     * until their values are restored.
     */
    @Test
    public void addressFormStaysOnEmptyOrBadFields() throws Exception {
        Activity address = address();
        fill(address);
        // A US address needs a state from the picker.
        assertCheckoutStays(address);
        pick(address, R.id.buyNowAddress_state_list, "Texas");
        assertEquals(color(R.color.buy_now_button), checkout(address).getCurrentTextColor());
        assertStaysWith(address, R.id.buyNowAddress_name, "");
        assertStaysWith(address, R.id.buyNowAddress_email, "jane@");
        assertStaysWith(address, R.id.buyNowAddress_phone, "555");
        checkout(address).performClick();
        next(address, BuyNowOrderConfirmationActivity.class);
    }

    /**
     * Germany switches shipping to 9.90, so the total is 49 + 9.90 = 58.90. The state editor is
     * shown, and checkout proceeds without a picked state.
     */
    @Test
    public void countryChangeUpdatesShippingAndNeedsNoStateOutsideUs() throws Exception {
        Activity address = address();
        fill(address);
        pick(address, R.id.buyNowAddress_country, "Germany");
        String price = text(address, R.id.buyNowAddress_priceText);
        assertTrue(price, price.contains("Shipping: USD 9.90 (Airmail Europe)\nTotal: USD 58.90"));
        assertEquals(View.VISIBLE, address.findViewById(R.id.buyNowAddress_state_editor).getVisibility());
        checkout(address).performClick();
        next(address, BuyNowOrderConfirmationActivity.class);
    }

    /**
     * The OMS issues order number 10001. A payment that is not approved starts nothing and keeps
     * the screen, and it leaves the same number in OrderInfo.
     */
    @Test
    public void confirmationShowsOrderAndUnpaidPaymentStays() throws Exception {
        BuyNowOrderConfirmationActivity confirmation = confirmation();
        assertEquals("Order number: 10001\n", text(confirmation, R.id.buyNowOrderConfirmation_orderid));
        String person = text(confirmation, R.id.buyNowOrderConfirmation_person_data);
        assertTrue(person, person.startsWith("Name: Jane Doe\nAddress line 1: 1 Main St\nCity: Austin\nState / province: Texas\n"));
        pay(confirmation);
        assertNull(shadowOf(confirmation).getNextStartedActivity());
        assertFalse(confirmation.isFinishing());
        assertEquals("10001", OrderInfo.getInstance().nextOrderId);
    }

    /**
     * An approved payment uploads the order and reaches the thank-you title; the email button
     * stays hidden since nothing failed.
     */
    @Test
    public void approvedPaymentUploadsOrderAndThanks() throws Exception {
        BuyNowOrderConfirmationActivity confirmation = confirmation();
        PaymentActivity.setNextPaymentApproved(true);
        Activity summary = summaryAfterPayment(confirmation, R.string.uh_str_buy_thanksordering);
        assertTrue(text(summary, R.id.buyNowOrderSummary_description).startsWith("\nOrder number: 10001\n"));
        assertEquals(View.GONE, summary.findViewById(R.id.buyNowOrderSummary_button_send_email).getVisibility());
    }

    /**
     * The summary has already handled one DATAUPLOAD_OK. This test sends another from a worker
     * thread while the UI thread's own call is part way through setting the title, and the
     * description must still come out complete.
     */
    @Test
    public void statusArrivingWhileTheSummaryAppliesItsChangesWaitsForThem() throws Exception {
        PaymentActivity.setNextPaymentApproved(true);
        BuyNowOMSSummaryActivity summary = (BuyNowOMSSummaryActivity) summaryAfterPayment(confirmation(), R.string.uh_str_buy_thanksordering);
        // The upload worker's notification comes in while the UI thread sets the summary's title.
        Thread worker = new Thread(() -> summary.dataChanged(OrderInfo.OrderInfoObserver.NotifyType.DATAUPLOAD_OK, "OK"));
        ((TextView) summary.findViewById(R.id.buyNowOrderSummary_title)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Only the first title change starts the worker. The 200 ms join lets the worker
                // run while the UI thread is held inside the text change, and bounds the wait if
                // the worker needs that thread.
                if (worker.getState() == Thread.State.NEW) {
                    worker.start();
                    try {
                        worker.join(200);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        summary.dataChanged(OrderInfo.OrderInfoObserver.NotifyType.DATAUPLOAD_OK, "OK");
        // Waits for the worker to finish, then runs what it posted to the main thread before the
        // description is checked.
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(summary, R.id.buyNowOrderSummary_description).startsWith("\nOrder number: 10001\n"));
    }

    /**
     * The upload of this unissued number is refused, so the summary shows payment not received and
     * offers the email button.
     */
    @Test
    public void serverRefusalShowsFailureAndEmailButton() throws Exception {
        BuyNowOrderConfirmationActivity confirmation = confirmation();
        // An order number that the OMS never issued.
        OrderInfo.getInstance().nextOrderId = "999";
        PaymentActivity.setNextPaymentApproved(true);
        Activity summary = summaryAfterPayment(confirmation, R.string.uh_str_buy_payment_not_received);
        assertEquals(View.VISIBLE, summary.findViewById(R.id.buyNowOrderSummary_button_send_email).getVisibility());
    }

    /**
     * A stored order id with CreatedToOMS status sends the buy button straight to the summary,
     * tagged with the record screen as launcher. Its close button reads as a new order and
     * restarts at product info.
     */
    @Test
    public void nextVisitOpensOldOrderAndNewOrderStartsAgain() throws Exception {
        UHApplication.getInstance().getSharedPreferences(OrderInfo.PREFERENCE_FILENAME, 0).edit()
                .putString(OrderInfo.PREFERENCE_KEY_ORDERID, "10001")
                .putInt(OrderInfo.PREFERENCE_KEY_OMSSTATUS, OrderInfo.SendingStatus.CreatedToOMS.ordinal()).commit();
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
        record.findViewById(R.id.buyNowButton).performClick();
        Activity summary = next(record, BuyNowOMSSummaryActivity.class);
        assertEquals(RecordActivity.class.toString(), summary.getIntent().getStringExtra(LAUNCHER));
        assertEquals(summary.getString(R.string.uh_str_buy_thanksordering), text(summary, R.id.buyNowOrderSummary_title));
        Button newOrder = (Button) summary.findViewById(R.id.buyNowOrderSummary_button_close);
        assertEquals(summary.getString(R.string.uh_btn_buy_new_order), newOrder.getText().toString());
        newOrder.performClick();
        next(summary, BuyNowProductInfoActivity.class);
    }

    /**
     * Stopping the server after the number was issued makes the post-payment upload fail.
     */
    @Test
    public void omsDownFailsOrderNumberAndUpload() throws Exception {
        BuyNowOrderConfirmationActivity confirmation = confirmation();
        mServer.stop();
        PaymentActivity.setNextPaymentApproved(true);
        Activity summary = summaryAfterPayment(confirmation, R.string.uh_str_buy_payment_not_received);
        assertEquals(View.VISIBLE, summary.findViewById(R.id.buyNowOrderSummary_button_send_email).getVisibility());

        // The paid number is used up, so a new confirmation asks the OMS for another one.
        Activity again = Robolectric.buildActivity(BuyNowOrderConfirmationActivity.class).setup().get();
        waitFor(() -> text(again, R.id.buyNowOrderConfirmation_orderid).contains(again.getString(R.string.uh_str_buy_error_get_orderid)));
        assertFalse(again.findViewById(R.id.buyNowOrderConfirmation_button_checkout).isEnabled());
    }

    /**
     * Checks that the price line ends with the given error, checkout is disabled and the latest
     * alert carries the given note.
     */
    private void checkProductInfoError(int priceText, int note) throws Exception {
        Activity info = productInfo();
        assertTrue(text(info, R.id.buyNowProductInfo_price).endsWith(info.getString(priceText)));
        assertFalse(info.findViewById(R.id.buyNowProductInfo_buttonCheckOut).isEnabled());
        assertEquals(info.getString(note), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * The progress bar going away marks the end of the OMS price request.
     */
    private Activity productInfo() throws Exception {
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
        record.findViewById(R.id.buyNowButton).performClick();
        Activity info = next(record, BuyNowProductInfoActivity.class);
        waitFor(() -> info.findViewById(R.id.buyNowProductInfo_progressBar).getVisibility() == View.GONE);
        return info;
    }

    private Activity address() throws Exception {
        Activity info = productInfo();
        info.findViewById(R.id.buyNowProductInfo_buttonCheckOut).performClick();
        return next(info, BuyNowAddressActivity.class);
    }

    /**
     * Completes a valid US address and waits until the OMS has filled in the order number.
     */
    private BuyNowOrderConfirmationActivity confirmation() throws Exception {
        Activity address = address();
        fill(address);
        pick(address, R.id.buyNowAddress_state_list, "Texas");
        checkout(address).performClick();
        BuyNowOrderConfirmationActivity confirmation = next(address, BuyNowOrderConfirmationActivity.class);
        waitFor(() -> !text(confirmation, R.id.buyNowOrderConfirmation_orderid).isEmpty());
        return confirmation;
    }

    /** Pays through the PayPal stand-in and hands its answer back to the confirmation. */
    private void pay(Activity confirmation) {
        confirmation.findViewById(R.id.buyNowOrderConfirmation_button_checkout).performClick();
        Intent request = shadowOf(confirmation).getNextStartedActivity();
        // Only create() is run. The payment screen's result code and intent are read right after
        // and delivered as the confirmation's activity result.
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, request).create().get();
        shadowOf(confirmation).receiveResult(request, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
    }

    /**
     * Pays, follows to the summary and waits until its title equals the expected string.
     */
    private Activity summaryAfterPayment(Activity confirmation, int title) throws Exception {
        pay(confirmation);
        Activity summary = next(confirmation, BuyNowOMSSummaryActivity.class);
        waitFor(() -> text(summary, R.id.buyNowOrderSummary_title).equals(summary.getString(title)));
        return summary;
    }

    /**
     * Fills the text fields with valid values; the state is left to pick.
     */
    private static void fill(Activity address) {
        int[] ids = {R.id.buyNowAddress_name, R.id.buyNowAddress_address1, R.id.buyNowAddress_city,
                R.id.buyNowAddress_postalCode, R.id.buyNowAddress_phone, R.id.buyNowAddress_email};
        String[] values = {"Jane Doe", "1 Main St", "Austin", "78701", "5125550100", "jane@example.com"};
        for (int i = 0; i < ids.length; i++) {
            set(address, ids[i], values[i]);
        }
    }

    /**
     * Looks up the item's index in CountryList by name, using the country list for the country
     * picker and the state list otherwise, and clicks it in the newest alert dialog.
     */
    private static void pick(Activity address, int picker, String item) {
        address.findViewById(picker).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CountryList list = CountryList.getInstance();
        int index = picker == R.id.buyNowAddress_country ? list.getCountryIndex(item) : list.getStateIndex(item);
        shadowOf(dialog).clickOnItem(index);
    }

    /**
     * Restores the value that was there, so later checks start from a valid form.
     */
    private static void assertStaysWith(Activity address, int id, String bad) {
        String good = text(address, id);
        set(address, id, bad);
        assertCheckoutStays(address);
        set(address, id, good);
    }

    /**
     * A blocked checkout starts no activity and keeps the dimmed text colour.
     */
    private static void assertCheckoutStays(Activity address) {
        checkout(address).performClick();
        assertNull(shadowOf(address).getNextStartedActivity());
        assertEquals(color(R.color.buy_now_button_dimmed), checkout(address).getCurrentTextColor());
    }

    private static Button checkout(Activity address) {
        return (Button) address.findViewById(R.id.buyNowAddress_buttonCheckOut);
    }

    private static int color(int id) {
        return UHApplication.getInstance().getResources().getColor(id);
    }

    private static void set(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fails unless the next started intent targets type, then builds that screen from the intent
     * so its extras reach it.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the OMS worker threads answer and runs what they posted to the main thread. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper
        // between checks; the final assert fails if the condition never came true.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }
}
