/*
 * Static drawing helpers for a bpm chart. The paint factories return a new Paint on every call,
 * and the caller passes them into drawGrid. drawGrid maps 80 to 200 bpm onto the height of a
 * rectangle, draws lines at 120 and 160, puts labels to the left and adds a rotated y-axis title.
 * It changes the text paint's stroke width for the duration of the call and restores it. The
 * rectangle helpers fit an image of fixed aspect ratio, centered, inside a given area.
 */
package com.cyveria.unbornheart.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class BeatDrawHelper {
	private static final int mMinBpmValue = 80;
	private static final int mMaxBpmValue = 200;
	/**
	 * These bounds match the two inner grid lines, which sit 40 and 80 bpm above the minimum.
	 */
	private static final int mOkMinBpmValue = 120;
	private static final int mOkMaxBpmValue = 160;
	/**
	 * The chart spans 120 bpm from bottom to top.
	 */
	private static final int mBpmHeight = mMaxBpmValue - mMinBpmValue;

    public static Paint getGridPaint() {
        Paint paint = new Paint();
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        return paint;
    }

    public static Paint getTextPaint() {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1f);
        paint.setTextSize(15f);
        return paint;
    }

    public static Paint getHeartbeatGraphPaint() {
        Paint paint = new Paint();
        paint.setARGB(0xFF, 0xFB, 0x00, 0x81);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        return paint;
    }

    /**
     * Same color as the graph line but with a thicker 3 px stroke.
     */
    public static Paint getFootPaint() {
        Paint paint = new Paint();
        paint.setARGB(0xFF, 0xFB, 0x00, 0x81);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        return paint;
    }

    /**
     * Labels are placed at negative offsets from rect.left, so the canvas needs free space to the
     * left of the rectangle to show them.
     */
    public static void drawGrid(Canvas canvas, RectF rect, String yAxisLabel, Paint gridPaint, Paint textPaint) {
        canvas.drawRect(rect, gridPaint);

        final float textSize = textPaint.getTextSize();
        float strokeWidth;

        //draw values (bpm)
        strokeWidth = textPaint.getStrokeWidth();
        textPaint.setStrokeWidth(2f);
        final float bpmLabelMargin = 5f;

        // Pixels per bpm. Example: a rect 240 px tall gives 2, so 160 bpm (80 above the minimum)
        // sits 160 px above the bottom.
        final float bpmSingle = rect.height() / mBpmHeight;

        float curHeight = rect.bottom;
        float curText;
        // The rectangle outline already marks 80 and 200, so only the 160 and 120 lines are drawn
        // here.
        canvas.drawLine(rect.left, curHeight - 80 * bpmSingle, rect.right, curHeight - 80 * bpmSingle, gridPaint);

        curHeight = rect.bottom;
        canvas.drawLine(rect.left, curHeight - 40 * bpmSingle, rect.right, curHeight - 40 * bpmSingle, gridPaint);

        // Right-aligns each label against the rect: x = left minus text width minus margin.
        curText = rect.left - textPaint.measureText("200") - bpmLabelMargin;
        curHeight = rect.bottom - mBpmHeight * bpmSingle;
        // The top label's baseline is pushed down by half the text size plus 5 px so the text sits
        // below the top edge. The middle labels use only the half size, to center roughly on their
        // lines.
        canvas.drawText("200", curText, curHeight + textSize / 2 + 5, textPaint);

        curText = rect.left - textPaint.measureText("160") - bpmLabelMargin;
        curHeight = rect.bottom - 80 * bpmSingle;
        canvas.drawText("160", curText, curHeight + textSize / 2, textPaint);

        curText = rect.left - textPaint.measureText("120") - bpmLabelMargin;
        curHeight = rect.bottom - 40 * bpmSingle;
        canvas.drawText("120", curText, curHeight + textSize / 2, textPaint);

        // The "80" baseline lies on the bottom edge, with a double margin to the left.
        curText = rect.left - textPaint.measureText("80") - 2*bpmLabelMargin;
        curHeight = rect.bottom - 0 * bpmSingle;
        canvas.drawText("80", curText, curHeight, textPaint);

        //draw labels
        canvas.save();
        // After the rotate and translate, a local point (x, y) lands at screen (y, rect.height() -
        // x). The title therefore reads bottom to top, centered over canvas y 0 to rect.height(),
        // at x = textSize + 20.
        canvas.rotate(-90);
        canvas.translate(-rect.height(), 0);
        curText = rect.height() / 2 - textPaint.measureText(yAxisLabel) / 2;
        canvas.drawText(yAxisLabel, curText, textSize + 20, textPaint);
        // Restores the caller's stroke width so the shared Paint leaves this call unchanged.
        textPaint.setStrokeWidth(strokeWidth);
        canvas.restore();
    }


    public static RectF getImageRectWithDefaultMargin(RectF rect){
        // 5% each side
        RectF mutableRect = new RectF(rect);
        // Example: 1000x600 becomes 900x540 before fitting.
        mutableRect.inset(rect.width() * 0.05f, rect.height() * 0.05f);
        return getImageRect(mutableRect);
    }

    /** return the largest rect with the heart image's aspect ratio, centered in the given rect */
    public static RectF getImageRect(RectF rect) {

        // DO NOT CHANGE!!!
        float aspectRatio = 1.7182131f;
        RectF mutableRect = new RectF(rect);

        float targetHeight;
        float targetWidth;
        // Example: 900x540 has a ratio of 1.667, below 1.718, so it fits to width: 900 x 523.8,
        // placed 8.1 px below the top.
        if (mutableRect.width() / mutableRect.height() > aspectRatio) {
            // wider than the image: fit to height
            targetHeight = mutableRect.height();
            targetWidth = targetHeight * aspectRatio;
        } else {
            // fit to width
            targetWidth = mutableRect.width();
            targetHeight = targetWidth / aspectRatio;
        }

        float targetLeft = mutableRect.left + (mutableRect.width() - targetWidth) / 2;
        float targetTop = mutableRect.top + (mutableRect.height() - targetHeight) / 2;

        return new RectF(targetLeft, targetTop, targetLeft + targetWidth, targetTop + targetHeight);
    }


}
