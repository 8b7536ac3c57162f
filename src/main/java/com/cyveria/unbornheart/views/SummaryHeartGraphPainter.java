/*
 * Renders a heart rate recording onto a Canvas it is handed. drawToCanvas paints, in order: a
 * white background, the shared grid, optional time labels, the bpm polyline, vertical kick lines,
 * optional foot bitmaps and finally the caption and share strings. onSizeChanged must run before
 * drawing, because it creates mGridRect and the text size that every draw step reads.
 * setDrawTimeLabels and onSizeChanged both rebuild mGridRect from the current size and flag, so
 * either order ends with the same rectangle. mPath is a scratch path shared by three draw methods,
 * and each of them resets it before use.
 */
package com.cyveria.unbornheart.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cyveria.unbornheart.R;
import com.cyveria.unbornheart.UHApplication;
import com.cyveria.unbornheart.data.HeartRate;

import java.util.ArrayList;
import java.util.Locale;

public class SummaryHeartGraphPainter
{
	/**
	 * The plotted bpm range is clamped to 80..200, so the vertical axis spans 120 bpm.
	 */
	private final int mMaxBpmValue = 200;
	private final int mMinBpmValue = 80;
	private final int mBpmHeight = mMaxBpmValue - mMinBpmValue;
	private int mWidth;
	private int mHeight;

	private RectF mGridRect;

	private Paint mClearPaint;
	private Paint mGraphGridLinePaint;
	private Paint mHeartbeatGraphPaint;
	private Paint mTextPaint;
	private Paint mFootLinePaint;

	private float mFontSize;
	/**
	 * Starts at 50 and becomes 30 plus the font size once onSizeChanged runs.
	 */
	private float mLeftMargin = 50;

	private Bitmap mFootImage;
	private RectF mFootImageRect;

	private Path mPath;
	private HeartRate mHeartRate;

	private boolean mDrawTimeLabels;
	private boolean mDrawFootImage;

	private String mBpmString;
	private String mTimeLabelMinutes;
	private String mTimeLabelHours;
	private String mExtraText;
	private String mShareTitle;
	private String mShareURL;

	public SummaryHeartGraphPainter()
	{
		init();
	}

	private void init()
	{
		mDrawTimeLabels = false;
		mDrawFootImage = false;
		mPath = new Path();
		mClearPaint = new Paint();
		mClearPaint.setARGB(255, 255, 255, 255);

		mGraphGridLinePaint = BeatDrawHelper.getGridPaint();
		mTextPaint = BeatDrawHelper.getTextPaint();
		// font size is set later in onSizeChanged

		mHeartbeatGraphPaint = BeatDrawHelper.getHeartbeatGraphPaint();

		mFootLinePaint = BeatDrawHelper.getFootPaint();
		mFootImageRect = new RectF();

		Context context = UHApplication.getInstance().getApplicationContext();
		mFootImage = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.foot_44);

		mBpmString = context.getString(R.string.average_bpm);
		mTimeLabelMinutes = context.getString(R.string.fullscreen_time_label_minutes);
		mTimeLabelHours = context.getString(R.string.fullscreen_time_label_hours);
		mShareTitle = context.getString(R.string.fullscreen_share_title);
		mShareURL = context.getString(R.string.fullscreen_share_web_address);
	}

	public void setHeartRate(HeartRate heartRate)
	{
		mHeartRate = heartRate;
	}

	public void setDrawTimeLabels(boolean drawTimeLabels)
	{
		mDrawTimeLabels = drawTimeLabels;
		// Uses whatever size is known at call time; if this runs before onSizeChanged, the zero
		// size is replaced there with the real one.
		mGridRect = new RectF(mLeftMargin, 5, mWidth - 5, mHeight - 5);
		if (mDrawTimeLabels)
		{
			// make room for time stamp labels
			mGridRect.bottom -= 30;
		}
		// Foot images are only drawn when time labels are on, and drawKickLines shortens its lines
		// to match.
		mDrawFootImage = mDrawTimeLabels;
	}

	public void onSizeChanged(int w, int h, int oldW, int oldH)
	{
		mWidth = w;
		mHeight = h;

		// Font is 15 below 300 px of height, 20 from 300 px and 25 from 500 px. For example, a 400
		// px tall view gets 20 and a left margin of 50.
		mFontSize = 15;
		if (mHeight >= 500)
			mFontSize = 25;
		else if (mHeight >= 300)
			mFontSize = 20;

		mTextPaint.setTextSize(mFontSize);

		mLeftMargin = 30 + mFontSize;

		mGridRect = new RectF(mLeftMargin, 5, mWidth - 5, mHeight - 5);

		if (mDrawTimeLabels)
		{
			// make room for time stamp labels
			mGridRect.bottom -= 30;
		}
	}

	public void setExtraText(String extraText)
	{
		mExtraText = extraText;
	}

	/**
	 * drawText reads mExtraText.length(), so setExtraText needs a string before the first draw.
	 */
	public void drawToCanvas(Canvas canvas)
	{
		// clear background
		canvas.drawRect(0, 0, mWidth, mHeight, mClearPaint);

		BeatDrawHelper.drawGrid(canvas, mGridRect, mBpmString, mGraphGridLinePaint, mTextPaint);

		// Drawn before the graph so the curve paints over the tick marks.
		if (mDrawTimeLabels)
			drawTimeStamps(canvas, mGridRect);

		drawGraph(canvas, mGridRect);
		drawKickLines(canvas, mGridRect);

		if (mDrawFootImage)
			drawFootImages(canvas, mGridRect);

		drawText(canvas);
	}

	private void drawGraph(Canvas canvas, RectF rect)
	{
		if (mHeartRate == null) return;
		mPath.reset();
		ArrayList<Integer> heartRateData = mHeartRate.getHeartRateData();

		// Samples are spaced evenly across the grid: 61 samples in a 600 px wide grid give xStep
		// 10.
		float xStep = rect.width() / (heartRateData.size() -1.0f);
		// With a 240 px tall grid, yFactor is 2, so 140 bpm sits (140-80)*2 = 120 px above the
		// bottom.
		float yFactor = rect.height() / (float)mBpmHeight;

		float yValue;
		for (int i = 0; i < heartRateData.size(); i++)
		{
			yValue = heartRateData.get(i);

			if (yValue < mMinBpmValue)
				yValue = mMinBpmValue;
			else if (yValue > mMaxBpmValue)
				yValue = mMaxBpmValue;

			float xPosition = rect.left + i * xStep;
			float yPosition = rect.bottom - ((yValue - mMinBpmValue) * yFactor);
			if (i == 0)
			{
				mPath.moveTo(xPosition, yPosition);
			}
			else
			{
				mPath.lineTo(xPosition, yPosition);
			}
		}
		canvas.drawPath(mPath, mHeartbeatGraphPaint);
	}

	private void drawKickLines(Canvas canvas, RectF rect)
	{
		if (mHeartRate == null) return;

		mPath.reset();

		float xStep = rect.width() / (mHeartRate.getHeartRateData().size() - 1.0f);

		ArrayList<Long> kickTimestamps = mHeartRate.getKickTimestamps();
		Long timeStamp;
		float xPosition;
		for (int i = 0; i < kickTimestamps.size(); i++)
		{
			timeStamp = kickTimestamps.get(i);

			// Timestamps are in milliseconds and each sample counts as one second, so a kick at
			// 5000 ms lands on sample index 5, at x = left + 5 * xStep.
			xPosition = rect.left + ((float)timeStamp / 1000.0f) * xStep;

			mPath.moveTo(xPosition, rect.bottom);
			// Stopping 22 px below the top ends the line at the vertical middle of the 44 px foot
			// bitmap drawn at the same x.
			if (mDrawFootImage)
				mPath.lineTo(xPosition, rect.top + 22);
			else
				mPath.lineTo(xPosition, rect.top);
		}
		canvas.drawPath(mPath, mFootLinePaint);
	}

	private void drawFootImages(Canvas canvas, RectF rect)
	{
		if (mHeartRate == null)
			return;

		float xStep = rect.width() / (mHeartRate.getHeartRateData().size() - 1.0f);
		ArrayList<Long> kickTimestamps = mHeartRate.getKickTimestamps();

		Long timeStamp;
		float xPosition;
		for (int i = 0; i < kickTimestamps.size(); i++)
		{
			timeStamp = kickTimestamps.get(i);
			xPosition = rect.left + ((float) timeStamp / 1000.0f) * xStep;
			// Places a 44x44 box centred on the kick line, hanging from the grid top; the bitmap
			// is scaled into it.
			mFootImageRect.set(xPosition -22, rect.top,  xPosition + 22, rect.top + 44);
			canvas.drawBitmap(mFootImage, null, mFootImageRect, null);
		}
	}

	private void drawTimeStamps(Canvas canvas, RectF rect)
	{
		if (mHeartRate == null)
			return;

		float xFactor = rect.width() / mHeartRate.getDuration();

		mPath.reset();

		float textHeight = mTextPaint.getTextSize();

		//find the preferable time intervall between labels
		float textPadding = 8;
		// Every label slot is sized to the width of the minutes unit label plus 8 px of padding.
		float textWidth = mTextPaint.measureText(mTimeLabelMinutes) + textPadding;
		int maxNumberOfLabels = (int)(rect.width() / textWidth);
		// Whole seconds per label, truncated. For example, 300000 ms over 12 slots gives 25 s.
		double millisecondTimeSteps = (int)(mHeartRate.getDuration() / maxNumberOfLabels / 1000L);

		//at least 2 seconds, otherwise round up to tens of seconds or whole minutes
		if (millisecondTimeSteps <= 1) millisecondTimeSteps = 2;
		else if (millisecondTimeSteps > 60) millisecondTimeSteps = (((int)(millisecondTimeSteps/60)) +1) * 60;
		else if (millisecondTimeSteps > 10) millisecondTimeSteps = (((int)(millisecondTimeSteps/10)) +1) * 10;

		millisecondTimeSteps *= 1000;
		double timeSpanMillisecondsSoFar = 0;
		float xPosition;
		float yPosition = rect.bottom;
		String label;
		while (timeSpanMillisecondsSoFar <= mHeartRate.getDuration())
		{
			xPosition = rect.left + ((float)timeSpanMillisecondsSoFar * xFactor);
			// Skips any label whose position is within 15 px of the right edge, so it is not
			// clipped there.
			if (xPosition + 15 < rect.right)
			{
				// No tick at time zero, which sits on the grid's left edge.
				if (timeSpanMillisecondsSoFar > 0)
				{
					mPath.moveTo(xPosition, yPosition -15);
					mPath.lineTo(xPosition, yPosition + 5);
				}

				label = getTimeLabel((long)timeSpanMillisecondsSoFar);
				// The first slot shows the unit (minutes or hours) instead of "00:00", chosen by
				// the same one-hour limit that getTimeLabel uses.
				if (timeSpanMillisecondsSoFar == 0)
				{
					if (mHeartRate.getDuration() < 3600000L) // 1 hour
						label = mTimeLabelMinutes;
					else
						label = mTimeLabelHours;
				}

				// Centres the label on the tick and places it one text height below the grid
				// bottom, inside the 30 px reserved in setDrawTimeLabels and onSizeChanged.
				canvas.drawText(label, xPosition - mTextPaint.measureText(label) / 2, yPosition + textHeight, mTextPaint);
			}
			timeSpanMillisecondsSoFar += millisecondTimeSteps;
		}
		canvas.drawPath(mPath, mGraphGridLinePaint);
	}

	/**
	 * Reads mHeartRate, so a heart rate must be set before calling. Under one hour it gives mm:ss
	 * with minutes taken modulo the hour, so 90500 ms becomes "01:30". Otherwise it gives hh:mm,
	 * so 5400000 ms also becomes "01:30".
	 */
	public String getTimeLabel(long timeSpanMilliseconds)
	{
		String label;
		if (mHeartRate.getDuration() / 60000 < 60) // 1 hour
		{
			int minutes = (int)((timeSpanMilliseconds % (60 * 60 * 1000)) / (1000 * 60));
			int seconds = (int)((timeSpanMilliseconds % (1000 * 60)) / 1000);
			label = String.format(Locale.US, "%1$02d:%2$02d", minutes, seconds);
		}
		else
		{
			int hours = (int)(timeSpanMilliseconds / (60 * 60 * 1000));
			int minutes = (int)((timeSpanMilliseconds % (60 * 60 * 1000)) / (1000 * 60));
			label = String.format(Locale.US, "%1$02d:%2$02d", hours, minutes);

		}
		return label;
	}

	private void drawText(Canvas canvas)
	{
		Paint textPaint = new Paint();
		textPaint.setARGB(255, 0, 0, 0);
		textPaint.setTextSize(20);
		textPaint.setTextAlign(Paint.Align.LEFT);

		Rect bounds = new Rect();
		textPaint.getTextBounds(mExtraText, 0, mExtraText.length(), bounds);
		int width = bounds.width();
		// Integer division centres the caption horizontally within the full view width, at a
		// baseline 50 px from the top.
		float centerx = (mWidth / 2 - (width / 2));
		canvas.drawText(mExtraText, centerx, 50, textPaint);

		textPaint.setARGB(255, 223, 47, 151);
		// Right alignment anchors the share title and address 30 px from the right edge, on two
		// lines.
		textPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(mShareTitle, mWidth -30, 50, textPaint);
		canvas.drawText(mShareURL, mWidth -30, 75, textPaint);
	}
}
