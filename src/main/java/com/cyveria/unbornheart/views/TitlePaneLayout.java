/*
 * Shrinks the text of a title bar on small displays so the two buttons and the title fit within
 * their container's width. layoutTitlePaneIfNeeded creates an instance only when the screen is
 * under 600 px wide or under 7 inches. The constructor registers a global layout listener that
 * advances a three-step state machine, one step per layout pass. The first pass resizes the button
 * text, the next resizes the title using the button widths that resulted, and the pass after that
 * removes the listener. No reference to the instance is returned, so the registered listener is
 * what keeps it reachable.
 */
package com.cyveria.unbornheart.views;

import android.text.TextPaint;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.cyveria.unbornheart.DLog;
import com.cyveria.unbornheart.UHApplication;
import com.cyveria.unbornheart.data.DisplayProperties;

public class TitlePaneLayout
{
	private TextView mTitle;
	private Button mLeftButton;
	private Button mRightButton;
	private View mContainer;

	private enum TitleLayoutState
	{
		EButtons,
		ETitleText,
		EDone
	}

	private TitleLayoutState mState;

	final private float mRightButtonTextMinSize = 12;
	final private float mLeftButtonTextMinSize = 16;

	private TitlePaneLayout(View container, Button leftButton, TextView title, Button rightButton)
	{
		mLeftButton = leftButton;
		mContainer = container;
		mTitle = title;
		mRightButton = rightButton;

		// Steps run one per layout pass because checkTitle needs the real button widths produced
		// by the button resize.
		mState = TitleLayoutState.EButtons;
		mTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				if (mState == TitleLayoutState.EDone)
				{
					mTitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				else
				{
					setTitlePaneStrings();
				}
			}
		});
	}

	public static void layoutTitlePaneIfNeeded(View container, Button leftButton, TextView title, Button rightButton)
	{
		DisplayProperties displayProperties = UHApplication.getInstance().getDisplayProperties();
		if (displayProperties.displayMetrics.widthPixels < 600 || displayProperties.screenSizeInches < 7.0)
			new TitlePaneLayout(container, leftButton, title, rightButton);
	}

	private void checkRightButton()
	{
		TextPaint leftButtonTextPaint = mLeftButton.getPaint();
		TextPaint rightButtonTextPaint = mRightButton.getPaint();
		TextPaint titleTextPaint = mTitle.getPaint();

		// Compares measured string widths, not view widths, with 40 px of padding for the two
		// buttons and the title together.
		float rightButtonStringWidth = rightButtonTextPaint.measureText((String) mRightButton.getText());
		float leftButtonStringWidth = leftButtonTextPaint.measureText((String) mLeftButton.getText());
		float titleStringWidth = titleTextPaint.measureText((String) mTitle.getText());

		float buttonsWidth = rightButtonStringWidth + leftButtonStringWidth;
		float titleWidth = titleStringWidth;

		float padding = 40;

		if (buttonsWidth + titleWidth + padding > mContainer.getWidth())
		{
			float buttonWidthWanted = mContainer.getWidth() - titleWidth - padding;
			// Scales the font in proportion to the width that is left. For example, with a 480 px
			// container, a 200 px title and 300 px of button text, 240 px remains, so a 48 px font
			// becomes 38.4 px.
			float newTextSizeRight = (buttonWidthWanted * mRightButton.getTextSize() / buttonsWidth);
			// getTextSize is in pixels while setTextSize takes scaled units, so dividing by a
			// density above 1 converts it. At density 2, the 38.4 px becomes 19.2 and is then
			// truncated to 19.
			if (rightButtonTextPaint.density > 1.0f) newTextSizeRight /= rightButtonTextPaint.density;
			newTextSizeRight = (int)newTextSizeRight;
			if (newTextSizeRight < mRightButtonTextMinSize)
				newTextSizeRight = mRightButtonTextMinSize;
			DLog.log("change button text size: old size " + mRightButton.getTextSize() + " new size " + newTextSizeRight);
			mRightButton.setTextSize(newTextSizeRight);

			// The left button takes the same size as the right one, but never less than 16.
			float newTextSizeLeft = mLeftButtonTextMinSize;
			if (newTextSizeRight > mLeftButtonTextMinSize)
				newTextSizeLeft = newTextSizeRight;
			mLeftButton.setTextSize(newTextSizeLeft);
		}
	}

	private void checkTitle()
	{
		TextPaint titleTextPaint = mTitle.getPaint();

		// Uses the buttons' laid-out widths, which reflect the sizes set on the previous pass.
		float rightButtonWidth = mRightButton.getWidth();
		float leftButtonWidth = mLeftButton.getWidth();
		float titleStringWidth = titleTextPaint.measureText((String) mTitle.getText());

		float titleWidth = titleStringWidth;

		float padding = 10;

		if (rightButtonWidth + leftButtonWidth + titleWidth + padding > mContainer.getWidth())
		{
			float titleWidthWanted = mContainer.getWidth() - leftButtonWidth - rightButtonWidth - padding;
			// Uses the same proportional scaling and pixel-to-scaled-unit conversion as the
			// buttons, with a floor of 16 and 10 px of padding.
			float newTextSizeRight = (titleWidthWanted * mTitle.getTextSize() / titleWidth);
			if (titleTextPaint.density > 1.0f) newTextSizeRight /= titleTextPaint.density;
			newTextSizeRight = (int)newTextSizeRight;
			if (newTextSizeRight < mLeftButtonTextMinSize)
				newTextSizeRight = mLeftButtonTextMinSize;
			DLog.log("change title text size: old size " + mTitle.getTextSize() + " new size " + newTextSizeRight);
			mTitle.setTextSize(newTextSizeRight);
		}
	}

	private void setTitlePaneStrings()
	{
		switch (mState)
		{
			case EButtons:
				checkRightButton();
				mState = TitleLayoutState.ETitleText;
				break;

			case ETitleText:
				checkTitle();
				mState = TitleLayoutState.EDone;
				break;

			default:
				break;
		}

	}
}
