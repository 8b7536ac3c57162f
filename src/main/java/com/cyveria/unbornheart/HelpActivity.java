/*
 * Shows a paged help carousel: a horizontal scroll view holding one full-width image per page, a
 * dot indicator, and a caption below it, which the user pages through by fling or by drag. The
 * pages are built once, on the first window focus, because each image is sized from the scroll
 * view's measured width. The fling listener and the drag check in onTouch both change the shared
 * page index mIndex and then call showItem, which moves the dots, the scroll position and the
 * caption together.
 */
package com.cyveria.unbornheart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.MapBuilder;
import com.cyveria.unbornheart.data.Common;
import com.cyveria.unbornheart.data.DisplayProperties;
import com.cyveria.unbornheart.views.PageIndicatorView;
import com.cyveria.unbornheart.views.TitlePaneLayout;

import java.util.ArrayList;

/**
 * Set as the carousel's touch listener, so every touch goes through the gesture detector before
 * the scroll view handles it.
 */
public class HelpActivity extends Activity implements View.OnTouchListener
{
    /**
     * Set as the tracker's screen name in onCreate, so the app-view hit sent later from onStart is
     * reported under this label.
     */
    private static final String SCREEN_LABEL = "Help view";

    /**
     * Zero-based page on screen; both swipe paths keep it between 0 and the caption count minus
     * one.
     */
    private int mIndex;
    /**
     * Pixel width of one page, equal to the carousel's measured width; showItem scrolls to mIndex
     * times this value.
     */
    private int mImageWidth;
    /**
     * X of the last ACTION_DOWN the gesture detector did not take, compared with the X at
     * ACTION_UP.
     */
    private float mStartX;

    private ArrayList<Integer> mHelpImages;
    private ArrayList<String> mHelpTexts;
    private PageIndicatorView mPageIndicator;
    private HorizontalScrollView mFlickView;
    /**
     * Makes onWindowFocusChanged build the pages only once, although focus can be gained many
     * times.
     */
    private boolean mFlickViewPopulated;

    private GestureDetectorCompat mGestureDetector;
    private boolean mLargeScreen;
    
    @Override
    public void onStart()
    {
        super.onStart();

        // Send Google Analytics data
        UHApplication.getTracker().send(MapBuilder.createAppView().build());
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        mPageIndicator = (PageIndicatorView)findViewById(R.id.pageIndicator);

        DisplayProperties dp = UHApplication.getInstance().getDisplayProperties();
        // Both conditions must hold, at least 600 pixels wide and at least 7 inches; this flag
        // picks the tablet variants of two help images.
        if(dp.displayMetrics.widthPixels >= 600 && dp.screenSizeInches >= 7)
            {mLargeScreen = true;}

        mFlickView = (HorizontalScrollView)findViewById(R.id.helpFlickView);
        mGestureDetector = new GestureDetectorCompat(this, new FlingDetector());
        mFlickView.setOnTouchListener(this);

        TitlePaneLayout.layoutTitlePaneIfNeeded(findViewById(R.id.helpActivityLayout),
                (Button)findViewById(R.id.help_actionBarLeftButton),
                (TextView)findViewById(R.id.help_actionBarTitle),
                (Button)findViewById(R.id.help_actionBarRightButton));

        UHApplication.getTracker().set("&cd", SCREEN_LABEL);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // A recognised fling has already changed the page, so the drag check below is skipped.
        boolean gestureHandled = mGestureDetector.onTouchEvent(event);
        if(!gestureHandled)
        {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
                {mStartX = event.getX();}
            else if(event.getAction() == MotionEvent.ACTION_UP)
            {
                float currentX = event.getX();

                float diffX = mStartX - currentX;
                // A drag left of more than 100 pixels shows the next page and a drag right of more
                // than 100 shows the previous one, clamped at both ends; e.g. down at 400 and up
                // at 250 gives 150 and advances one page.
                if(diffX > 100 && mIndex < mHelpTexts.size()-1)
                    {mIndex++;}
                else if(diffX < -100 && mIndex > 0)
                    {mIndex--;}

                // Runs even for short drags, so the view snaps back to the current page instead of
                // resting between two.
                showItem();

                // Consuming ACTION_UP stops the scroll view's own release handling from running
                // after the snap; down and move events are still passed on, so the view follows
                // the finger.
                gestureHandled = true;
            }
        }

        return gestureHandled;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppEventsLogger.activateApp(this, getString(R.string.app_id));
    }

    private void populateArrays()
    {
        mHelpImages = new ArrayList<Integer>(5);
        mHelpTexts = new ArrayList<String>(5);

        // Of the eight images, two have a tablet and a phone variant chosen by mLargeScreen.
        mHelpImages.add(R.drawable.doppler_connect_headphones);

        if(mLargeScreen)
            {mHelpImages.add(R.drawable.doppler_connect_ipad);}
        else
            {mHelpImages.add(R.drawable.doppler_connect_iphone);}

        mHelpImages.add(R.drawable.airplane_help);

        if(mLargeScreen)
            {mHelpImages.add(R.drawable.doppler_positioning_ipad);}
        else
            {mHelpImages.add(R.drawable.doppler_positioning_iphone);}

        mHelpImages.add(R.drawable.doppler_listenrecord);
        mHelpImages.add(R.drawable.share_help);
        mHelpImages.add(R.drawable.kickcount_help);
        mHelpImages.add(R.drawable.doppler_trend_graph);
        
        // Captions pair with the images by position, so reordering either list means reordering
        // the other in the same way.
        Context applicationContext = UHApplication.getInstance().getApplicationContext();
        mHelpTexts.add(applicationContext.getString(R.string.help_view_item2));
        mHelpTexts.add(applicationContext.getString(R.string.help_view_item3));
        mHelpTexts.add(applicationContext.getString(R.string.help_view_item4));
        mHelpTexts.add(applicationContext.getString(R.string.help_view_item5));
        mHelpTexts.add(applicationContext.getString(R.string.help_view_item6));
        mHelpTexts.add(applicationContext.getString(R.string.help_view_item8));
        mHelpTexts.add(applicationContext.getString(R.string.help_view_item9));
        mHelpTexts.add(applicationContext.getString(R.string.help_view_item7));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Before layout the scroll view's measured width is zero, which would make every page zero
        // wide.
        if(hasFocus && !mFlickViewPopulated)
        {
            populateArrays();

            mPageIndicator.setTotalNoOfDots(mHelpTexts.size());
            mPageIndicator.setActiveDot(0);
            mPageIndicator.setDotSpacing(10);
            
            int carouselWidth = mFlickView.getMeasuredWidth();
            mImageWidth = carouselWidth;

            DLog.log("Carousel Width: " + mImageWidth);

            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(layoutParams);

            mFlickView.addView(layout);

            // Decoding from density 1 to density 1 gives a scale ratio of one, so bitmaps keep
            // their stored pixel size and the ImageView does any resizing.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = 1;
            options.inTargetDensity = 1;
            options.inScaled = true;

            // The decoded bitmap here is discarded; this call only fills options.outWidth for the
            // log line.
            BitmapFactory.decodeResource(getResources(), mHelpImages.get(0), options);

            DLog.log("resource bitmap width: " + options.outWidth);
            
            for(int n = 0; n < mHelpTexts.size(); n++)
            {
                ImageView image = new ImageView(this);
                image.setImageBitmap(BitmapFactory.decodeResource(getResources(), mHelpImages.get(n), options));

                layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                image.setLayoutParams(layoutParams);
                // Minimum and maximum width both equal the carousel width, and adjusted bounds let
                // the height follow the aspect ratio, so page n starts exactly at n times
                // mImageWidth.
                image.setMinimumWidth(carouselWidth);
                image.setMaxWidth(carouselWidth);
                image.setAdjustViewBounds(true);
                
                layout.addView(image);
            }
            
            mFlickViewPopulated = true;

            showItem();

            return;
        }
    }    

    /**
     * Keeps indicator, scroll offset and caption in step; with a 720-pixel carousel, page 3
     * scrolls to x = 2160.
     */
    private void showItem()
    {
        mPageIndicator.setActiveDot(mIndex);
        mFlickView.smoothScrollTo(mIndex * mImageWidth, 0);
        ((TextView)findViewById(R.id.helpText)).setText(mHelpTexts.get(mIndex));
    }
    
    /**
     * ACTION_VIEW passes the FAQ address to whichever app handles it, and the visit is then logged
     * as an analytics event.
     */
    public void faqClicked(View sender)
    {
        Intent nextScreen = new Intent(Intent.ACTION_VIEW, Uri.parse(Common.getFAQUrl()));
        startActivity(nextScreen);

        // Send Google Analytics data
        UHApplication.getTracker().send(MapBuilder.createEvent("open_web", "unbornheart_support", "android", null).build());
    }
    
    public void backClicked(View sender)
    {
        onBackPressed();
    }
    
    /**
    *       Inner classes
    */
   class FlingDetector extends GestureDetector.SimpleOnGestureListener
   {
       /**
        * Only horizontal movement and speed count; a fling must travel over 35 pixels and exceed
        * 300 pixels per second.
        */
       private static final int SWIPE_MIN_DISTANCE = 35;
       private static final int SWIPE_THRESHOLD_VELOCITY = 300;

       @Override
       public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
       {
           try
           {
               if((e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) &&
                           (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY))
               {       // right to left swipe
                   // On the last page the index stays put, but showItem still runs and true is
                   // returned, so onTouch does not apply its drag check as well.
                   if(mIndex < mHelpTexts.size()-1)
                       {mIndex++;}

                   showItem();
                   return true;
               }
               else if((e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) &&
                          (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY))
               {       //left to right swipe
                   if(mIndex > 0)
                       {mIndex--;}

                   showItem();
                   return true;
               }
           }
           catch (Exception e)
           {
               // The fling is reported as unhandled, which leaves the decision to the drag check
               // in onTouch.
               DLog.log("Error in fling event: " + e.getMessage());
           }
           
           return false;
       }
   }
}
