/*
 * Draws a horizontal row of dot bitmaps with one dot shown in its active image, as a page position
 * indicator. init decodes both bitmaps once. onMeasure and drawDot use the same layout arithmetic,
 * so the drawn row fills the measured width. Every setter stores its value and redraws. The count
 * and spacing setters also request layout, because both change the width.
 */
package com.cyveria.unbornheart.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cyveria.unbornheart.R;

public class PageIndicatorView extends View
{
	Bitmap activeDotBitmap;
	Bitmap normalDotBitmap;

	int totalNoOfDots;
	int activeDot;
	/**
	 * Gap in pixels before the first dot, between neighbouring dots and after the last dot.
	 */
	int dotSpacing;

	private Paint paint;

	public PageIndicatorView ( Context context )
	{
		super(context);
		init();
	}

	public PageIndicatorView ( Context context, AttributeSet attrs )
	{
		super(context, attrs);
		init();
	}

	public PageIndicatorView ( Context context, AttributeSet attrs, int defStyle )
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init ()
	{
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		activeDotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pageindicator_active);
		normalDotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pageindicator_normal);
	
	}

	@Override
	protected void onDraw ( Canvas canvas )
	{
		super.onDraw(canvas);
		if ( !isInEditMode() )
		// Otherwise WYSIWYG will not work
		{
			drawDot(canvas);
		}
	}

	private void drawDot ( Canvas canvas )
	{
		// The first dot starts one spacing in from the left edge, matching the extra spacing term
		// in onMeasure.
		float drawOffset = dotSpacing;
		for ( int i = 0; i < totalNoOfDots; i++ )
		{
			// If activeDot is outside 0 to totalNoOfDots - 1, no dot gets the active image.
			if ( i == activeDot )
			{
				canvas.drawBitmap(activeDotBitmap, drawOffset, 0, paint);
			}
			else
			{
				canvas.drawBitmap(normalDotBitmap, drawOffset, 0, paint);
			}
			// Every dot advances by the active bitmap's width plus the spacing. With width 20,
			// spacing 10 and 3 dots, the dots sit at x = 10, 40 and 70.
			drawOffset += activeDotBitmap.getWidth() + dotSpacing;
		}
	}

	@Override
	protected void onMeasure ( int widthMeasureSpec, int heightMeasureSpec )
	{
		// One width-plus-spacing per dot, plus a trailing spacing. Example: 3 * (20 + 10) + 10 =
		// 100 pixels.
		int widthval = totalNoOfDots * (activeDotBitmap.getWidth() + dotSpacing) + dotSpacing;
		int width = resolveSize(widthval, widthMeasureSpec);
		int height = resolveSize(activeDotBitmap.getHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	public int getTotalNoOfDots ()
	{
		return totalNoOfDots;
	}

	public void setTotalNoOfDots ( int totalNoOfDots )
	{
		this.totalNoOfDots = totalNoOfDots;
		// The width depends on the number of dots, so the view is measured again.
		requestLayout();
		invalidate();
	}

	public int getActiveDot ()
	{
		return activeDot;
	}

	public void setActiveDot ( int activeDot )
	{
		this.activeDot = activeDot;
		invalidate();
	}

	public int getDotSpacing ()
	{
		return dotSpacing;
	}

	public void setDotSpacing ( int dotSpacing )
	{
		this.dotSpacing = dotSpacing;
		requestLayout();
		invalidate();
	}
}
