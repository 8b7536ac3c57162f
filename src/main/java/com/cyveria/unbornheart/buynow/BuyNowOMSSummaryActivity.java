/*
 * Shows the status of the buy-now order held in the OrderInfo singleton, in one of two modes
 * chosen from the launcher extra: reviewing an earlier order when opened from RecordActivity, or
 * uploading a new order otherwise. The activity observes OrderInfo, so each dataChanged call
 * re-runs setupUi, which picks the success, failure or in-progress layout from omsStatus. Each
 * layout queues text and visibility changes in a ViewUpdater that is then run on the UI thread.
 * After a failure the user can email support through a chooser narrowed to mail apps, and a
 * successful send result swaps the button for a sent notice.
 */
package com.cyveria.unbornheart.buynow;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyveria.unbornheart.R;
import com.cyveria.unbornheart.RecordActivity;
import com.cyveria.unbornheart.UHApplication;
import com.cyveria.unbornheart.data.OrderInfo;

import java.util.List;
import java.util.Stack;

public class BuyNowOMSSummaryActivity extends Activity implements OrderInfo.OrderInfoObserver
{
	private static final String									SCREEN_LABEL_SENDER = "BuyNow OMS Summary view";
	private static final String									SCREEN_LABEL_OLD_VIEWER = "BuyNow Old Order Summary view";

	/**
	 * Request code for the email chooser, matched in onActivityResult.
	 */
	private static final int									SEND_EMAIL_REQUEST	= 1;
	private OrderInfo							mOrderInfo;
	/**
	 * True in review mode; it gates back navigation and decides where the close button leads.
	 */
	private boolean												mSummaryViewOldOrder;
	/**
	 * Shared by all setup methods, which queue changes in it instead of touching views directly.
	 */
	private ViewUpdater											mUpdater;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buynowordersummary);

		mUpdater = new ViewUpdater(this);

		Intent intent = getIntent();
		// Compared, ignoring case, with RecordActivity.class.toString(); any other value selects
		// sender mode.
		String launcher = intent.getStringExtra("com.cyveria.unbornheart.BUYNOWLAUNCHER");
		
		mOrderInfo = OrderInfo.getInstance();
		// Registered before any upload starts, so later status changes reach dataChanged.
		mOrderInfo.addObserver(this);
		if (launcher.equalsIgnoreCase(RecordActivity.class.toString()))
		{
			mSummaryViewOldOrder = true;
			// An order still marked as sending is treated as failed
			if (mOrderInfo.omsStatus == OrderInfo.SendingStatus.Sending) {
				mOrderInfo.omsStatus = OrderInfo.SendingStatus.CreationFailed;
				mOrderInfo.saveToSettings();
			}
			
			Button closeButton = (Button) findViewById(R.id.buyNowOrderSummary_button_close);
			closeButton.setText(R.string.uh_btn_buy_new_order);
			setupUi();
			// "&cd" is the analytics screen name field
			UHApplication.getTracker().set("&cd", SCREEN_LABEL_OLD_VIEWER);
		}
		else
		{
			mOrderInfo.uploadNewOrderToOMS();
			Button leftButton = (Button) findViewById(R.id.buyNowOrderSummary_actionBarLeftButton);
			// The left action-bar button is blanked in sender mode, where the back handlers ignore
			// presses anyway.
			leftButton.setText("");
			setupUi();
			UHApplication.getTracker().set("&cd", SCREEN_LABEL_SENDER);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mOrderInfo.removeObserver(this);
	}

	public void checkoutClicked(View v)
	{
		Intent intent;
		if (mSummaryViewOldOrder)
		{
			intent = new Intent(this, BuyNowProductInfoActivity.class);
			//Remove observer so that we are not updating view when user is in product info activity
			mOrderInfo.removeObserver(this);
			UHApplication.createGoogleAnalyticsEvent("buy_now", "create_new_order");
		}
		else
		{
			intent = new Intent(this, RecordActivity.class);
			// CLEAR_TOP with SINGLE_TOP returns to an existing RecordActivity and finishes the
			// activities above it, instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The event reports the status as it stands when the user closes the screen.
			if (mOrderInfo.omsStatus == OrderInfo.SendingStatus.CreationFailed) {
				UHApplication.createGoogleAnalyticsEvent("buy_now", "oms_create_failed");
			} else {
				UHApplication.createGoogleAnalyticsEvent("buy_now", "oms_create_ok");
			}
			
		}
		startActivity(intent);
	}

	@Override
	public void onBackPressed()
	{
		// In sender mode back does nothing, so the close button is the only way out.
		if (mSummaryViewOldOrder)
		{
			super.onBackPressed();
		}
	}

	public void backClicked(View v)
	{
		if (mSummaryViewOldOrder)
		{
			onBackPressed();
		}
	}

	public void sendEmailClicked(View v)
	{
		UHApplication.createGoogleAnalyticsEvent("buy_now", "send_email_pressed");
		String mailTitle = createMailTitle();
		String mailBody = createMailBody();

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("*/*");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@orders.example" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTitle);
		emailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
		
		Intent chooser = createEmailOnlyChooserIntent(emailIntent, getString(R.string.uh_btn_buy_send_email));
		startActivityForResult(chooser, SEND_EMAIL_REQUEST);
	}

	/**
	 * For order id "1234" this gives the app name, a space, the order-status label, then ": 1234";
	 * without an id the suffix is omitted.
	 */
	private String createMailTitle()
	{
		String title = getString(R.string.app_name) + " " + getString(R.string.uh_str_buy_orderstatus);
		if (!mOrderInfo.orderId.isEmpty())
		{
			title = title + ": " + mOrderInfo.orderId;
		}
		return title;
	}

	/**
	 * Builds the check-status text, a separator block with two notices, the order details from
	 * OrderInfo, and a closing separator.
	 */
	private String createMailBody()
	{
		String mailBody = getString(R.string.uh_str_buy_mail_check_status);
		mailBody += "\n\n----------------------------";
		mailBody += "\n" + getString(R.string.uh_str_buy_mail_respond_english);
		mailBody += "\n" + getString(R.string.uh_str_buy_mail_dont_change_info);
		mailBody += "\n----------------------------";
		mailBody += "\n" + mOrderInfo.getOrderAsStringForEmailSending(); 
		mailBody += "----------------------------\n";
		
		return mailBody;
	}

	/**
	 * Any status other than CreatedToOMS or CreationFailed shows the in-progress layout; the
	 * queued changes are applied through runOnUiThread, whichever thread calls this.
	 */
	public void setupUi()
	{
		switch (mOrderInfo.omsStatus) {
		case CreatedToOMS:
			setupSuccessText();
			break;
		case CreationFailed:
			setupFailedText();
			break;
		default:
			setupSendingTexts();
		}
		runOnUiThread(mUpdater);
	}

	/**
	 * INVISIBLE keeps the description and secure-shopping areas' space while GONE removes the
	 * others; the progress bar is not touched and keeps its current visibility.
	 */
	public void setupSendingTexts()
	{
		TextView title = (TextView) findViewById(R.id.buyNowOrderSummary_title);
		mUpdater.addNormalText(title, getString(R.string.uh_str_buy_processing_order));

		View text = findViewById(R.id.buyNowOrderSummary_description);
		mUpdater.addVisibilityChange(text, View.INVISIBLE);
		
		View emailSent = findViewById(R.id.buyNowOrderSummary_email_sent);
		mUpdater.addVisibilityChange(emailSent, View.GONE);
		
		View sendButton = findViewById(R.id.buyNowOrderSummary_button_send_email);
		mUpdater.addVisibilityChange(sendButton, View.GONE);
		
		View secureShopping = findViewById(R.id.buyNowOrderSummary_secure_shopping);
		mUpdater.addVisibilityChange(secureShopping, View.INVISIBLE);
		
		View closeButton = findViewById(R.id.buyNowOrderSummary_button_close);
		mUpdater.addVisibilityChange(closeButton, View.GONE);	
	}
	
	
	/**
	 * With order id "1234" the description reads a newline, the order-number label with ": 1234",
	 * two newlines, the success message, two newlines, then the tracking-number notice.
	 */
	public void setupSuccessText()
	{
		TextView title = (TextView) findViewById(R.id.buyNowOrderSummary_title);
		String titleText = getString(R.string.uh_str_buy_thanksordering);
		mUpdater.addNormalText(title, titleText);

		String text = "\n";
		if (!mOrderInfo.orderId.isEmpty())
		{
			text = text + getString(R.string.uh_str_buy_ordernumber) + ": ";
			text += mOrderInfo.orderId + "\n\n";
		}
		text += getString(R.string.uh_str_buy_success_msg) + "\n\n";
		text += getString(R.string.uh_str_buy_you_receive_trackingnumber) + "\n";

		TextView description = (TextView) findViewById(R.id.buyNowOrderSummary_description);
		mUpdater.addNormalText(description, text);
		
		View emailSent = findViewById(R.id.buyNowOrderSummary_email_sent);
		mUpdater.addVisibilityChange(emailSent, View.GONE);
		
		View sendButton = findViewById(R.id.buyNowOrderSummary_button_send_email);
		mUpdater.addVisibilityChange(sendButton, View.GONE);
		
		View closeButton = findViewById(R.id.buyNowOrderSummary_button_close);
		mUpdater.addVisibilityChange(closeButton, View.VISIBLE);
		
		View progressBar = findViewById(R.id.buyNowOrderSummary_progressBar);
		mUpdater.addVisibilityChange(progressBar, View.GONE);
		
		View secureShopping = findViewById(R.id.buyNowOrderSummary_secure_shopping);
		mUpdater.addVisibilityChange(secureShopping, View.VISIBLE);
	}

	/**
	 * Unlike the success layout, this one shows the send-email button so the user can ask support
	 * about the order.
	 */
	public void setupFailedText()
	{
		TextView title = (TextView) findViewById(R.id.buyNowOrderSummary_title);
		mUpdater.addNormalText(title, getString(R.string.uh_str_buy_payment_not_received));

		String text = "\n";
		if (!mOrderInfo.orderId.isEmpty())
		{
			text = text + getString(R.string.uh_str_buy_ordernumber) + ": ";
			text += mOrderInfo.orderId + "\n\n";
		}
		text += getString(R.string.uh_str_buy_send_emailcheck) + "\n\n";

		TextView description = (TextView) findViewById(R.id.buyNowOrderSummary_description);
		mUpdater.addNormalText(description, text);
	
		View emailSent = findViewById(R.id.buyNowOrderSummary_email_sent);
		mUpdater.addVisibilityChange(emailSent, View.GONE);
		
		View closeButton = findViewById(R.id.buyNowOrderSummary_button_close);
		mUpdater.addVisibilityChange(closeButton, View.VISIBLE);
		
		View progressBar = findViewById(R.id.buyNowOrderSummary_progressBar);
		mUpdater.addVisibilityChange(progressBar, View.GONE);
		
		View sendButton = findViewById(R.id.buyNowOrderSummary_button_send_email);
		mUpdater.addVisibilityChange(sendButton, View.VISIBLE);
		
		View secureShopping = findViewById(R.id.buyNowOrderSummary_secure_shopping);
		mUpdater.addVisibilityChange(secureShopping, View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK from the chooser counts as sent; views are changed directly because this
		// callback runs on the UI thread.
		if (requestCode == SEND_EMAIL_REQUEST && resultCode == RESULT_OK)
		{
			findViewById(R.id.buyNowOrderSummary_email_sent).setVisibility(View.VISIBLE);
			findViewById(R.id.buyNowOrderSummary_button_send_email).setVisibility(View.GONE);
		}
	}

	// Offers only apps that handle mailto links
	public Intent createEmailOnlyChooserIntent(Intent source,
	        CharSequence chooserTitle) {
	    // One copy of the source intent is made per app that resolves a mailto URI, each pinned to
	    // that app's package.
	    Stack<Intent> intents = new Stack<Intent>();
	    Intent i = new Intent(Intent.ACTION_SENDTO,
	    Uri.fromParts("mailto", "support@orders.example", null));
	    List<ResolveInfo> activities = getPackageManager()
	            .queryIntentActivities(i, 0);

	    for(ResolveInfo ri : activities) {
	        Intent target = new Intent(source);
	        target.setPackage(ri.activityInfo.packageName);
	        intents.add(target);
	    }

	    if(!intents.isEmpty()) {
	        Intent chooserIntent = Intent.createChooser(
	                intents.remove(0), chooserTitle);
	        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
	                intents.toArray(new Parcelable[intents.size()]));

	        return chooserIntent;
	    } else {
	        return Intent.createChooser(source, chooserTitle);
	    }
	}
	

	/**
	 * The notification type and content are ignored; the layout is always rebuilt from the current
	 * omsStatus.
	 */
	@Override
	public void dataChanged(NotifyType type, String content)
	{
		setupUi();
	}

}
