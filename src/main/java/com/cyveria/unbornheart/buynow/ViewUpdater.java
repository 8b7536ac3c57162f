/*
 * Each add call stores a small record, a view plus its new value, in a list for its kind. A text
 * change also queues a VISIBLE change for the same view. Button records carry a colour resource id
 * that run() resolves through the Context, while text records carry a colour int. Error notes
 * share one slot, so a second addErrorNote before run() replaces the first, and run() shows the
 * note as a dialog whose only button dismisses it.
 */
package com.cyveria.unbornheart.buynow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveria.unbornheart.R;

import java.util.ArrayList;

/**
 * Gathers view changes from any thread and applies them in one run() on the UI thread. run()
 * clears each queue, so one instance serves many batches. Adding and run() hold the instance's
 * lock, so a worker thread's changes wait for a run() in progress. The order of application is
 * error dialog, texts, visibility, buttons, images.
 */
public class ViewUpdater implements Runnable {

    /**
     * Used both to build the error dialog and to resolve button colour ids, so it must be a
     * Context that can show a dialog, such as the calling Activity.
     */
    private Context mContext;

    private ArrayList<TextViewData> mTextItems;
    private ArrayList<ViewData> mViewItems;
    private ArrayList<ButtonData> mButtonItems;
    private ArrayList<ImageData> mImageItems;
    private ErrorData mErrorData;

    public ViewUpdater(Context context) {
        mContext = context;

        // These are initial capacities only; the lists grow when more changes are queued.
        mTextItems = new ArrayList<>(5);
        mViewItems = new ArrayList<>(5);
        mButtonItems = new ArrayList<>(5);
        mImageItems = new ArrayList<>(2);
        mErrorData = new ErrorData();
    }

    public void addNormalText(TextView aTextView, String anItem) {
        addTextWithColor(aTextView, anItem, Color.BLACK);
    }

    public void addErrorText(TextView aTextView, String anItem) {
        addTextWithColor(aTextView, anItem, Color.RED);
    }

    private synchronized void addTextWithColor(TextView aTextView, String anItem, int aColor) {
        TextViewData data = new TextViewData(aTextView, anItem, aColor);
        mTextItems.add(data);
        // Queued after the text, and run() applies visibility after texts, so a view that was
        // hidden becomes visible when its text is set. This is a nested synchronized call on the
        // same lock, which Java allows.
        addVisibilityChange(aTextView, View.VISIBLE);
    }

    public synchronized void addVisibilityChange(View aView, int aVisibility) {
        ViewData data = new ViewData(aView, aVisibility);
        mViewItems.add(data);
    }

    /**
     * Enabled buttons get buy_now_button and disabled ones buy_now_button_dimmed, both passed as
     * resource ids.
     */
    public void addButtonEnabled(Button aButton, boolean enabled) {
        int enabledColorRef = R.color.buy_now_button;
        if (!enabled) {
            enabledColorRef = R.color.buy_now_button_dimmed;
        }

        addButtonEnabled(aButton, enabled, enabledColorRef);
    }

    private synchronized void addButtonEnabled(Button aButton, boolean anEnabled, int aColor) {
        ButtonData data = new ButtonData(aButton, anEnabled, aColor);
        mButtonItems.add(data);
    }

    /**
     * This overwrites any pending note, so only the last note queued before run() is shown.
     */
    public synchronized void addErrorNote(String title, String note, String OKtext) {
        mErrorData.setError(title, note, OKtext);
    }

    public synchronized void addImage(ImageView aView, int aImage) {
        ImageData data = new ImageData(aView, aImage);
        mImageItems.add(data);
    }

    @Override
    public synchronized void run() {
        if (mErrorData.hasError()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            builder.setMessage(mErrorData.mText);
            builder.setTitle(mErrorData.mTitle);
            builder.setPositiveButton(mErrorData.mDismissText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();

            // Cleared so that the same note is not shown again by the next run().
            mErrorData.reset();
        }

        if (mTextItems != null && !mTextItems.isEmpty()) {
            for (TextViewData data : mTextItems) {
                data.mTextView.setTextColor(data.mTextColor);
                data.mTextView.setText(data.mText);
            }
            // Each list is emptied after it is applied, so the next run() applies only changes
            // queued after this one.
            mTextItems.clear();
        }

        if (mViewItems != null && !mViewItems.isEmpty()) {
            for (ViewData data : mViewItems) {
                data.mView.setVisibility(data.mVisibility);
            }
            mViewItems.clear();
        }

        if (mButtonItems != null && !mButtonItems.isEmpty()) {
            for (ButtonData data : mButtonItems) {
                data.mButton.setEnabled(data.mEnabled);
                // Only a positive id is resolved; a 0 would leave the button's current text colour
                // unchanged.
                if (data.mTextColor > 0) {
                    int textColor = mContext.getResources().getColor(data.mTextColor);
                    data.mButton.setTextColor(textColor);
                }
            }
            mButtonItems.clear();
        }

        if (mImageItems != null && !mImageItems.isEmpty()) {
            for (ImageData data : mImageItems) {
                data.mImageView.setImageResource(data.mImageId);
            }
            mImageItems.clear();
        }
    }

    private class TextViewData {
        public TextView mTextView;
        public String mText;
        public int mTextColor;

        TextViewData(TextView aTextView, String aText, int aTextColor) {
            mTextView = aTextView;
            mText = aText;
            mTextColor = aTextColor;
        }
    }

    private class ViewData {
        public View mView;
        public int mVisibility;

        ViewData(View aView, int aVisibility) {
            mView = aView;
            mVisibility = aVisibility;
        }
    }

    private class ButtonData {
        public Button mButton;
        public boolean mEnabled;
        public int mTextColor;

        ButtonData(Button aButton, boolean anEnabled, int aColor) {
            mButton = aButton;
            mEnabled = anEnabled;
            mTextColor = aColor;
        }
    }

    private class ImageData {
        public ImageView mImageView;
        public int mImageId;

        ImageData(ImageView aView, int aResId) {
            mImageView = aView;
            mImageId = aResId;
        }
    }

    private class ErrorData {
        public String mTitle;
        public String mText;
        public String mDismissText;

        /**
         * The slot starts with three empty strings, so hasError is false until setError is called.
         */
        public ErrorData() {
            reset();
        }

        public void setError(String aTitle, String aText, String aDismissString) {
            mTitle = aTitle;
            mText = aText;
            mDismissText = aDismissString;
        }

        public void reset() {
            mTitle = "";
            mText = "";
            mDismissText = "";
        }

        public boolean hasError() {

            // True as soon as any one of the three strings is non-empty; reset() empties all
            // three.
            return !(mTitle.isEmpty() && mText.isEmpty() && mDismissText.isEmpty());
        }
    }
}
