/*
 * Holds one buyer's shipping address, price and order state as a process-wide singleton, mirrors
 * its fields to a private preferences file, and talks to the order service over HTTP on background
 * threads. The constructor loads saved values. UI code then edits the public fields, calls
 * saveToSettings, fetches an order number with getNewOrderIdFromOMS and submits the order with
 * uploadNewOrderToOMS. Results reach registered observers through notifyObservers, often from the
 * worker thread. The text methods format the same fields for screens and for a fallback e-mail
 * body, which is built when an upload fails and is saved along with the status.
 */
package com.cyveria.unbornheart.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Patterns;

import com.cyveria.unbornheart.DLog;
import com.cyveria.unbornheart.R;
import com.cyveria.unbornheart.UHApplication;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo {

    /**
     * Saved by ordinal in saveToSettings and read back with fromInteger, so reordering or
     * inserting constants changes the meaning of values already stored on a device.
     */
    public enum SendingStatus {
        NotSent,
        Sending,
        CreatedToOMS,
        CreationFailed,
        ;

        /**
         * Maps a stored ordinal back to a constant: 0 gives NotSent, and any value outside 0 to 3
         * throws ArrayIndexOutOfBoundsException instead of falling back.
         */
        public static SendingStatus fromInteger(int x) {
            return values()[x];
        }
    }

    /**
     * Name of the private SharedPreferences file that both loadFromSettings and saveToSettings
     * use; the keys below are entries in it.
     */
    public static final String PREFERENCE_FILENAME = "orderdata";
    public static final String PREFERENCE_KEY_NAME = "NAME";
    public static final String PREFERENCE_KEY_ADDRESS1 = "ADDRESS1";
    public static final String PREFERENCE_KEY_ADDRESS2 = "ADDRESS2";
    public static final String PREFERENCE_KEY_CITY = "CITY";
    public static final String PREFERENCE_KEY_COUNTRY = "COUNTRY";
    public static final String PREFERENCE_KEY_STATE = "STATE";
    public static final String PREFERENCE_KEY_STATECODE = "STATECODE";
    public static final String PREFERENCE_KEY_COUNTRYCODE = "COUNTRYCODE";

    public static final String PREFERENCE_KEY_POSTALCODE = "POSTALCODE";
    public static final String PREFERENCE_KEY_PHONE = "PHONE";
    public static final String PREFERENCE_KEY_EMAIL = "EMAIL";
    public static final String PREFERENCE_KEY_ORDERID = "ORDERID";
    public static final String PREFERENCE_KEY_PRICE = "PRICE";
    public static final String PREFERENCE_KEY_CURRENCY = "CURRENCY";
    public static final String PREFERENCE_KEY_SHIPPINGMETHOD = "SHIPPINGMETHOD";
    public static final String PREFERENCE_KEY_SHIPPINGPRICE = "SHIPPINGPRICE";

    public static final String PREFERENCE_KEY_PAYPALCONFIRMATION = "PAYPALCONFIRMATION";

    /**
     * The stored key text differs from the constant's name, and changing it would orphan status
     * already saved on devices.
     */
    public static final String PREFERENCE_KEY_OMSSTATUS = "OMSSSTATUS";
    public static final String PREFERENCE_KEY_MAILBODY = "MAILBODY";

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static OrderInfo mSingleton = null;
    /**
     * A copy-on-write list lets worker threads iterate in notifyObservers while UI code adds or
     * removes observers.
     */
    private CopyOnWriteArrayList<OrderInfoObserver> mObserverList;

    /**
     * Order number fetched from the service. loadFromSettings resets it to "" and saveToSettings
     * never writes it, so a cached value lasts only until the next reload or process restart.
     */
    public String nextOrderId;
    public String name;
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String stateCode;
    public String postalCode;
    public String country;
    public String countryCode;
    public String phone;
    public String email;
    public String orderId;
    /**
     * Saved as a float, so a reload can change the value slightly: 19.99 comes back as about
     * 19.9899997711.
     */
    public double price; // exc shipping
    public String currency;
    public String shippingMethod;
    public double shippingPrice;

    public String paypalConfirmation;
    
    /**
     * A fresh preferences file gives NotSent. uploadNewOrderToOMS moves it to Sending and then to
     * CreatedToOMS or CreationFailed.
     */
    public SendingStatus omsStatus;
    /**
     * Fallback order text. It is cleared when an upload starts and filled by
     * createOrderAsStringForEmailSending when creation fails.
     */
    public String mailBody;

    // OMS communicating
    public static final String OMS_KEY_ORDERID = "number";

    /**
     * For ORDERID, value is the order number. For DATAUPLOAD_OK it is the service's verification
     * text. For DATAUPLOAD_ERROR it is the service's error text, or null after an exception. For
     * ORDERID_ERROR it is null.
     */
    public interface OrderInfoObserver {
        public static enum NotifyType {
            DATAUPLOAD_OK, DATAUPLOAD_ERROR, ORDERID, ORDERID_ERROR,
        }

        public void dataChanged(NotifyType type, String value);
    }

    public static OrderInfo getInstance() {
        if (mSingleton == null) {
            mSingleton = new OrderInfo();
        }

        return mSingleton;
    }

    /**
     * loadFromSettings reads only preferences, so it can run before the observer list exists.
     */
    private OrderInfo() {
        loadFromSettings();
        mObserverList = new CopyOnWriteArrayList<OrderInfoObserver>();
    }

    /**
     * A fresh load sets orderId to "", so an order counts as old only once a non-empty id has been
     * saved.
     */
    public boolean oldOrderExists() {
        if (orderId.isEmpty() == false) {
            return true;
        }

        return false;
    }

    /**
     * Checks every rule without returning early, and needs all fields non-null, which
     * loadFromSettings ensures by defaulting to "". The phone needs at least four characters, so
     * "123" fails and "1234" passes. address2 and stateCode are optional.
     */
    public boolean isReadyForSending() {
        boolean result = true;
        if (name.isEmpty()) {
            result = false;
        }
        if (address1.isEmpty()) {
            result = false;
        }
        if (city.isEmpty()) {
            result = false;
        }
        if (phone.length() < 4) {
            result = false;
        }
        if (postalCode.isEmpty()) {
            result = false;
        }

        if (country.isEmpty()) {
            result = false;
        } else {
            // A state is required only when the country code is "US" in any case. Country code
            // "us" with an empty state fails, while "CA" with an empty state passes.
            if (countryCode.equalsIgnoreCase("US")) {
                if (state.isEmpty()) {
                    result = false;
                }
            }
        }

        if (email.isEmpty()) {
            result = false;
        } else if (isValidEmail(email) == false) {
            result = false;
        }

        return result;
    }
    
    /**
     * Removing first keeps each observer in the list at most once, so adding the same instance
     * twice still gives one callback per event.
     */
    public void addObserver (OrderInfoObserver observer) {
        removeObserver(observer);
        mObserverList.add(observer);
    }
    
    /**
     * Matches by reference, not equals, scanning from the end. If the observer is absent the loop
     * ends with i at -1 and nothing is removed.
     */
    public void removeObserver (OrderInfoObserver observer) {
        int i;
        for (i = mObserverList.size() - 1; i >= 0; i--) {
            if (observer == mObserverList.get(i)) {
                break;
            }
        }
        
        if (i >= 0) {
            mObserverList.remove(i);
        }
    }
    
    /**
     * Also runs on the worker threads started below, so dataChanged may run off the main thread.
     * The loop walks a snapshot of the list, so observers may be added or removed meanwhile.
     */
    private void notifyObservers (final OrderInfoObserver.NotifyType type, final String value) {
        for (OrderInfoObserver observer : mObserverList) {
            observer.dataChanged(type, value);
        }
    }
    
    /**
     * Goods price plus shipping, e.g. 49 + 5.5 = 54.5.
     */
    public double totalPrice() {
        return price + shippingPrice;
    }

    // WEB COMMUNICATIONS /////////////////////////////////////////////////////
    public void loadFromSettings() {
        // Overwrites every field from the preferences file and discards unsaved edits. Missing
        // keys become "" or 0, and a missing status becomes NotSent.
        final UHApplication app = UHApplication.getInstance();
        SharedPreferences settings = app.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);

        name = settings.getString(PREFERENCE_KEY_NAME, "");
        address1 = settings.getString(PREFERENCE_KEY_ADDRESS1, "");
        address2 = settings.getString(PREFERENCE_KEY_ADDRESS2, "");
        city = settings.getString(PREFERENCE_KEY_CITY, "");
        state = settings.getString(PREFERENCE_KEY_STATE, "");
        stateCode = settings.getString(PREFERENCE_KEY_STATECODE, "");
        postalCode = settings.getString(PREFERENCE_KEY_POSTALCODE, "");
        country = settings.getString(PREFERENCE_KEY_COUNTRY, "");
        countryCode = settings.getString(PREFERENCE_KEY_COUNTRYCODE, "");
        phone = settings.getString(PREFERENCE_KEY_PHONE, "");
        email = settings.getString(PREFERENCE_KEY_EMAIL, "");
        orderId = settings.getString(PREFERENCE_KEY_ORDERID, "");
        price = settings.getFloat(PREFERENCE_KEY_PRICE, 0);
        currency = settings.getString(PREFERENCE_KEY_CURRENCY, "");
        shippingMethod = settings.getString(PREFERENCE_KEY_SHIPPINGMETHOD, "");
        shippingPrice = settings.getFloat(PREFERENCE_KEY_SHIPPINGPRICE, 0);
        paypalConfirmation = settings.getString(PREFERENCE_KEY_PAYPALCONFIRMATION, "");

        // A stored int out of range throws here. Because the constructor calls this method, that
        // exception would also escape getInstance.
        omsStatus = SendingStatus.fromInteger(settings.getInt(PREFERENCE_KEY_OMSSTATUS, 0));
        mailBody = settings.getString(PREFERENCE_KEY_MAILBODY, "");
        // The fetched order number is cleared on every reload, so the next getNewOrderIdFromOMS
        // asks the service again.
        nextOrderId = "";
    }

    public void saveToSettings() {
        // Writes every field except nextOrderId, narrowing both prices to float. apply updates the
        // in-memory preferences at once and writes the file in the background.
        final UHApplication app = UHApplication.getInstance();
        SharedPreferences settings = app.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFERENCE_KEY_NAME, name);
        editor.putString(PREFERENCE_KEY_ADDRESS1, address1);
        editor.putString(PREFERENCE_KEY_ADDRESS2, address2);
        editor.putString(PREFERENCE_KEY_CITY, city);
        editor.putString(PREFERENCE_KEY_STATE, state);
        editor.putString(PREFERENCE_KEY_STATECODE, stateCode);
        editor.putString(PREFERENCE_KEY_POSTALCODE, postalCode);
        editor.putString(PREFERENCE_KEY_COUNTRY, country);
        editor.putString(PREFERENCE_KEY_COUNTRYCODE, countryCode);
        editor.putString(PREFERENCE_KEY_PHONE, phone);
        editor.putString(PREFERENCE_KEY_EMAIL, email);
        editor.putString(PREFERENCE_KEY_ORDERID, orderId);
        editor.putFloat(PREFERENCE_KEY_PRICE, (float) price);
        editor.putString(PREFERENCE_KEY_SHIPPINGMETHOD, shippingMethod);
        editor.putString(PREFERENCE_KEY_CURRENCY, currency);
        editor.putFloat(PREFERENCE_KEY_SHIPPINGPRICE, (float) shippingPrice);
        editor.putString(PREFERENCE_KEY_PAYPALCONFIRMATION, paypalConfirmation);

        editor.putInt(PREFERENCE_KEY_OMSSTATUS, omsStatus.ordinal());
        editor.putString(PREFERENCE_KEY_MAILBODY, mailBody);
        editor.apply();
    }

    public void getNewOrderIdFromOMS () {
        // A cached number skips the request and notifies at once on the caller's thread. Otherwise
        // the result arrives later on a new thread.
        if (nextOrderId.isEmpty()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpClient client = new DefaultHttpClient();
                        String urlstr = Common.OmsGetOrderIdUrl();
                        HttpGet get = new HttpGet(urlstr);
                        HttpResponse httpResponse = client.execute(get);

                        HttpEntity responseEntity = httpResponse.getEntity();

                        // A null entity sends no notification, so observers get neither ORDERID
                        // nor ORDERID_ERROR.
                        if (responseEntity != null) {
                            String jsonStr = EntityUtils.toString(responseEntity);
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            // A missing "number" key throws JSONException, which the catch below
                            // reports as ORDERID_ERROR.
                            nextOrderId = jsonObject.getString(OrderInfo.OMS_KEY_ORDERID);
                            notifyObservers(OrderInfoObserver.NotifyType.ORDERID, nextOrderId);
                        }
                    } catch (Exception e) {
                        DLog.log("OrderInfo getNextId error: " + e.getMessage());

                        UHApplication.createGoogleAnalyticsEvent("buy_now", "order_summary_get_next_order_id_failed");
                        notifyObservers(OrderInfoObserver.NotifyType.ORDERID_ERROR, null);
                    }
                }
            });
            thread.start();
        } else {
            notifyObservers(OrderInfoObserver.NotifyType.ORDERID, nextOrderId);
        }
    }

    public void uploadNewOrderToOMS() {
        // The status and the empty mail body are saved before the thread starts. If the process
        // dies mid-request, the stored status stays Sending.
        omsStatus = SendingStatus.Sending;
        mailBody = "";
        saveToSettings();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient client = new DefaultHttpClient();
                    String urlstr = Common.OmsPostNewOrderUrl();

                    HttpPost httppost = new HttpPost(urlstr);
                    // The payload is built on the worker thread from the field values at that
                    // moment.
                    String jsonStr = createPostData();
                    httppost.setEntity(new StringEntity(jsonStr, "UTF-8"));
                    httppost.setHeader("Accept", "application/json");
                    httppost.setHeader("Content-type", "application/json");
                    HttpResponse httpResponse = client.execute(httppost);
                    HttpEntity responseEntity = httpResponse.getEntity();

                    // The response body must be JSON; any other body throws and is handled as a
                    // failed upload in the catch.
                    if (httpResponse != null) {
                        jsonStr = EntityUtils.toString(responseEntity);
                        JSONObject jsonObject = new JSONObject(jsonStr);

                        // An "error" key takes priority. The status becomes CreationFailed, the
                        // e-mail body is prepared, and the error text goes to observers.
                        if (jsonObject.has("error")) {
                            String error = jsonObject.getString("error");
                            omsStatus = SendingStatus.CreationFailed;
                            createOrderAsStringForEmailSending();
                            notifyObservers(OrderInfoObserver.NotifyType.DATAUPLOAD_ERROR, error);
                        } else {
                            // Without an error key the response must carry paymentVerification, or
                            // the catch runs. Only "OK", in any case, counts as created. Any other
                            // value still sends DATAUPLOAD_OK and passes the value on, so
                            // observers can tell the difference.
                            String paymentVerification = jsonObject.getString("paymentVerification");
                            if (paymentVerification.equalsIgnoreCase("OK")) {
                                omsStatus = SendingStatus.CreatedToOMS;
                            } else {
                                omsStatus = SendingStatus.CreationFailed;
                                createOrderAsStringForEmailSending();
                            }
                            notifyObservers(OrderInfoObserver.NotifyType.DATAUPLOAD_OK, paymentVerification);
                        }
                        // Runs after observers were notified, so an observer that reads the
                        // preferences file during its callback sees the previously saved status.
                        saveToSettings();
                    }
                } catch (Exception e) {
                    // Network, parse and missing-key failures all end here. The status becomes
                    // CreationFailed and the e-mail fallback is saved before observers get
                    // DATAUPLOAD_ERROR with a null message.
                    omsStatus = SendingStatus.CreationFailed;
                    createOrderAsStringForEmailSending();
                    saveToSettings();
                    notifyObservers(OrderInfoObserver.NotifyType.DATAUPLOAD_ERROR, null);
                }
            }

        });
        thread.start();
    }

    /**
     * Required fields are always sent, even when empty, while empty address2, state and stateCode
     * are left out. Prices go as strings, so 49.0 becomes "49.0".
     */
    private String createPostData() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.accumulate("name", name);
            jsonObject.accumulate("address1", address1);
            if (address2.isEmpty() == false) {
                jsonObject.accumulate("address2", address2);
            }
            jsonObject.accumulate("city", city);
            if (state.isEmpty() == false) {
                jsonObject.accumulate("state", state);
            }
            if (stateCode.isEmpty() == false) {
                jsonObject.accumulate("stateCode", stateCode);
            }
            jsonObject.accumulate("postalCode", postalCode);
            jsonObject.accumulate("country", country);
            jsonObject.accumulate("countryCode", countryCode);
            jsonObject.accumulate("phone", phone);
            jsonObject.accumulate("email", email);
            jsonObject.accumulate("orderId", orderId);
            jsonObject.accumulate("shippingMethod", shippingMethod);
            jsonObject.accumulate("shippingPrice", String.valueOf(shippingPrice));
            jsonObject.accumulate("price", String.valueOf(price));
            jsonObject.accumulate("currency", currency);
            // paypalConfirmation must hold JSON object text; when it is empty, {} is sent.
            JSONObject confirmationJsonObj = new JSONObject();
            if (paypalConfirmation.isEmpty() == false) {
                confirmationJsonObj = new JSONObject(paypalConfirmation);
            }
            jsonObject.accumulate("payPalConfirmation", confirmationJsonObj);
            jsonObject.accumulate("clientId", "YOUR_OMS_CLIENT_ID");
        } catch (JSONException e) {
        }

        // A JSONException, for example from unparseable confirmation text, is swallowed, and the
        // object is sent with only the keys added before it.
        return jsonObject.toString();
    }

    // TEXT OUTPUT METHODS /////////////////////////////////////////////////////
    public String getProductInfoString(final Context context) {
        // Lines are joined with '\n' and the text ends with one; labels come from string
        // resources.
        String result = context.getString(R.string.uh_str_buy_item_name) + '\n';
        result += context.getString(R.string.uh_str_buy_price) + ": ";
        result += priceAsString(price);
        result += '\n';
        result += shippingPriceAsString(context, false);
        result += '\n';
        result += context.getString(R.string.uh_str_buy_total) + ": " + priceAsString(totalPrice());
        result += "\n" + context.getString(R.string.uh_str_buy_delivery_method) + ": " + shippingMethod;
        result += "\n";

        return result;
    }

    /**
     * Like getProductInfoString but without the item name or delivery line, and the shipping line
     * carries the method in parentheses.
     */
    public String getPriceString(final Context context) {
        String result = context.getString(R.string.uh_str_buy_price) + ": ";
        result += priceAsString(price);
        result += '\n';
        result += shippingPriceAsString(context, true);
        result += '\n';
        result += context.getString(R.string.uh_str_buy_total) + ": " + priceAsString(totalPrice());

        return result;
    }

    public String getPriceShippingCountryString(final Context context) {
        String result = context.getString(R.string.uh_str_buy_price) + ": ";
        result += priceAsString(price);
        result += '\n';
        // The country in parentheses follows the shipping amount or the free-shipping label.
        result += shippingPriceAsString(context, false) + " (" + country + ")";
        result += '\n';
        result += context.getString(R.string.uh_str_buy_total) + ": " + priceAsString(totalPrice());
        result += '\n' + context.getString(R.string.uh_str_buy_delivery_method) + ": " + shippingMethod;

        return result;
    }

    /**
     * Whole amounts print without decimals and others with two. With currency "EUR", 49.0 gives
     * "EUR 49" and 5.5 gives "EUR 5.50". String.format uses the default locale, so the separator
     * may be a comma.
     */
    private String priceAsString(double price) {
        String result = currency + " ";
        int p = (int) price;
        if (p == price) {
            result += p;
        } else {
            result += String.format("%.2f", price);
        }
        return result;
    }

    private String shippingPriceAsString(final Context context, boolean showMethod) {
        String result;
        // A zero or negative price shows the free-shipping label with no amount.
        if (shippingPrice > 0) {
            result = context.getString(R.string.uh_str_buy_shipping) + ": " + priceAsString(shippingPrice);
        } else {
            result = context.getString(R.string.uh_str_buy_free_shipping);
        }

        if (showMethod) {
            result += " (" + shippingMethod + ")";
        }

        return result;
    }

    public String getOrderAsString(final Context context) {

        String result = "";

        // An empty field drops its line entirely. stateCode, countryCode and orderId are not
        // shown.
        result += createOneLine(context, R.string.uh_str_buy_name, name);
        result += createOneLine(context, R.string.uh_str_buy_address1, address1);
        result += createOneLine(context, R.string.uh_str_buy_address2, address2);
        result += createOneLine(context, R.string.uh_str_buy_city, city);
        result += createOneLine(context, R.string.uh_str_buy_state_province, state);
        result += createOneLine(context, R.string.uh_str_buy_zipcode, postalCode);
        result += createOneLine(context, R.string.uh_str_buy_country, country);
        result += createOneLine(context, R.string.uh_str_buy_phone, phone);
        result += createOneLine(context, R.string.uh_str_buy_email, email);


        return result;
    }

    public String getOrderAsStringForEmailSending () {
        // A body cached from a failed upload is returned as is, even if the fields have changed
        // since.
        if (mailBody.isEmpty()) {
            createOrderAsStringForEmailSending();
        }
        return mailBody;
    }

    private void createOrderAsStringForEmailSending () {
        // Uses fixed English labels instead of resources, and unlike getOrderAsString it adds the
        // order number.
        mailBody = createOneLine("Full name", name);
        mailBody += createOneLine("Address (Line 1)", address1);
        mailBody += createOneLine("Address (Line 2)", address2);
        mailBody += createOneLine("City", city);
        mailBody += createOneLine("State", state);
        mailBody += createOneLine("Zip/Postal Code", postalCode);
        mailBody += createOneLine("Country", country);
        mailBody += createOneLine("Phone number", phone);
        mailBody += createOneLine("E-mail", email);
        mailBody += createOneLine("Order number", orderId);


    }

    private String createOneLine(final Context context, int resourceId, String value) {
        return createOneLine(context.getString(resourceId), value);
    }

    /**
     * Returns "" when value is null or empty, so the whole labelled line disappears.
     */
    private String createOneLine(String label, String value) {
        String result = "";
        if ((value != null) && (value.isEmpty() == false)) {
            result = label + ": " + value + '\n';
        }

        return result;
    }

    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

}
