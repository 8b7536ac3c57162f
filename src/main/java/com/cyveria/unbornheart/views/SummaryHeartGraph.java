/*
 * Renders a heart rate recording as a line chart on a fixed 80–200 bpm scale. It adds vertical
 * lines at kick times, optional time-axis labels with foot icons, and reports single taps to a
 * listener. init loads paints, strings and the foot bitmap. onSizeChanged picks a font size and
 * left margin from the height and builds the grid rectangle that every draw helper uses. onDraw
 * clears to white, then draws the grid, time stamps, graph, kick lines and foot images in that
 * order. All of these share one Path, which each helper resets first.
 */
package com.cyveria.unbornheart.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cyveria.unbornheart.R;
import com.cyveria.unbornheart.UHApplication;
import com.cyveria.unbornheart.data.HeartRate;

import java.util.ArrayList;
import java.util.Locale;

public class SummaryHeartGraph extends View
{
	private final int mMaxBpmValue = 200;
	private final int mMinBpmValue = 80;
	/**
	 * Vertical range of the chart in bpm: 200 - 80 = 120.
	 */
	private final int mBpmHeight = mMaxBpmValue - mMinBpmValue;

	private Paint mClearPaint;
	private Paint mGraphGridLinePaint;
	private Paint mTextPaint;
	private Paint mHeartbeatGraphPaint;
	private Paint mFootLinePaint;
	private float mFontSize;
	private Bitmap mFootImage;
	
	private String mBpmString;
	private String mTimeLabelHours;
	private String mTimeLabelMinutes;
	private Path mPath;
	/**
	 * Replaced in onSizeChanged by the font size plus 30.
	 */
	private float mLeftMargin = 50;
	private int mWidth;
	private int mHeight;
	private RectF mFootImageRect;
	private boolean mDrawTimeLabels;
	private boolean mDrawFootImage;

	private HeartRate mHeartRate;
	private RectF mGridRect;

	private MyGestureListener mGestureListener;

	private GestureDetectorCompat mDetector;

	/** Sets the listener notified when the graph is tapped. */
	public void setTapListener( OnSummaryHeartGraphTapListener l )
	{
		mGestureListener.setTapListener(l);
	}

	public SummaryHeartGraph( Context context )
	{
		super(context);
		init();
	}

	public SummaryHeartGraph( Context context, AttributeSet attrs )
	{
		super(context, attrs);
		init();
	}

	public SummaryHeartGraph( Context context, AttributeSet attrs, int defStyle )
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		// In edit mode every field stays null, which is why onSizeChanged and onDraw also skip
		// their work there.
		if ( this.isInEditMode() )
		// Otherwise WYSIWYG will not work
		{
			return;
		}

		mDrawTimeLabels = false;
		mDrawFootImage = false;
		mPath = new Path();

		mClearPaint = new Paint();
		mClearPaint.setARGB(255, 255, 255, 255);

		mGraphGridLinePaint = BeatDrawHelper.getGridPaint();
		mTextPaint = BeatDrawHelper.getTextPaint();
		mHeartbeatGraphPaint = BeatDrawHelper.getHeartbeatGraphPaint();
		mFootLinePaint = BeatDrawHelper.getFootPaint();

		// We need the RectF for the foot images. Create it here so we don't need to create it (a lot) in the draw method.
		mFootImageRect = new RectF();

		this.setVisibility(VISIBLE);

		Context context = UHApplication.getInstance().getApplicationContext();

		mFootImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.foot_44);
		mBpmString = context.getString(R.string.average_bpm);
		mTimeLabelMinutes = context.getString(R.string.fullscreen_time_label_minutes);
		mTimeLabelHours = context.getString(R.string.fullscreen_time_label_hours);
		mGestureListener = new MyGestureListener();
		// Taps reach mGestureListener through this detector, which onTouchEvent feeds.
		mDetector = new GestureDetectorCompat(this.getContext(), mGestureListener);
	}

	public void setHeartRate( HeartRate heartRate )
	{
		mHeartRate = heartRate;
		invalidate();
	}

	public void setDrawTimeLabels( boolean drawTimeLabels )
	{
		mDrawTimeLabels = drawTimeLabels;
		// Rebuilds the grid from the last size seen by onSizeChanged, so before the first layout
		// it uses 0 for width and height until onSizeChanged runs.
		mGridRect = new RectF(mLeftMargin, 5, mWidth - 5, mHeight - 5);
		if ( mDrawTimeLabels )
		{
			// Reserves 30 pixels below the grid for the time labels.
			mGridRect.bottom -= 30;
		}
		// Foot images are shown exactly when time labels are.
		mDrawFootImage = mDrawTimeLabels;
	}

	/**
	 * This is called during layout when the size of this view has changed.
	 * If you were just added to the view hierarchy, you're called with the old
	 * values of 0.
	 * 
	 * @param w
	 *            Current width of this view.
	 * @param h
	 *            Current height of this view.
	 * @param oldw
	 *            Old width of this view.
	 * @param oldh
	 *            Old height of this view.
	 */
	@Override
	public void onSizeChanged( int w, int h, int oldw, int oldh )
	{
		if ( this.isInEditMode() )
		// Otherwise WYSIWYG will not work
		{
			return;
		}

		mWidth = w;
		mHeight = h;

		// Set the font size depending on the res
		mFontSize = 15;
		// Font size by height: 500 or more gives 25, 300–499 gives 20, anything smaller gives 15.
		if ( mHeight >= 500 )
		{
			mFontSize = 25;
		}
		else if ( mHeight >= 300 )
		{
			mFontSize = 20;
		}
		mTextPaint.setTextSize(mFontSize);

		// For example, a font size of 20 gives a left margin of 50 for the bpm labels.
		mLeftMargin = mFontSize + 30;

		// Compute the desired graph inset. We need space for the time labels.
		mGridRect = new RectF(mLeftMargin, 5, mWidth - 5, mHeight - 5);
		if ( mDrawTimeLabels )
		{
			mGridRect.bottom -= 30;
		}
	}

	/**
	 * Implement this to do your drawing.
	 * 
	 * @param canvas
	 *            the canvas on which the background will be drawn
	 */
	@Override
	public void onDraw( Canvas canvas )
	{
		super.onDraw(canvas);

		if ( !isInEditMode() )
		// Otherwise WYSIWYG will not work
		{
			// Clear the background
			canvas.drawRect(0, 0, mWidth, mHeight, mClearPaint);

			// The graph and kick lines come after the grid so they are painted over it, and the
			// foot icons come last so they cover the tops of the kick lines.
			BeatDrawHelper.drawGrid(canvas, mGridRect, mBpmString, mGraphGridLinePaint, mTextPaint);
			if ( mDrawTimeLabels )
			{
				drawTimeStamps(canvas, mGridRect);
			}
			drawGraph(canvas, mGridRect);
			drawKickLines(canvas, mGridRect);

			if ( mDrawFootImage )
			{
				drawFootImages(canvas, mGridRect);
			}
		}
	}

	private void drawGraph( Canvas canvas, RectF gridRect )
	{
		if ( mHeartRate == null )
		{
			return;
		}

		mPath.reset();

		ArrayList<Integer> heartRateData = mHeartRate.getHeartRateData();
		// Samples are spread evenly from the grid's left edge to its right edge. For example, 101
		// samples over a 500-pixel width gives 5 pixels per sample.
		final float widthStep = gridRect.width() / (heartRateData.size() - 1);
		// Pixels per bpm. For example, a grid height of 240 gives 2 pixels per bpm.
		final float bpmVerticalStep = gridRect.height() / (float) mBpmHeight;

		for (int i = 0; i < heartRateData.size(); i++)
		{
			// Account for values that are too big or too small.
			float heartRateValue = (float) heartRateData.get(i);
			// Values outside 80–200 are clamped so the line stays inside the grid.
			if (heartRateValue < mMinBpmValue)
			{
				heartRateValue = mMinBpmValue;
			}
			else if (heartRateValue > mMaxBpmValue)
			{
				heartRateValue = mMaxBpmValue;
			}

			float x = gridRect.left + i * widthStep;
			// Example: 140 bpm, grid bottom 245 and step 2 give y = 245 - 60 * 2 = 125.
			float y = gridRect.bottom - (heartRateValue - (float) mMinBpmValue) * bpmVerticalStep;
			if (i == 0)
			{
				mPath.moveTo(x, y);
			}
			else
			{
				mPath.lineTo(x, y);
			}
		}

		canvas.drawPath(mPath, mHeartbeatGraphPaint);
	}

	private void drawKickLines( Canvas canvas, RectF gridRect )
	{
		if ( mHeartRate == null )
		{
			return;
		}

		mPath.reset();

		final float widthStep = gridRect.width() / (mHeartRate.getHeartRateData().size() - 1);

		ArrayList<Long> kickTimestamps = mHeartRate.getKickTimestamps();
		for (int i = 0; i < kickTimestamps.size(); i++)
		{
			Long kt = kickTimestamps.get(i);

			// The kick time in milliseconds is turned into seconds and scaled by the per-sample
			// step. For example, 12500 ms with a step of 5 gives x = left + 62.5.
			float x = gridRect.left + ((float) (kt.longValue()) / 1000) * widthStep;

			mPath.moveTo(x, gridRect.bottom);

			if ( mDrawFootImage )
			{
				// Stops 22 pixels below the top, which is the vertical centre of the 44-pixel foot
				// icon drawn at that spot.
				mPath.lineTo(x, gridRect.top + 22);
			}
			else
			{
				mPath.lineTo(x, gridRect.top);
			}
		}
		canvas.drawPath(mPath, mFootLinePaint);
	}

	private void drawFootImages( Canvas canvas, RectF gridRect )
	{
		if ( mHeartRate == null )
		{
			return;
		}

		final float widthStep = gridRect.width() / (mHeartRate.getHeartRateData().size() - 1);

		ArrayList<Long> kickTimestamps = mHeartRate.getKickTimestamps();
		for (int i = 0; i < kickTimestamps.size(); i++)
		{
			Long kt = kickTimestamps.get(i);

			float x = gridRect.left + ((float) (kt.longValue()) / 1000) * widthStep;

			// A 44 by 44 square centred on the kick line and aligned with the grid's top edge.
			mFootImageRect.set(x - 22, gridRect.top, x + 22, gridRect.top + 44);
			// With a null source rectangle, the whole bitmap is scaled into the target square.
			canvas.drawBitmap(mFootImage, null, mFootImageRect, null);
		}

	}

	private void drawTimeStamps( Canvas canvas, RectF gridRect )
	{
		if ( mHeartRate == null )
		{
			return;
		}

		// Pixels per millisecond of recording.
		float widthStep = gridRect.width() / mHeartRate.getDuration();

		mPath.reset();

		Paint timePaint = mTextPaint;
		float vertOffset = timePaint.getTextSize();
		// Each label needs the width of the minutes label plus 8 pixels of padding.
		float intervalPadding = timePaint.measureText(mTimeLabelMinutes) + 8;
		// How many labels fit across the grid. For example, a 500-pixel width with 50-pixel
		// spacing gives 10.
		int intervalCount = (int) (gridRect.width() / intervalPadding);
		double millisPerInterval = mHeartRate.getDuration() / intervalCount;
		int secondsPerInterval = (int) (millisPerInterval / 1000);

		// Rounds the interval to a readable step. Two seconds is the minimum. From 11 to 60
		// seconds it moves up to the next multiple of 10, so 30 becomes 40. Above 60 it moves up
		// to the next whole minute, so 90 becomes 120. Values from 2 to 10 are kept.
		if ( secondsPerInterval <= 1 )
		{
			secondsPerInterval = 2;
		}
		else if ( secondsPerInterval > 60 )
		{
			secondsPerInterval = ((secondsPerInterval / 60) + 1) * 60;
		}
		else if ( secondsPerInterval > 10 )
		{
			secondsPerInterval = ((secondsPerInterval / 10) + 1) * 10;
		}

		millisPerInterval = secondsPerInterval * 1000;

		// Labels run from 0 up to and including the duration.
		for (double millis = 0; millis <= mHeartRate.getDuration(); millis += millisPerInterval)
		{
			float x = gridRect.left + (float) millis * widthStep;
			float y = gridRect.bottom;

			String minuteSecondString = getTimeLabel((long) (millis));

            // Don't draw the last element if it would be out of bounds.
			if (x + 15 < gridRect.right)
			{
				// Every label except the first gets a tick running from 15 pixels above the grid
				// bottom to 5 pixels below it.
				if ( millis > 0 )
				{
					mPath.moveTo(x, y - 15);
					mPath.lineTo(x, y + 5);
				}

				if ( millis == 0 )
				// The first label shows the time unit instead of 0.
				{
					// 3600000 ms is one hour.
					if ( mHeartRate.getDuration() < 3600000 )
					// Less than an hour
					{
						minuteSecondString = mTimeLabelMinutes;
					}
					else
					{
						minuteSecondString = mTimeLabelHours;
					}
				}
				// Centres the text on the tick and places its baseline one text height below the
				// grid.
				canvas.drawText(minuteSecondString, x - (timePaint.measureText(minuteSecondString) / 2), y + vertOffset, timePaint);
			}
		}

		canvas.drawPath(mPath, mGraphGridLinePaint);
	}

	/**
	 * Returns mm:ss for recordings under an hour and hh:mm otherwise. For example, 754000 ms gives
	 * 12:34. It reads mHeartRate, so the heart rate must already be set.
	 */
	public String getTimeLabel( long timeMillis )
	{
		String timeLabel = "";
		if ( mHeartRate.getDuration() / 60000 < 60 )
		{
			int minutes = (int) ((timeMillis % (1000 * 60 * 60)) / (1000 * 60));
			int seconds = (int) ((timeMillis % (1000 * 60)) / 1000);
			timeLabel = String.format(Locale.US, "%1$02d:%2$02d", minutes, seconds);
		}
		else
		{
			int hours = (int) (timeMillis / (1000 * 60 * 60));
			int minutes = (int) ((timeMillis % (1000 * 60 * 60)) / (1000 * 60));
			timeLabel = String.format(Locale.US, "%1$02d:%2$02d", hours, minutes);
		}
		return timeLabel;
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// The gesture detector gets the event first, and the normal View handling runs only when
		// the detector does not consume it.
		boolean handled = this.mDetector.onTouchEvent(event);
		if ( !handled )
		{
			handled = super.onTouchEvent(event);
		}

		return handled;

	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * May be null, in which case taps are consumed without notifying anyone.
		 */
		OnSummaryHeartGraphTapListener mListener;

		public void setTapListener( OnSummaryHeartGraphTapListener l )
		{
			mListener = l;
		}

		@Override
		public boolean onSingleTapConfirmed( MotionEvent e )
		{
			if ( mListener != null )
			{
				mListener.OnSummaryHeartGraphTap();
			}
			// Reports the tap as handled even when no listener is set.
			return true;
		}

		@Override
		public boolean onDown( MotionEvent e )
		{
			// Needs to be here for on single tap detected to work.
			return true;
		}
	}

	public interface OnSummaryHeartGraphTapListener
	{
		public void OnSummaryHeartGraphTap();
	}
}
