/*
 * A GLSurfaceView that also paints a faint heart bitmap through the normal view onDraw path. A
 * surface-holder callback tracks whether the surface exists. When the size changes, it recomputes
 * the bitmap rectangle (inset 10 px, then fitted to the heart's aspect ratio by
 * BeatDrawHelper.getImageRect) and requests a redraw.
 */
package com.cyveria.unbornheart.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.cyveria.unbornheart.R;
import com.cyveria.unbornheart.UHApplication;

public class HeartGraphGLSurface extends GLSurfaceView {
    private int mWidth;
    private int mHeight;

    private Bitmap mBackground;
    private Paint mBackgroundPaint;
    private RectF mBackgroundRect;
    private boolean mSurfaceCreated;
    private static final int BG_IMAGE_INSET = 10;

    public HeartGraphGLSurface(Context context) {
        super(context);
        init();
    }

    public HeartGraphGLSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // In the layout editor nothing is set up; mSurfaceCreated then stays false, so onDraw
        // returns early.
        if (isInEditMode()) {
            return;
        }

        // A SurfaceView skips onDraw by default; clearing this flag lets the bitmap be drawn.
        setWillNotDraw(false);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                mSurfaceCreated = true;
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                mSurfaceCreated = false;

            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                mWidth = width;
                mHeight = height;
                RectF rect = new RectF(0, 0, mWidth, mHeight);
                // Example: an 800x480 surface becomes 780x460 before the aspect fit.
                rect.inset(BG_IMAGE_INSET, BG_IMAGE_INSET);
                mBackgroundRect = BeatDrawHelper.getImageRect(rect);
                invalidate();
            }
        });

        mBackgroundPaint = new Paint();
        // An alpha of 45 out of 255 (about 18%) makes the bitmap faint; the paint's alpha applies
        // to drawBitmap.
        mBackgroundPaint.setARGB(45, 255, 33, 119);

        // Decoded once for each view, from the application's resources.
        mBackground = BitmapFactory.decodeResource(
                UHApplication.getInstance().getApplicationContext().getResources(),
                R.drawable.unbornheart_500);


    }



    @Override
    public void onDraw(Canvas canvas) {
        if (!mSurfaceCreated){
            // it's too early
            return;
        }

        super.onDraw(canvas);

        // The bitmap is drawn only on API 14 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            canvas.drawBitmap(mBackground, null, mBackgroundRect, mBackgroundPaint);
        }

    }
}
