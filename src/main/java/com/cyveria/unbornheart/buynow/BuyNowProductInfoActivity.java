/*
 * Shows the product price and the shipping cost for the selected country, loaded from the order
 * service through the ProductInfo singleton. onCreate sets this activity as ProductInfo's
 * observer, dims checkout and calls updateFromOMS. updated() then queues either the price text or
 * an error on a ViewUpdater, sets the button and posts the batch to the UI thread.
 * getShippingString fills OrderInfo's country, price, currency and shipping for the country's
 * zone, so these values are in place before checkout goes on to BuyNowAddressActivity. Product
 * images are loaded on resume and swapped for an empty image on pause.
 */
package com.cyveria.unbornheart.buynow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveria.unbornheart.R;
import com.cyveria.unbornheart.UHApplication;
import com.cyveria.unbornheart.data.CountryList;
import com.cyveria.unbornheart.data.OrderInfo;
import com.cyveria.unbornheart.data.ProductInfo;
import com.cyveria.unbornheart.data.ProductInfo.ProductInfoObserver;

/**
 Show details to the user on the product being sold.
 */
public class BuyNowProductInfoActivity extends Activity implements ProductInfoObserver {

    /**
     * Always true, so onPause always replaces the three pictures with empty_image, and onResume
     * puts them back.
     */
    private final boolean mRemoveBitmaps = true;

    private OrderInfo mOrderInfo;
    private ProductInfo mProductInfo;
    /**
     * Maps between country names, codes and shipping zones for getShippingString.
     */
    private CountryList mCountryList;


    private static final String SCREEN_LABEL = "BuyNow Product Info view";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buynowproductinfo);

        mUpdater = new ViewUpdater(this);
        mProductInfo = ProductInfo.getInstance();
        // ProductInfo holds a single observer; onDestroy clears it with resetObserver.
        mProductInfo.setObserver(this);

        mOrderInfo = OrderInfo.getInstance();
        mCountryList = CountryList.getInstance();

        Button checkOutButton = (Button) findViewById(R.id.buyNowProductInfo_buttonCheckOut);
        // Only the text colour is dimmed here. The enabled state comes later from updated(), which
        // calls addButtonEnabled.
        checkOutButton.setTextColor(getResources().getColor(R.color.buy_now_button_dimmed));

        // The request starts after the observer is set, so its result reaches updated().
        mProductInfo.updateFromOMS();

        UHApplication.getTracker().set("&cd", SCREEN_LABEL);
    }

    @Override
    protected void onResume() {
        // Rebuilt on every resume once product data is loaded and the store is open, so the text
        // follows the country currently held in OrderInfo; a closed store keeps its red note.
        if (mProductInfo.isUpdated() && mProductInfo.isStoreOpen()) {
            TextView priceView = (TextView) findViewById(R.id.buyNowProductInfo_price);

            // Goes through getShippingString again, so a country changed on a later screen also
            // updates OrderInfo's shipping price and method.
            mUpdater.addNormalText(priceView, getShippingString());
        }

        mUpdater.addImage((ImageView) findViewById(R.id.buyNowProductInfo_productPicture), R.drawable.mobileshop_phone);
        mUpdater.addImage((ImageView) findViewById(R.id.buyNowProductInfo_paypalCards), R.drawable.paypal_cards);
        mUpdater.addImage((ImageView) findViewById(R.id.buyNowProductInfo_secureShopping), R.drawable.secureshopping_orig);

        // onResume runs on the UI thread, so runOnUiThread runs the batch at once, before
        // super.onResume.
        runOnUiThread(mUpdater);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The same updater holds the swaps, and they are applied at once because onPause runs on
        // the UI thread.
        if (mRemoveBitmaps) {
            mUpdater.addImage((ImageView) findViewById(R.id.buyNowProductInfo_productPicture), R.drawable.empty_image);
            mUpdater.addImage((ImageView) findViewById(R.id.buyNowProductInfo_paypalCards), R.drawable.empty_image);
            mUpdater.addImage((ImageView) findViewById(R.id.buyNowProductInfo_secureShopping), R.drawable.empty_image);

            runOnUiThread(mUpdater);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After the observer is cleared, a late ProductInfo result no longer calls into this
        // destroyed activity.
        mProductInfo.resetObserver();
    }

    public void checkoutClicked(View aView) {
        // Checks only that the data has loaded; a closed store is handled by the button being
        // disabled in updated().
        if (mProductInfo.isUpdated()) {
            Intent intent = new Intent(this, BuyNowAddressActivity.class);
            startActivity(intent);

            UHApplication.createGoogleAnalyticsEvent("buy_now", "product_info_continue");
        }
    }

    public void backClicked(View view) {
        onBackPressed();
    }

    /**
     * Fixes the country in OrderInfo, then copies price, currency and zone-based shipping into it.
     * An empty country takes the list's default country and that country's code. If the country is
     * set and the code is "XX" but the list has no name for it, the name becomes the US entry
     * while countryCode stays "XX". If the country is set but the code is empty, neither changes.
     * The zone is then looked up from countryCode.
     */
    private String getShippingString() {
        if (mOrderInfo.country.isEmpty()) {
            mOrderInfo.country = mCountryList.getDefaultCountry();
            mOrderInfo.countryCode = mCountryList.getCountryCode(mOrderInfo.country);
        } else if (!mOrderInfo.countryCode.isEmpty()) {
            String countryName = mCountryList.getCountryName(mOrderInfo.countryCode);
            if (countryName.isEmpty()) {
                countryName = mCountryList.getCountryName("US");
            }
            mOrderInfo.country = countryName;
        }

        mOrderInfo.price = mProductInfo.getPrice();
        mOrderInfo.currency = mProductInfo.getCurrency();
        String zone = mCountryList.getZone(mOrderInfo.countryCode);
        mOrderInfo.shippingPrice = mProductInfo.getShippingPrice(zone);
        mOrderInfo.shippingMethod = mProductInfo.getShippingMethod(zone);

        // The caller shows this combined price, shipping and country text, formatted by OrderInfo.
        return mOrderInfo.getPriceShippingCountryString(this);
    }

    /**
     * One batch object shared by onResume, onPause and updated(); run() clears it after each use.
     */
    private ViewUpdater mUpdater;

    @Override
    public void updated() {
        boolean hideProgress = false;
        if (mProductInfo.isUpdated()) {
            if (mProductInfo.isStoreOpen()) {
                String priceString = getShippingString();
                TextView priceView = (TextView) findViewById(R.id.buyNowProductInfo_price);
                mUpdater.addNormalText(priceView, priceString);

                hideProgress = true;
            } else {
                String priceString = getString(R.string.uh_str_buy_price) + ": ";
                String errorString = priceString + getString(R.string.uh_str_buy_product_not_available);

                TextView priceView = (TextView) findViewById(R.id.buyNowProductInfo_price);
                mUpdater.addErrorText(priceView, errorString);

                mUpdater.addErrorNote(getString(R.string.uh_str_buy_try_again),
                        getString(R.string.uh_str_buy_store_closed),
                        getString(R.string.ok_text));
                hideProgress = true;
            }
        } else if (mProductInfo.connectionError()) {
            String priceString = getString(R.string.uh_str_buy_price) + ": " + getString(R.string.uh_str_buy_error_get_product_price);

            TextView priceView = (TextView) findViewById(R.id.buyNowProductInfo_price);
            mUpdater.addErrorText(priceView, priceString);

            mUpdater.addErrorNote(getString(R.string.uh_str_buy_connect_oms_failed),
                    getString(R.string.uh_str_buy_note_airplane_mode),
                    getString(R.string.ok_text));
            hideProgress = true;
        }

        Button checkoutButton = (Button) findViewById(R.id.buyNowProductInfo_buttonCheckOut);
        // The button follows isStoreOpen in every branch, so after a connection error it is
        // enabled only if isStoreOpen returns true.
        mUpdater.addButtonEnabled(checkoutButton, mProductInfo.isStoreOpen());

        if (hideProgress) {
            mUpdater.addVisibilityChange(findViewById(R.id.buyNowProductInfo_progressBar), View.GONE);
        }

        runOnUiThread(mUpdater);
    }

    public class ProductInfoUpdater implements Runnable {
        private Context mContext;
        private String mText = "";
        private int mTextColor = Color.BLACK;
        private boolean mButtonEnabled;
        private boolean mProgressHidden;
        private boolean mError;

        public ProductInfoUpdater(Context aContext) {
            mContext = aContext;
            mError = false;
        }

        public void setText(String aText) {
            mText = aText;
        }

        public void setButtonEnabled(boolean aEnabled) {
            mButtonEnabled = aEnabled;
        }

        public void setProgressHidden(boolean aHidden) {
            mProgressHidden = aHidden;
        }

        public void setError(boolean aError) {
            if (aError) {
                mTextColor = Color.RED;
            } else {
                mTextColor = Color.BLACK;
            }
            mError = aError;
        }

        @Override
        public void run() {
            if (!mText.isEmpty()) {
                TextView textView = (TextView) findViewById(R.id.buyNowProductInfo_price);
                textView.setTextColor(mTextColor);
                textView.setText(mText);
            }

            if (mProgressHidden) {
                View progressBar = findViewById(R.id.buyNowProductInfo_progressBar);
                progressBar.setVisibility(View.GONE);
            }

            View button = findViewById(R.id.buyNowProductInfo_buttonCheckOut);
            button.setEnabled(mButtonEnabled);

            if (mError) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                builder.setMessage(getResources().getString(R.string.uh_str_buy_note_airplane_mode));
                builder.setTitle(getResources().getString(R.string.uh_str_buy_connect_oms_failed));
                builder.setPositiveButton(getResources().getString(R.string.ok_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

}
