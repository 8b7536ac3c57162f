/*
 * Fetches the product's price, currency, SKU, store state, country-list version and per-zone
 * shipping from the order service on a background thread, and caches them in a process-wide
 * singleton. updateFromOMS clears the updated flag, starts the request, and calls the single
 * observer when the request ends in either success or an exception. Callers then check isUpdated
 * and connectionError before reading the getters. Shipping lookups go through a map keyed by zone
 * code.
 */
package com.cyveria.unbornheart.data;

import com.cyveria.unbornheart.DLog;
import com.cyveria.unbornheart.UHApplication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductInfo {
    public static final String OMS_KEY_PRODUCT_PRICE = "price";
    public static final String OMS_KEY_PRODUCT_CURRENCY = "currency";
    public static final String OMS_KEY_PRODUCT_SKU = "sku";
    public static final String OMS_KEY_STORE_STATUS_OPEN = "open";
    public static final String OMS_KEY_STORE_STATUS = "storeStatus";
    public static final String OMS_KEY_ZONES = "zones";
    public static final String OMS_KEY_ZONE_NAME = "name";
    public static final String OMS_KEY_ZONE_CODE = "code";
    public static final String OMS_KEY_ZONE_SHIPPING_PRICE = "shippingPrice";
    public static final String OMS_KEY_COUNTYRY_LIST_VERSION = "countryListVersion";

    public int status;

    /**
     * These keep their defaults until a fetch succeeds; mCurrency stays null until then.
     */
    private double mPrice = 0;
    private String mSku = "";
    private String mCurrency;
    /**
     * True only after a full successful parse. It is cleared at the start of each update and again
     * on failure.
     */
    private boolean mProductInfoUpdated;
    private ProductInfoObserver mObserver;
    /**
     * A concurrent map, because the worker thread fills it while the UI may read it. Entries are
     * overwritten but never removed, so a zone that a later response omits keeps its old values.
     */
    private Map<String, Zone> mZones = new ConcurrentHashMap<String, Zone>();
    private boolean mConnectionError = false;
    private boolean mStoreOpen = false;
    private int mCountryListVersion;

    private class Zone {

        public String name;
        public double shippingPrice;

        Zone(final String name, double price) {
            this.name = name;
            shippingPrice = price;
        }
    }

    public interface ProductInfoObserver {
        public void updated();
    }

    private static ProductInfo mSingleton = null;

    public double getPrice() {
        return mPrice;
    }

    public String getCurrency() {
        return mCurrency;
    }

    /* package */ String getSku() {
        return mSku;
    }

    public boolean isUpdated() {
        return mProductInfoUpdated;
    }

    public boolean connectionError() {
        return mConnectionError;
    }

    public int countryListVersion() {
        return mCountryListVersion;
    }

    public boolean isStoreOpen() {
        return mStoreOpen;
    }
    
    public static ProductInfo getInstance() {
        if (mSingleton == null) {
            mSingleton = new ProductInfo();
        }
        
        return mSingleton;
    }
    
    public double getShippingPrice (final String zoneCode) {
        // Throws NullPointerException for a code that is not in the map, including any call before
        // the first successful fetch.
        return mZones.get(zoneCode).shippingPrice;
    }
    
    public String getShippingMethod (final String zoneCode) {
        return mZones.get(zoneCode).name;
    }
    
    /**
     * Holds a single observer, and each call replaces the previous one.
     */
    public void setObserver (ProductInfoObserver observer) {
        mObserver = observer;
    }
    
    public void resetObserver () {
        mObserver = null;
    }
    
    private void notifyObserver () {
        // Read once, so a resetObserver on the UI thread cannot clear it between check and call.
        ProductInfoObserver observer = mObserver;
        if (observer != null) {
            observer.updated();
        }
    }
    
    public void updateFromOMS() {
        // Every call starts a fresh request. The connection error is cleared at once, so callers
        // see no error while the request runs.
        mProductInfoUpdated = false;
        if (mProductInfoUpdated == false) {
            mConnectionError = false;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpClient client = new DefaultHttpClient();
                        String urlstr = Common.OmsGetProductInfoUrl();
                        HttpGet get = new HttpGet(urlstr);
                        HttpResponse httpResponse = client.execute(get);
                        HttpEntity responseEntity = httpResponse.getEntity();

                        // A null entity sends no notification and leaves the updated flag false.
                        if (responseEntity != null) {
                            String jsonStr = EntityUtils.toString(responseEntity);
                            JSONObject jsonObject = new JSONObject(jsonStr);

                            // A missing key or wrong type throws into the catch, and fields parsed
                            // before it keep their new values. For example, a missing zones array
                            // leaves the new price set but reports a connection error.
                            mPrice = jsonObject.getDouble(OMS_KEY_PRODUCT_PRICE);
                            mCurrency = jsonObject.getString(OMS_KEY_PRODUCT_CURRENCY);
                            mSku = jsonObject.getString(OMS_KEY_PRODUCT_SKU);
                            mCountryListVersion = jsonObject.getInt(OMS_KEY_COUNTYRY_LIST_VERSION);

                            // The store counts as open only when storeStatus equals "open",
                            // ignoring case.
                            if (jsonObject.getString(OMS_KEY_STORE_STATUS).equalsIgnoreCase(OMS_KEY_STORE_STATUS_OPEN)) {
                                mStoreOpen = true;
                            } else {
                                mStoreOpen = false;
                            }

                            JSONArray zones = jsonObject.getJSONArray(OMS_KEY_ZONES);
                            for (int i = 0; i < zones.length(); i++) {
                                JSONObject zoneJson = zones.getJSONObject(i);
                                String zoneName = zoneJson.getString(OMS_KEY_ZONE_NAME);
                                String zoneCode = zoneJson.getString(OMS_KEY_ZONE_CODE);
                                double zonePrice = zoneJson.getDouble(OMS_KEY_ZONE_SHIPPING_PRICE);
                                mZones.put(zoneCode, new Zone(zoneName, zonePrice));
                            }

                            // Set only after the zones are stored, so an observer reading in
                            // updated() sees the complete result.
                            mProductInfoUpdated = true;
                            notifyObserver();
                        }
                    } catch (Exception e) {
                        DLog.log("ProductInfo error: " + e.getMessage());
                        // Failure marks the store closed with a connection error. The observer is
                        // still called, so it must check connectionError.
                        mProductInfoUpdated = false;
                        mConnectionError = true;
                        mStoreOpen = false;

                        UHApplication.createGoogleAnalyticsEvent("buy_now", "product_info_cannot_get_product_price");
                        notifyObserver();
                    }
                }
            });
            thread.start();
        } else {
            notifyObserver();
        }
    }
}
