/*
 * Shows one recording's heart rate graph full screen, loaded by the id passed in the intent extra.
 * The graph can be stretched horizontally with a pinch. The graph's width is first set to its
 * container's measured width once the window has focus, and that width becomes the lower bound of
 * the zoom. During a pinch a zero-length scale animation stretches the view; when the pinch ends
 * the stretch is written into the layout width and the animation is reset. A tap on the graph
 * closes the screen, and the hint text fades out after five seconds.
 */
package com.cyveria.unbornheart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.cyveria.unbornheart.data.DatabaseHandler;
import com.cyveria.unbornheart.data.HeartRate;
import com.cyveria.unbornheart.views.SummaryHeartGraph;

import java.util.Timer;
import java.util.TimerTask;

public class FullScreenHeartRateGraphActivity extends Activity 
                                              implements SummaryHeartGraph.OnSummaryHeartGraphTapListener {

    private static final String SCREEN_LABEL = "Full Screen Heart Rate Graph";
    private static final long   HINT_TEXT_WAIT_DURATION = 5000; // Five seconds
    private static final long   FADE_INOUT_DURATION = 1000; // one second

    private DatabaseHandler mDb;
    private HeartRate mHeartRate;
    private TextView mHintText;
    private SummaryHeartGraph mSummaryHeartGraph;
    /**
     * Ratio of the graph's current width to its stretched width. Values below 1 mean the graph is
     * wider on screen than its layout width; it is reset to 1 after each pinch.
     */
    private float mScale = 1;
    /**
     * Zero until the first window focus, when it becomes the container's measured width and the
     * narrowest the graph may shrink to.
     */
    private int   mMinSize = 0;
    /**
     * Widest the graph may grow to, in pixels.
     */
    private final int mMaxSize = 3600;
    private ScaleGestureDetector mScaleDetector;
    GestureDetector mGestureDetector;


    @Override
    public void onStart() {
        super.onStart();

        UHApplication.getTracker().send(MapBuilder.createAppView().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.fullscreenheartrategraph);
        
        UHApplication.getTracker().set("&cd",SCREEN_LABEL);
        
        
        mMinSize = 0;
        mHintText = (TextView) this.findViewById(R.id.fullscreenSummaryHintText);
        
        Intent intent = getIntent();
        
        // The caller must supply the id under this key, or getExtras returns null and the screen
        // cannot load.
        int heartRateId = intent.getExtras().getInt("com.cyveria.unbornheart.RECORDING_ID");
        
        mDb = DatabaseHandler.getInstance();
        mDb.openDatabase();
        
        mHeartRate = mDb.findById(heartRateId);
        
        mSummaryHeartGraph = (SummaryHeartGraph) findViewById(R.id.fullscreenSummaryGraphView);
        
        mSummaryHeartGraph.setHeartRate(mHeartRate);
        mSummaryHeartGraph.setTapListener(this);
        mSummaryHeartGraph.setDrawTimeLabels(true);
        
        mGestureDetector = new GestureDetector(this, new GestureListener());
        
        mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {

                // A pinch outward gives a factor above 1, so mScale falls and the width grows. For
                // example, width 1000, mScale 1 and factor 1.2 give mScale 0.8 and width 1250.
                float scale = 1 - detector.getScaleFactor();

                float prevScale = mScale;
                mScale += scale;
                
                float newWidth = mSummaryHeartGraph.getWidth()/mScale;
                
                // The width is clamped by recomputing mScale. For example, width 1000 past the
                // 3600 limit sets mScale to 1000/3600, about 0.28.
                if (newWidth > mMaxSize) {
                    mScale = mSummaryHeartGraph.getWidth()/(float)mMaxSize;
                } else if (newWidth < mMinSize) {
                    mScale = (float)mSummaryHeartGraph.getWidth()/mMinSize;
                }

                // Stretches only along x, from the previous stretch to the new one and pivoting on
                // the fingers, so the zoom stays centred under the gesture.
                ScaleAnimation scaleAnimation = new ScaleAnimation(1/prevScale,1/mScale, 
                        1.0f, 1.0f, detector.getFocusX(),detector.getFocusY());

                
                scaleAnimation.setDuration(0);
                scaleAnimation.setFillAfter(true);
                mSummaryHeartGraph.startAnimation(scaleAnimation);

                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

                ViewGroup.LayoutParams lp = mSummaryHeartGraph.getLayoutParams();
                float w = mSummaryHeartGraph.getWidth()/mScale;
                
                if (w > mMaxSize) {
                    w = mMaxSize;
                } else if (w < mMinSize) {
                    w = mMinSize;
                }

                // The layout width takes over the stretch, so the redrawn graph keeps its detail
                // instead of a scaled bitmap.
                lp.width = (int) w;

                mSummaryHeartGraph.setLayoutParams(lp);

                // Ends at scale 1 with zero duration, so the visual stretch is dropped now that
                // the layout width already has it.
                ScaleAnimation scaleAnimation = new ScaleAnimation(1/mScale,1.0f, 
                        1.0f, 1.0f, detector.getFocusX(),detector.getFocusY());
                scaleAnimation.setDuration(0);
                scaleAnimation.setFillAfter(true);
                mSummaryHeartGraph.startAnimation(scaleAnimation);

                // Later pinches start from the committed width rather than adding to the old
                // stretch.
                mScale = 1.0f;

            }

        });

        startWaitTimer();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event){
        // Children get the event first, so the graph still sees taps. The scale detector then
        // tracks pinches, and the gesture detector's result becomes the return value.
        super.dispatchTouchEvent(event);

        mScaleDetector.onTouchEvent(event);

        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // The container is measured only once the window has focus, and the guard keeps this from
        // resetting the width on later focus changes.
        if (hasFocus && mMinSize <= 0) {

            mMinSize = findViewById(R.id.fullscreenSummaryGraphContainer).getMeasuredWidth();

            ViewGroup.LayoutParams lp = mSummaryHeartGraph.getLayoutParams();

            lp.width = mMinSize;

            mSummaryHeartGraph.setLayoutParams(lp);

        }
    }

    
    @Override
    public void OnSummaryHeartGraphTap() {
        finish();

    }
    
    /**
     * Start timer for hint text to fade away
     * 
     */
    private void  startWaitTimer() {

        // The hint starts opaque, then a single Timer task fades it after HINT_TEXT_WAIT_DURATION.
        setTextAlpha(1.0f);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The one task has run, so the timer's thread ends.
                timer.cancel();
                // Animations must start on the UI thread, and the TimerTask runs on the Timer's
                // own thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        animateHintText();
                    }
                });
            }
            
        }, HINT_TEXT_WAIT_DURATION);

    }

    /**
     * Set the TextView alpha to be this value
     * 
     * @param f   Alpha - 0.0f is fully transparent, 1.0f is opaque
     */
    private void setTextAlpha(float f) {

        // Equal start and end alpha with zero duration and fillAfter hold the text at this
        // opacity.
        AlphaAnimation alphaAnimation = new AlphaAnimation(f, f);
        
        alphaAnimation.setDuration(0);
        alphaAnimation.setFillAfter(true);
        mHintText.startAnimation(alphaAnimation);

    }

    /**
     * Animate the hint text - fade away
     */
    private void animateHintText() {
        // The one-second fade is held at transparent by fillAfter, so the hint stays hidden.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f,0f);

        alphaAnimation.setDuration(FADE_INOUT_DURATION);
        alphaAnimation.setFillAfter(true);
        mHintText.setAnimation(alphaAnimation);

        mHintText.startAnimation(alphaAnimation);

    }
    
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown lets the detector keep receiving the rest of the gesture.
            return true;
        }
        
    }

}
