package com.cyveria.unbornheart.views;

import android.text.TextPaint;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * Shrinks a TextView's text size once, on the first global layout, so the text fits the view's
 * width.
 */
public class MyAutoTextScale implements ViewTreeObserver.OnGlobalLayoutListener {
	
	private TextView mTextView;
	private boolean mDone;
	
	public static void addAutoScale(TextView tv){
		// The observer holds the listener, and it is never removed; mDone turns later calls into
		// no-ops.
		new MyAutoTextScale(tv);	
	}
	
	private MyAutoTextScale(TextView textView) {
		mTextView = textView;
		mDone = false;
		
		mTextView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
	
    @Override public void onGlobalLayout() {
		if (!mDone) {
			TextPaint paint = mTextView.getPaint();
			// The cast fails unless the text is a plain String.
			String text = (String) mTextView.getText();
			final int deltaWidth = 10;
			final int textViewWidth = mTextView.getWidth();
			float textWidth = paint.measureText(text);

			// shrink the text size so the text fits in the view
			if (textWidth + deltaWidth > textViewWidth) {
				int realTextViewWidth = textViewWidth - deltaWidth;
				// Scales the size in proportion to the width. Example: 290 px available, 580 px of
				// text at size 40 gives 20. The size is in pixels, truncated, and set as pixels.
				float newTextSizeFloat = realTextViewWidth * mTextView.getTextSize() / textWidth;
				float newTextSize = (int) newTextSizeFloat;
				mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
			}
			mDone = true;
		}
    }
}
