/*
 * Custom View that plots average bpm values keyed by millisecond timestamps as a polyline with a
 * dot at each point. It draws over a faint background bitmap and the shared grid, with week
 * boundaries marked below. setAverages stores the map and derives mDateWidth, the time span that
 * both drawGraph and drawWeeks use to map keys to x. onSizeChanged derives the font size, margins
 * and grid rectangle that onDraw uses. Touches go to a gesture detector whose listener reports
 * confirmed single taps. In edit mode, init, onSizeChanged and onDraw return early, so nothing is
 * set up or drawn.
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

import java.util.Map;
import java.util.TreeMap;

public class TrendHeartGraph extends View
{
	private final int mMaxBpmValue = 200;
	private final int mMinBpmValue = 80;
	private final int mBpmHeight = mMaxBpmValue - mMinBpmValue;
	private int mWidth;
	private int mHeight;
	private RectF mGridRect;
	private RectF mBackgroundRect;

	private Bitmap mBackground;
	private Paint mBackgroundPaint;
	private Paint mRedPaint;
	private Paint mClearPaint;
	private Paint mGraphGridLinePaint;
	private Paint mTextPaint;

	private float mFontSize;
	private float mLeftMargin = 50;
	/**
	 * Both margins and the week label offset are recomputed from the font size in onSizeChanged.
	 */
	private float mBottomMargin = 40;
	private float mWeekStringMargin = 25;

	private Path mPath;
	private TreeMap<Long, Integer> mAverageBPMs;
	private TreeMap<Long, Integer> mWeeks;
	/**
	 * Time span in milliseconds covered by the x axis: last key minus first, or one day when there
	 * is a single entry.
	 */
	private long mDateWidth;
	private GestureDetectorCompat mDetector;
	private MyGestureListener mGestureListener;

	public interface OnTrendHeartGraphTapListener
	{
		public void OnTrendHeartGraphTap();
	}

	public void setTapListener(OnTrendHeartGraphTapListener tapListener)
	{
		mGestureListener.setTapListener(tapListener);
	}

	private String mWeekLong;
	private String mWeekShort;
	private String mBpmString;

	public TrendHeartGraph(Context context)
	{
		super(context);
		init();
	}

	public TrendHeartGraph(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public TrendHeartGraph(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		if (isInEditMode()) return;

		mPath = new Path();
		mClearPaint = new Paint();
		mClearPaint.setARGB(255, 255, 255, 255);

		mRedPaint = BeatDrawHelper.getHeartbeatGraphPaint();
		mRedPaint.setStrokeWidth(3);
		mGraphGridLinePaint = BeatDrawHelper.getGridPaint();
		mGraphGridLinePaint.setStrokeWidth(2);

		mTextPaint = BeatDrawHelper.getTextPaint();
		mBackgroundPaint = new Paint();
		// Alpha 45 draws the background bitmap faintly, behind the grid.
		mBackgroundPaint.setARGB(45, 0, 0, 0);

		mFontSize = 15;
		mTextPaint.setTextSize(mFontSize);

		setVisibility(View.VISIBLE);

		Context context = UHApplication.getInstance().getApplicationContext();
		mBackground = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.unbornheart_500);

		mGestureListener = new MyGestureListener();
		mDetector = new GestureDetectorCompat(getContext(), mGestureListener);

		mWeekLong = context.getString(R.string.trendgraph_week_long);
		mWeekShort = context.getString(R.string.trendgraph_week_short);
		mBpmString = context.getString(R.string.average_bpm);
	}

	public void setAverages(TreeMap<Long, Integer> averageBPMs)
	{
		mAverageBPMs = averageBPMs;
		// An empty map leaves mDateWidth at its previous value; drawGraph returns before using it
		// in that case.
		if (mAverageBPMs.size() > 1)
		{
			Map.Entry<Long, Integer> firstEntry = mAverageBPMs.firstEntry();
			Map.Entry<Long, Integer> lastEntry = mAverageBPMs.lastEntry();
			mDateWidth = lastEntry.getKey() - firstEntry.getKey();
		}
		else if (mAverageBPMs.size() == 1) // 1 item
		{
			mDateWidth = 86400000; // 1 day in milliseconds
		}
	}

	public void setWeeks(TreeMap<Long, Integer> weeks)
	{
		mWeeks = weeks;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		//clear background
		if (isInEditMode()) return;

		canvas.drawRect(0, 0, mWidth, mHeight, mClearPaint);
		canvas.drawBitmap(mBackground, null, mBackgroundRect, mBackgroundPaint);

		BeatDrawHelper.drawGrid(canvas, mGridRect, mBpmString, mGraphGridLinePaint,	mTextPaint);
		drawWeeks(canvas);
		drawGraph(canvas);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldW, int oldH)
	{
		if (isInEditMode()) return;

		mWidth = w;
		mHeight = h;

		mFontSize = 15;
		if (mHeight >= 500)
			mFontSize = 25;
		else if (mHeight >= 300)
			mFontSize = 20;

		mTextPaint.setTextSize(mFontSize);
		// Font 20, for a view 300 to 499 px tall, gives a bottom margin of 40, a left margin of 50
		// and week labels 25 px below the grid.
		mBottomMargin = mFontSize + 20;
		mLeftMargin = mFontSize + 30;
		mWeekStringMargin = mFontSize + 5;

		mGridRect = new RectF(mLeftMargin, 5, mWidth - 5, mHeight - mBottomMargin);
		mBackgroundRect = BeatDrawHelper.getImageRectWithDefaultMargin(mGridRect);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The detector is tried first, and the default View handling runs only for events it does
		// not consume.
		boolean onTouchEventResult = this.mDetector.onTouchEvent(event);

		if (!onTouchEventResult)
		{
			onTouchEventResult = super.onTouchEvent(event);
		}

		return onTouchEventResult;
	}

	private void drawGraph(Canvas canvas)
	{
		if (mAverageBPMs == null || mAverageBPMs.isEmpty()) return;
		mPath.reset();

		// xFactor is pixels per millisecond. For example, 600 px over a 30-day span places an
		// entry 15 days after the first one at 300 px.
		float xFactor = mGridRect.width() / mDateWidth;
		float yFactor = mGridRect.height() / (float)mBpmHeight;

		long start = mAverageBPMs.firstEntry().getKey();
		long current;
		int yValue;
		float xPosition;
		float yPosition;
		boolean moveToFirstPosition = true;
		for (Map.Entry<Long,Integer> beatValue : mAverageBPMs.entrySet())
		{
			current = beatValue.getKey() - start;
			yValue = beatValue.getValue().intValue();
			if (yValue < mMinBpmValue)
				yValue = mMinBpmValue;
			else if (yValue > mMaxBpmValue)
				yValue = mMaxBpmValue;

			xPosition = mGridRect.left + current * xFactor;
			if (mAverageBPMs.size() == 1) // one item: position in the center
			{
				xPosition = mGridRect.centerX();
			}
			yPosition = mGridRect.bottom - ((yValue - mMinBpmValue) * yFactor);
			if (moveToFirstPosition)
			{
				mPath.moveTo(xPosition, yPosition);
				moveToFirstPosition = false;
			}
			else
			{
				mPath.lineTo(xPosition, yPosition);
			}
			// A radius-4 circle marks each point. The following moveTo puts the pen back at the
			// point's centre, so the next segment starts there and not on the circle's outline.
			mPath.addCircle(xPosition, yPosition, 4, Path.Direction.CW);
			mPath.moveTo(xPosition, yPosition);
		}
		canvas.drawPath(mPath, mRedPaint);
	}

	private void drawWeeks(Canvas canvas)
	{
		if (mWeeks == null || mWeeks.isEmpty()) return;

		String weekString;
		Integer weekNumber;

		if (mWeeks.size() == 1) // only one week in range
		{
			weekString = mWeekLong + " " + String.valueOf(mWeeks.firstEntry().getValue());
			float width = mTextPaint.measureText(weekString) / 2.0f;
			canvas.drawText(
					weekString,
					mGridRect.centerX() - width,
					mGridRect.bottom + mWeekStringMargin,
					mTextPaint);
		}
		else // 2 or more weeks in range
		{

			// Week positions use mDateWidth and the first key of mAverageBPMs, so averages must be
			// set before weeks can be drawn with two or more entries.
			float xFactor = mGridRect.width() / mDateWidth;
			float xPosition;

			// The short week word sits left of the grid, on the same baseline as the week numbers.
			float maxWidth = mTextPaint.measureText(mWeekShort);
			canvas.drawText(
					mWeekShort,
					mGridRect.left - maxWidth  - 5,
					mGridRect.bottom + mWeekStringMargin,
					mTextPaint);

			long start = mAverageBPMs.firstEntry().getKey();
			long current;
			int weekCount = 0;
			int weekStep = 1;
			float textPaddingLong = 0.5f;
			// width reserved for one week label, measured with a sample label
			int maxNumberOfSteps = (int)(textPaddingLong + mTextPaint.measureText("w40w"));
			// Counts how many label slots fit across the grid: 1 plus the grid width divided by
			// the width of a sample label.
			maxNumberOfSteps = (int)(1.0f + mGridRect.width() / (float) maxNumberOfSteps);

			if (mWeeks.size() > maxNumberOfSteps)
				weekStep = mWeeks.size() / maxNumberOfSteps;

			for (Map.Entry<Long,Integer> weekValue : mWeeks.entrySet())
			{
				if (weekCount % weekStep == 0)
				{
					current = weekValue.getKey();
					weekNumber = weekValue.getValue();
					xPosition = mGridRect.left + (current - start) * xFactor;
					// Strict bounds drop a week boundary that falls exactly on either grid edge,
					// including one at the first average's time.
					if (xPosition > mGridRect.left && xPosition < mGridRect.right)
					{
						canvas.drawLine(xPosition, mGridRect.top, xPosition, mGridRect.bottom, mGraphGridLinePaint);

						weekString = weekNumber.toString();
						float stringWidth = mTextPaint.measureText(weekString);
						float newPosition = xPosition - stringWidth / 2.0f;

						// Shifts a label left so that its right end lines up with the grid's right
						// edge instead of overrunning it.
						if (newPosition + stringWidth > mGridRect.right)
							newPosition = newPosition - ((newPosition + stringWidth) - mGridRect.right);

						canvas.drawText(
								weekString,
								newPosition,
								mGridRect.bottom + mWeekStringMargin,
								mTextPaint);
					}
				}
				weekCount++;

			}
		}
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		OnTrendHeartGraphTapListener mListener;

		public void setTapListener(OnTrendHeartGraphTapListener tapListener)
		{
			mListener = tapListener;
		}

		/**
		 * Returning true from onDown claims the gesture, so the detector goes on receiving the
		 * events it needs to confirm a single tap.
		 */
		@Override
			public boolean onDown(MotionEvent ev)
		{
			return true;
		}

		@Override
			public boolean onSingleTapConfirmed(MotionEvent event)
		{
			if (mListener != null) mListener.OnTrendHeartGraphTap();
			return true;
		}
	}
}
