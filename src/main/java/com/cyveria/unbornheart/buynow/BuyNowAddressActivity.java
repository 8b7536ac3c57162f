/*
 * Collects the buyer's shipping address for a buy-now order and writes it straight into the shared
 * OrderInfo singleton. onCreate refreshes the country list when ProductInfo reports a newer
 * version, copies price and currency, picks a default country if none is stored, and derives
 * shipping from the country's zone. It then fills the form and attaches a text watcher to each
 * editable field. Every edit is copied into OrderInfo and re-tints the checkout button, while the
 * country and state pickers update OrderInfo and redraw the form through fillForm. OrderInfo is
 * saved on back and on checkout, and checkout advances only when the order reports itself ready.
 */
package com.cyveria.unbornheart.buynow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyveria.unbornheart.DLog;
import com.cyveria.unbornheart.R;
import com.cyveria.unbornheart.UHApplication;
import com.cyveria.unbornheart.data.CountryList;
import com.cyveria.unbornheart.data.OrderInfo;
import com.cyveria.unbornheart.data.ProductInfo;

public class BuyNowAddressActivity extends Activity
{
	private static final String		SCREEN_LABEL			= "BuyNow Address view";

	private CountryList				mCountryList;
	private OrderInfo mOrderInfo;
	private ProductInfo				mProductInfo;
	/**
	 * Ids of the eight editable fields; both fillForm and the listener loop walk this array, and
	 * each id needs a case in setTextToOrderInfo and setTextEditorText or that field is neither
	 * saved nor restored.
	 */
	private final int[]				mEditableFields			= { R.id.buyNowAddress_name, R.id.buyNowAddress_address1, R.id.buyNowAddress_address2, R.id.buyNowAddress_city,
			R.id.buyNowAddress_state_editor, R.id.buyNowAddress_postalCode, R.id.buyNowAddress_phone, R.id.buyNowAddress_email };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mOrderInfo = OrderInfo.getInstance();
		mCountryList = CountryList.getInstance();
		
		mProductInfo = ProductInfo.getInstance();
		// The country list is refreshed only when the product data carries a newer list version
		// than the one held locally.
		if (mProductInfo.countryListVersion() > mCountryList.version()) {
			mCountryList.updateFromOMS();
		}
		
		mOrderInfo.price = mProductInfo.getPrice();
		mOrderInfo.currency = mProductInfo.getCurrency();
		// Only when no country code is stored yet, as on a first visit, is the default country
		// chosen; otherwise the earlier choice is kept.
		if (mOrderInfo.countryCode.isEmpty()) {
			mOrderInfo.country = mCountryList.getDefaultCountry();
			mOrderInfo.countryCode = mCountryList.getCountryCode(mOrderInfo.country);
		}
		
		// Runs before setContentView because it touches only OrderInfo; it recomputes shipping for
		// the stored or default code.
		setDeliveryDetails(mOrderInfo.countryCode);
		
		setContentView(R.layout.buynowaddress);
		fillForm();

		setCheckoutButtonState();
		// Watchers are attached after fillForm, so filling the fields from OrderInfo does not fire
		// afterTextChanged and write the values back.
		for (int i = 0; i < mEditableFields.length; i++)
		{
			addEditorListener(mEditableFields[i]);
		}
		// "&cd" is the analytics screen name field
		UHApplication.getTracker().set("&cd", SCREEN_LABEL);
	}
	
	/**
	 * The code is the source of truth: the country name, zone, shipping method and shipping price
	 * are all derived from it.
	 */
	private void setDeliveryDetails(String countryCode) {
		mOrderInfo.countryCode = countryCode;
		mOrderInfo.country = mCountryList.getCountryName(countryCode);
		String zone = mCountryList.getZone(mOrderInfo.countryCode);
		mOrderInfo.shippingMethod = mProductInfo.getShippingMethod(zone);
		mOrderInfo.shippingPrice = mProductInfo.getShippingPrice(zone);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Runs after super.onBackPressed, so the entered data is saved as the activity finishes.
		mOrderInfo.saveToSettings();
	}

	private void addEditorListener(int id)
	{
		EditText editor = (EditText) findViewById(id);
		editor.addTextChangedListener(new MyEditorChangeListener(id));
	}

	private void setPriceText()
	{
		TextView priceView = (TextView) findViewById(R.id.buyNowAddress_priceText);
		Context context = UHApplication.getInstance().getApplicationContext();
		priceView.setText(mOrderInfo.getPriceString(context));
	}

	/**
	 * Maps a field id to its OrderInfo property; an id with no case is ignored.
	 */
	private void setTextToOrderInfo(int id, String text)
	{
		switch (id)
		{
		case R.id.buyNowAddress_address1:
			mOrderInfo.address1 = text;
			break;
		case R.id.buyNowAddress_address2:
			mOrderInfo.address2 = text;
			break;
		case R.id.buyNowAddress_city:
			mOrderInfo.city = text;
			break;
		case R.id.buyNowAddress_email:
			mOrderInfo.email = text;
			break;
		case R.id.buyNowAddress_name:
			mOrderInfo.name = text;
			break;
		case R.id.buyNowAddress_phone:
			mOrderInfo.phone = text;
			break;
		case R.id.buyNowAddress_postalCode:
			mOrderInfo.postalCode = text;
			break;
		case R.id.buyNowAddress_state_editor:
			mOrderInfo.state = text;
			break;
		}
	}

	/**
	 * One watcher per field, remembering which field it serves so afterTextChanged knows where to
	 * store the text.
	 */
	private class MyEditorChangeListener implements TextWatcher
	{
		private int	mResourceId;

		public MyEditorChangeListener(int id)
		{
			mResourceId = id;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// The whole field text is stored on each change, then the checkout tint is recomputed
			// from the updated order.
			setTextToOrderInfo(mResourceId, s.toString());
			setCheckoutButtonState();
		}
	}

	private void setTextEditorText(int id)
	{
		EditText editor = (EditText) findViewById(id);
		String text = null;
		switch (id)
		{
		case R.id.buyNowAddress_address1:
			text = mOrderInfo.address1;
			break;
		case R.id.buyNowAddress_address2:
			text = mOrderInfo.address2;
			break;
		case R.id.buyNowAddress_city:
			text = mOrderInfo.city;
			break;
		case R.id.buyNowAddress_email:
			text = mOrderInfo.email;
			break;
		case R.id.buyNowAddress_name:
			text = mOrderInfo.name;
			break;
		case R.id.buyNowAddress_phone:
			text = mOrderInfo.phone;
			break;
		case R.id.buyNowAddress_postalCode:
			text = mOrderInfo.postalCode;
			break;
		case R.id.buyNowAddress_state_editor:
			text = mOrderInfo.state;
			break;
		}
		// A null value leaves the field as it is, while an empty string clears it.
		if (text != null)
		{
			editor.setText(text);
		}
	}

	/**
	 * Called from onCreate and again after each picker selection; once watchers are attached, its
	 * setText calls write the same values back into OrderInfo.
	 */
	private void fillForm()
	{
		for (int i = 0; i < mEditableFields.length; i++)
		{
			setTextEditorText(mEditableFields[i]);
		}

		TextView stateTextView = (TextView) findViewById(R.id.buyNowAddress_state_list);
		// For the USA the state comes from the picker list and the free-text editor is hidden; for
		// any other country the editor is shown instead, and both display mOrderInfo.state.
		if (mCountryList.isUSA(mOrderInfo.country))
		{
			stateTextView.setText(mOrderInfo.state);
			TextView desc = (TextView) findViewById(R.id.buyNowAddress_state_description);
			desc.setText(R.string.uh_str_buy_state);
			stateTextView.setVisibility(View.VISIBLE);
			findViewById(R.id.buyNowAddress_state_editor).setVisibility(View.GONE);
		}
		else
		{
			stateTextView.setVisibility(View.GONE);
			findViewById(R.id.buyNowAddress_state_editor).setVisibility(View.VISIBLE);
			TextView desc = (TextView) findViewById(R.id.buyNowAddress_state_description);
			desc.setText(R.string.uh_str_buy_state_province);
		}

		TextView countryTextView = (TextView) findViewById(R.id.buyNowAddress_country);
		countryTextView.setText(mOrderInfo.country);

		setPriceText();
	}

	public void checkoutClicked(View v)
	{
		// Saved before the readiness check, so partial input is kept even when checkout does not
		// advance.
		mOrderInfo.saveToSettings();
		setCheckoutButtonState();
		if (mOrderInfo.isReadyForSending())
		{
			Intent i = new Intent(this, BuyNowOrderConfirmationActivity.class);
			startActivity(i);
			UHApplication.createGoogleAnalyticsEvent("buy_now", "enter_address_continue");
		}
	}

	public void backClicked(View v)
	{
		onBackPressed();
	}

	/**
	 * Only the text color changes; the button stays clickable, which is why checkoutClicked
	 * repeats the readiness check.
	 */
	private void setCheckoutButtonState()
	{
		Button checkoutButton = (Button) findViewById(R.id.buyNowAddress_buttonCheckOut);
		boolean isReady = mOrderInfo.isReadyForSending();
		int colorId = isReady ? R.color.buy_now_button : R.color.buy_now_button_dimmed;
		checkoutButton.setTextColor(getResources().getColor(colorId));
	}

	public void stateClicked(View v)
	{
		// Picking a state stores its name and code, redraws the form, then moves focus to the
		// postal code field.
		final CharSequence[] items = mCountryList.getStateList();
		int selected = mCountryList.getStateIndex(mOrderInfo.state);

		AlertDialog dialog = createItemSelectionDialog(R.string.uh_str_buy_state, items, selected, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dlg, int item)
			{
				DLog.log("state selected: " + String.valueOf(items[item]));
				mOrderInfo.state = items[item].toString();
				mOrderInfo.stateCode = mCountryList.getStateCode(mOrderInfo.state);
				fillForm();
				dlg.dismiss();
				findViewById(R.id.buyNowAddress_postalCode).requestFocus();
				setCheckoutButtonState();
			}

		});
		dialog.show();
	}

	public void countryClicked(View v)
	{
		final CharSequence[] items = mCountryList.getCountryList();
		int selected = mCountryList.getCountryIndex(mOrderInfo.country);
		AlertDialog dialog = createItemSelectionDialog(R.string.uh_str_buy_country, items, selected, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dlg, int item)
			{
				DLog.log("country selected: " + String.valueOf(items[item]));
				// State is cleared only when the chosen name differs, ignoring case; switching
				// from the USA to another country clears a US state, while reselecting the current
				// country keeps it.
				if (!mOrderInfo.country.equalsIgnoreCase(items[item].toString()))
				{
					mOrderInfo.state = "";
					mOrderInfo.stateCode = "";
				}
				String countryCode = mCountryList.getCountryCode(items[item].toString());
				// A new country can mean a new zone, so shipping method and price are recomputed
				// before fillForm redraws the price text.
				setDeliveryDetails(countryCode);
				fillForm();
				dlg.dismiss();
				findViewById(R.id.buyNowAddress_phone).requestFocus();
				setCheckoutButtonState();
			}

		});
		dialog.show();
	}

	/**
	 * The single-choice listener fires on each tap and must dismiss the dialog itself; Cancel has
	 * an empty listener and relies on AlertDialog dismissing on a button press.
	 */
	private AlertDialog createItemSelectionDialog(int titleResource, final CharSequence[] items, int selected, android.content.DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleResource);
		builder.setSingleChoiceItems(items, selected, listener);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
			}
		});
		return builder.create();
	}

}
