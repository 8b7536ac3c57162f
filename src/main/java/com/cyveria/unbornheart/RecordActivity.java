/*
 * Drives the heartbeat recording screen. Headset plug broadcasts choose among a help carousel, a
 * listening view and a recording view, and captured audio goes from AudioRecorder2 into the heart
 * graph renderer. The recorder reports beats, BPM values, errors and finished recordings through
 * the RecorderObserver callbacks, and small Runnable classes carry those reports onto the UI
 * thread. Helper threads sleep for a fixed interval and post a runnable to the UI thread until
 * they are interrupted. Stopping a recording may first set mNextIntent, so that recordingEnded can
 * save the record and open the next screen with its id. The carousel is built once, on the first
 * window focus.
 */
package com.cyveria.unbornheart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.MapBuilder;
import com.cyveria.unbornheart.buynow.BuyNowOMSSummaryActivity;
import com.cyveria.unbornheart.buynow.BuyNowProductInfoActivity;
import com.cyveria.unbornheart.data.Common;
import com.cyveria.unbornheart.data.DatabaseHandler;
import com.cyveria.unbornheart.data.DisplayProperties;
import com.cyveria.unbornheart.data.HeartRate;
import com.cyveria.unbornheart.data.OrderInfo;
import com.cyveria.unbornheart.views.AppRater;
import com.cyveria.unbornheart.views.HeartGraphGLSurface;
import com.cyveria.unbornheart.views.HeartGraphRenderer;
import com.cyveria.unbornheart.views.MyAutoTextScale;
import com.cyveria.unbornheart.views.PageIndicatorView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;

public class RecordActivity extends Activity implements RecorderObserver,
                                                        View.OnTouchListener {
	
	/**
	 * Registered in onResume and unregistered in onPause, so routes only change while the activity
	 * is in the foreground. The route code reuses the UI_STATE constants.
	 */
	public class SystemMonitor extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				// state: 0 - unplugged, 1 - plugged in
				Bundle extras = intent.getExtras();
				// Bundle.getInt returns 0 for a missing extra, so a broadcast without these extras
				// is read as unplugged.
				int state = extras.getInt("state");
				int microphone = extras.getInt("microphone");
				
				// Example: headphones without a microphone give state 1 and microphone 0, which
				// maps to UI_STATE_LISTENING. handleAudioRouteChange treats that route like an
				// unplugged one, but setupUiForHelp then shows the headphone dialog.
				int state_plugged = 0;
				if (state == 0) {
					state_plugged = UI_STATE_HELP;
				}
				else {
					if (microphone == 1) {
						state_plugged = UI_STATE_RECORDING;
					}
					else {
						state_plugged = UI_STATE_LISTENING;
					}
				}
			
				// Headset plug is a sticky broadcast and is delivered again on every registration,
				// so only a real change of route re-runs the route handling.
				if (state_plugged != mAudioRoute) {
					handleAudioRouteChange(state_plugged);
				}
				
			}
			else {
				// The intent filter admits only the headset plug action, so this branch only logs.
				DLog.log("Unhandled intent");
				DLog.log(intent.getAction());
				DLog.log(intent.toString());
			}
		}
		
	}
	
	/**
	 * One shared instance is posted for every BPM report. A value stored before an earlier post
	 * has run replaces it, so the screen always shows the latest BPM.
	 */
	public class BPMValueUpdater implements Runnable {
		private int mBPM;
		private boolean mCancelled;
		
		public BPMValueUpdater() {
			mCancelled = false;
		}

		public void setValue(int value) {
			mBPM = value;
		}
		
		public void setCancelled(boolean value) {
			mCancelled = value;
		}
		
		@Override
		public void run() {
			// Set by onPause and setupUiForHelp, so posts that are already queued do not redraw
			// the BPM after the listening view is gone.
			if (mCancelled) {
				return;
			}
			
			// Zero means no beat is being detected: the placeholder text shows and starts
			// blinking.
			if (mBPM == 0) {
				mPulseValue.setText(mZeroBpmString);
				startBlinkTimer();
				mBPMValueUpdater.setCancelled(false);
			}
			else {
				stopBlinkTimer();
				// The blink may have left the text hidden, so a real value forces it visible.
				mPulseValue.setVisibility(View.VISIBLE);
				mPulseValue.setText("" + mBPM);
			}
		}
	}
	
	/**
	 * Grows the heart to 1.5x in 75 ms, then shrinks it back in another 75 ms. A pivot at 0.5
	 * relative to itself centres the scale on the view.
	 */
	public class HeartAnimator implements Runnable {

		@Override
		public void run() {
			// In the help state the heart is hidden, so beats reported there are not animated.
			if (mHeartImage.getVisibility() == View.INVISIBLE) {
				return;
			}
			
			ScaleAnimation animation = new ScaleAnimation(1.0f, ANIMATION_SCALE_MAX, 1.0f, ANIMATION_SCALE_MAX, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(ANIMATION_DURATION);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation arg0) {
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					// The shrink back is chained from the end of the grow, so the two halves never
					// overlap.
					ScaleAnimation animation = new ScaleAnimation(ANIMATION_SCALE_MAX, 1.0f, ANIMATION_SCALE_MAX, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					animation.setDuration(ANIMATION_DURATION);
					mHeartImage.setAnimation(animation);
					mHeartImage.startAnimation(animation);
				}
			});
			mHeartImage.setAnimation(animation);
			mHeartImage.startAnimation(animation);
		}
		
	}
	
	/**
	 * Moves the carousel by one page per horizontal fling, with mIndex kept between 0 and 2.
	 */
	class FlingDetector extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 35;
		private static final int SWIPE_THRESHOLD_VELOCITY = 300;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// Example: a fling from x=300 to x=200 at -800 px/s has a distance of 100 > 35 and
				// a speed of 800 > 300, so it goes to the next page. On the last page showItem
				// still runs and scrolls back into place.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if(mIndex < 2) {
						mIndex++;
					}
					
					showItem();
					return true;
				}
				else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if(mIndex > 0) {
						mIndex--;
					}
					
					showItem();
					return true;
				}
			}
			catch(Exception e) {
				// The fling is then not consumed, so onTouch falls back to its own swipe handling.
				DLog.log("Error in fling event: " + e.getMessage());
			}
			
			return false;
		}
	}
	
	/**
	 * Posts the callback to the UI thread about once a second. Because the callback runs on the UI
	 * thread, mSecondsRecorded is only touched there.
	 */
	public class RecordTimer extends Thread {
		
		private final long SLEEP_TIME = 1000L;

		private Runnable mUICallback;
		
		public RecordTimer(Runnable callback) {
			mUICallback = callback;
		}
		
		@Override
		public void run() {
			boolean running = true;
			while (running) {
				try {
					sleep(SLEEP_TIME);
					runOnUiThread(mUICallback);
				} catch (InterruptedException e) {
					// interrupt() during sleep is the only way out of the loop.
					running = false;
				}
			}
			
			mUICallback = null;
		}
		
	}
	
	/**
	 * Posts the blink toggle every 750 ms until it is interrupted.
	 */
	public class BlinkTimer extends Thread {
		
		private final long SLEEP_TIME = 750L;
		
		private Runnable mCallback;
		public BlinkTimer(Runnable callback) {
			mCallback = callback;
		}
		
		@Override
		public void run() {
			boolean running = true;

			while (running) {
				try {
					sleep(SLEEP_TIME);
					runOnUiThread(mCallback);

				} catch (InterruptedException e) {
					running = false;
				}
			}
			mCallback = null;
		}
	}
	
	/**
	 * The cancel flag is needed because a toggle queued just before interrupt() can still run
	 * afterwards. cancel() turns that late toggle into a no-op.
	 */
	public class BlinkUpdater implements Runnable {

		private boolean mCancelled;
		
		public void cancel() {
			mCancelled = true;
		}
		
		public void resume() {
			mCancelled = false;
		}
		
		@Override
		public void run() {
			if (!mCancelled) {
				// Switches only between VISIBLE and INVISIBLE and leaves GONE alone.
				if ( mPulseValue.getVisibility() == View.VISIBLE ) {
					mPulseValue.setVisibility(View.INVISIBLE);
				}
				else if ( mPulseValue.getVisibility() == View.INVISIBLE ) {
					mPulseValue.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}
	
	/**
	 * Its callback is hideBubble, which interrupts this same timer, so it normally fires only
	 * once, about 3 s after it starts.
	 */
	public class BubbleTimer extends Thread {
		private final long SLEEP_TIME = 3000L;
		private Runnable mUICallback;
		
		public BubbleTimer(Runnable callback) {
			mUICallback = callback;
		}
		
		@Override
		public void run() {
			boolean running = true;
			while (running) {
				try {
					sleep(SLEEP_TIME);
					runOnUiThread(mUICallback);
				} catch (InterruptedException e) {
					running = false;
				}
			}
		}
	}

	/**
	 * 5 * 60 = 300 seconds. When the record timer reaches it, the recording stops and the player
	 * opens.
	 */
	private static final int    MAX_RECORD_DURATION_SECONDS = 5 * 60;
	
	private static final String SCREEN_LABEL                = "Record view";
	private static final float  ANIMATION_SCALE_MAX         = 1.5f;
	private static final long   ANIMATION_DURATION          = 75L;
	private static final int    NUM_HELP_ITEMS              = 3;
	
	/**
	 * These codes name the screen states and are also used as audio route codes in mAudioRoute.
	 */
	private static final int    UI_STATE_HELP               = 1001;
	private static final int    UI_STATE_LISTENING          = 1002;
	private static final int    UI_STATE_RECORDING          = 1003;
	private static final long 	BUBBLE_ANIMATION_DURATION	= 250L;
	
	private RecordTimer        mRecordTimer;
	private int                mSecondsRecorded;
	private TextView           mRecordTimeLabel;
	private TextView           mPulseValue;
	private ImageView          mHeartImage;
	private AudioRecorder2     mAudioRecorder;
	private HeartAnimator      mHeartAnimator;
	private BPMValueUpdater    mBPMValueUpdater;
	private ImageButton        mRecordButton;
	private ImageButton        mListButton;
	private BlinkTimer         mBlinkTimer;
	private BlinkUpdater       mBlinkUpdater;
	/**
	 * Starts at 0, which matches no code, so the first handleAudioRouteChange takes the help
	 * branch.
	 */
	private int                mAudioRoute;
	private ImageButton        mBuyNowButton;
	private TextView           mBuyNowLabel;
	private HeartGraphGLSurface  mGLSurface;
	private ImageButton        mGetDopplerButton;
	private TextView           mConnectHelpText;
	
	private ImageButton        mWatchVideoButton;
	private TextView           mWatchVideoLabel;
	private SystemMonitor      mSystemMonitor;
	
	private String             mZeroBpmString;
	/**
	 * The screen to open once recordingEnded supplies the new recording's id. null means no
	 * navigation after the save.
	 */
	private Intent             mNextIntent;
	
	private float              mStartX;
	
	private TextView           mFileListLabel;
	private TextView           mWebsiteLabel;
	private ImageButton        mPlaySampleButton;
	private MediaPlayer        mMediaPlayer;
	/**
	 * True only after prepare() succeeded. releaseMediaPlayer and the play button both depend on
	 * it.
	 */
	private boolean            mMediaPlayerPrepared;

	private VideoView		   mVideoView;
	/**
	 * Set true by the VideoView's prepared listener and reset in onPause.
	 */
	private boolean 		   mVideoReady;
	private LinearLayout 	   mVideoBackground;
	
	private int                mUIState;
	
	private GestureDetectorCompat mGestureDetector;
	ArrayList<Integer>		   mHelpImages;
	ArrayList<String>		   mHelpTexts;
	private HorizontalScrollView mFlickView;
	/**
	 * Current carousel page, 0 to NUM_HELP_ITEMS - 1. The scroll offset is mIndex * mImageWidth.
	 */
	int				     	   mIndex;
	PageIndicatorView		   mPageIndicator;
	/**
	 * Width of one carousel page in pixels, taken from the scroll view's measured width.
	 */
	private int				   mImageWidth;
	boolean					   mFlickViewPopulated;
	
	private LinearLayout	   mPageIndicatorLayout;
	/**
	 * True on API 14 and above, where the sample plays as an embedded video. Below that it plays
	 * as an mp3 through MediaPlayer.
	 */
	private boolean 		   mPlaySampleUseVideo;
	
	private BubbleTimer mBubbleTimer;
	private boolean mSpeechBubbleVisible;
	private View mSpeechBubbleContainer;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Most views start hidden. onResume's route handling chooses which ones to show.
		setContentView(R.layout.record3);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mPlaySampleUseVideo = true;
		}
		else {
			mPlaySampleUseVideo = false;

		}
		DatabaseHandler databaseHandler = DatabaseHandler.getInstance();
		databaseHandler.openDatabase();
		
		UHApplication.getInstance().setupDisplayProperties(getWindowManager());
		DisplayProperties properties = UHApplication.getInstance().getDisplayProperties();

		// The activity serves both as the recorder's context and as its observer.
		mAudioRecorder = new AudioRecorder2(this, this);
		
		mConnectHelpText = (TextView)findViewById(R.id.connectDopplerText3);
		mConnectHelpText.setVisibility(View.INVISIBLE);
		
		mPageIndicatorLayout = (LinearLayout)findViewById(R.id.recordPageIndicatorLayout);
		mPageIndicatorLayout.setVisibility(View.INVISIBLE);
		
		mGLSurface = (HeartGraphGLSurface)findViewById( R.id.glSurfaceView );
		// The client version must be set before setRenderer, and setRenderMode is only valid after
		// setRenderer, so these three calls keep this order.
		mGLSurface.setEGLContextClientVersion( 1 );
		HeartGraphRenderer renderer = new HeartGraphRenderer();
        mGLSurface.setRenderer( renderer );
		mGLSurface.setRenderMode( GLSurfaceView.RENDERMODE_CONTINUOUSLY );
		// Pass recorded audio data to the renderer.
		mAudioRecorder.setRenderer( renderer );
		
		mRecordTimeLabel = (TextView)findViewById(R.id.recordTimeLabel3);
		mRecordTimeLabel.setVisibility(View.INVISIBLE);
		mPulseValue = (TextView)findViewById(R.id.bpmValueText3);
		mHeartImage = (ImageView)findViewById(R.id.bpmHeartImage3);
		mHeartImage.setVisibility(View.INVISIBLE);
		mPulseValue.setVisibility(View.INVISIBLE);
		mRecordButton = (ImageButton)findViewById(R.id.recordButton3);
		
		mListButton = (ImageButton)findViewById(R.id.listButton3);
		mFileListLabel = (TextView)findViewById(R.id.fileListLabel);
		mBuyNowButton = (ImageButton)findViewById(R.id.buyNowButton);
		mBuyNowLabel = (TextView)findViewById(R.id.buyNowLabel);
		
		mGetDopplerButton = (ImageButton)findViewById(R.id.openUnbornHeartButton);
		mWebsiteLabel = (TextView)findViewById(R.id.websiteLabel);
		mWatchVideoButton = (ImageButton)findViewById(R.id.watchVideoButton);
		mWatchVideoLabel = (TextView)findViewById(R.id.watchVideoLabel);
		
		mFlickView = (HorizontalScrollView)findViewById(R.id.recordFlickView);
		mFlickView.setVisibility(View.INVISIBLE);
		
		mGestureDetector = new GestureDetectorCompat(this, new FlingDetector());
		mFlickView.setOnTouchListener(this);
		
		mPageIndicator = (PageIndicatorView)findViewById(R.id.recordPageIndicator);
		
		mSystemMonitor = new SystemMonitor();
		
		// Sets the screen name on the tracker, so later hits are tagged with this view.
		UHApplication.getTracker().set("&cd", SCREEN_LABEL);
		
		mBPMValueUpdater = new BPMValueUpdater();
		mBlinkUpdater = new BlinkUpdater();
		mHeartAnimator = new HeartAnimator();
		mZeroBpmString = getResources().getString( R.string.dbg_zero_heartbeat );
		mSpeechBubbleContainer = findViewById(R.id.speechBubbleContainer);
		mSpeechBubbleContainer.setVisibility(View.INVISIBLE);
		mSpeechBubbleVisible = false;
		
		// Small mdpi screens, 320 px wide or less at density 1, get 14 sp help text.
		if ( properties.displayMetrics.widthPixels <= 320 && properties.displayMetrics.density == 1 ) {
			mConnectHelpText.setTextSize(14);
		}
		AppRater.appLaunched(this);
		
		MyAutoTextScale.addAutoScale((TextView)findViewById(R.id.speechBubbleText));
	}
	
	@Override
	protected void onResume() {
		// Order matters here: resume GL, start capture, listen for headset changes, then re-apply
		// the last route. On the first resume mAudioRoute is 0, so the help branch stops the
		// capture again until a headset broadcast reports a microphone.
		super.onResume();
		
		AppEventsLogger.activateApp(this, getString(R.string.app_id));
		mGLSurface.onResume();
		mAudioRecorder.start();
		registerReceiver(mSystemMonitor, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		handleAudioRouteChange(mAudioRoute);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Tears down playback, recording, broadcasts and timers so that nothing keeps running or
		// posting while paused.
		stopPlaySample();
		mVideoReady = false;
		stopRecording();
		// Cleared after stopRecording, so a recording that finishes after this point saves without
		// opening another screen.
		mNextIntent = null;
		
		unregisterReceiver(mSystemMonitor);
		
		mGLSurface.onPause();
		// This runs on the UI thread, so runOnUiThread applies the zero at once. The cancel flag
		// and the stopped blink then leave the BPM display quiet.
		updateBPMValue(0);
		mBPMValueUpdater.setCancelled(true);
		stopBlinkTimer();
		
		releaseMediaPlayer();
		
		hideBubble();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		UHApplication.getTracker().send(MapBuilder.createAppView().build());				
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Safe to repeat after onPause, because stopRecording checks isRecording itself.
		stopRecording();
		updateBPMValue(0);
		mNextIntent = null;
	}
	
	/**
	 * The images and texts share an order. Index 2, the last one, is the play-sample page.
	 */
	private void populateArrays() {
		mHelpImages = new ArrayList<Integer>(NUM_HELP_ITEMS);
		mHelpTexts = new ArrayList<String>(NUM_HELP_ITEMS);
		
		DisplayProperties properties = UHApplication.getInstance().getDisplayProperties();
		// Both conditions are needed for tablet art: at least 600 px wide and at least a 7 inch
		// diagonal.
		if ( properties.displayMetrics.widthPixels >= 600 && properties.screenSizeInches >= 7.0 ) {
			mHelpImages.add(R.drawable.carousel1_tablet);
			mHelpImages.add(R.drawable.carousel2_tablet);
			mHelpImages.add(R.drawable.carousel3_tablet);
		}
		else {
			mHelpImages.add(R.drawable.carousel1_phone);
			mHelpImages.add(R.drawable.carousel2_phone);
			mHelpImages.add(R.drawable.carousel3_phone);
		}
		
		mHelpTexts.add( getString(R.string.record_view_connect_help) );
		mHelpTexts.add( getString(R.string.record_view_nodoppler_help) );
		mHelpTexts.add( getString(R.string.record_view_otherdoppler_help) );
	}
	
	/**
	 * Three cases. A recording under 5 s is discarded and the help screen opens at once. A longer
	 * one is stopped, and the help screen waits for recordingEnded so it gets the saved id. With
	 * no recording it opens at once.
	 */
	public void helpClicked(View v) {
		
		if (mAudioRecorder.isRecording()) {	
			if (mSecondsRecorded < 5) {
				rollback();
				setUIState(UI_STATE_LISTENING);
				
				Intent tween = new Intent(this, HelpActivity.class);
				startActivity(tween);
			}
			else {
				mNextIntent = new Intent(this, HelpActivity.class);
				stopRecording();
			}
		}
		else {
			Intent tween = new Intent(this, HelpActivity.class);
			startActivity(tween);
		}
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Same three cases as helpClicked, with the EULA viewer as the target.
	 */
	public void eulaClicked(View v) {
		if (mAudioRecorder.isRecording()) {	
			if (mSecondsRecorded < 5) {
				rollback();
				setUIState(UI_STATE_LISTENING);
				
				Intent tween = new Intent(this, EulaViewerActivity.class);
				startActivity(tween);
			}
			else {
				mNextIntent = new Intent(this, EulaViewerActivity.class);
				stopRecording();
			}
		}
		else {
			Intent tween = new Intent(this, EulaViewerActivity.class);
			startActivity(tween);
		}
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Example: pressing stop at 3 s discards the recording and returns to listening. At 12 s the
	 * recording is stopped and saved, the player opens, and AppRater counts the event.
	 */
	public void recordButtonClicked(View v) {
		if (mAudioRecorder.isRecording()) {
			if (mSecondsRecorded < 5) {
				rollback();
				setUIState(UI_STATE_LISTENING);
			}
			else {
				mNextIntent = new Intent(this, PlayerActivity.class);
				stopRecording();
				AppRater.eventOccurred(this);
			}
		}
		else {
			startRecording();
			setUIState(UI_STATE_RECORDING);
		}
	}
	
	/**
	 * Discards a short recording without saving it. The capture keeps running, so listening goes
	 * on. It is only reached while recording, when startRecording has created mRecordTimer.
	 */
	private void rollback() {
		mRecordButton.setImageResource(R.drawable.rec_selector);
		mAudioRecorder.rollback();
		mRecordTimer.interrupt();
		mRecordTimer = null;
		mRecordTimeLabel.setText(Common.formatTimeInSeconds(0));
		mRecordTimeLabel.setVisibility(View.INVISIBLE);
		mSecondsRecorded = 0;
		mListButton.setEnabled(true);
	}
	
	/**
	 * Stops two levels: the recording session, if there is one, and then the audio capture
	 * underneath it. After this, onResume or a new headset route is needed to listen again.
	 */
	private void stopRecording() {
		if (mAudioRecorder.isRecording()) {
			mAudioRecorder.stopRecording();
			
			mRecordButton.setImageResource(R.drawable.rec_selector);
			mRecordTimer.interrupt();
			mRecordTimer = null;
			UHApplication.getTracker().send(MapBuilder.createEvent( 
					"record",     // Event category (required)
					"recording_success",  // Event action (required)
					"android",   // Event label
					null)            // Event value
					.build());
		}
		
		// Runs even when nothing was recording, so the help route also silences plain listening.
		if (mAudioRecorder.isAudioRecordActive()) {
			mAudioRecorder.stop();
		}
		mRecordTimeLabel.setText(Common.formatTimeInSeconds(0));
		mRecordTimeLabel.setVisibility(View.INVISIBLE);
		mSecondsRecorded = 0;
	}
	
	private void startRecording() {
		// Guards against a second start, which would replace the running mRecordTimer.
		if (mAudioRecorder.isRecording()) {
			return;
		}
		
		mAudioRecorder.startRecording();
		
		mRecordButton.setImageResource(R.drawable.stop_selector);
		mSecondsRecorded = 0;
		mRecordTimeLabel.setVisibility(View.VISIBLE);
		
		// Runs on the UI thread once per tick. Example: after 300 ticks the label shows 300
		// seconds, mNextIntent is set to the player and the recording stops by itself.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				mSecondsRecorded++;
				mRecordTimeLabel.setText(Common.formatTimeInSeconds(mSecondsRecorded));

				if (mSecondsRecorded >= MAX_RECORD_DURATION_SECONDS) {
					mNextIntent = new Intent(RecordActivity.this, PlayerActivity.class);
					stopRecording();
				}
			}

		};
		
		mRecordTimer = new RecordTimer(r);
		mRecordTimer.start();
		
		setupUiForRecording();
	}
	
	/**
	 * Unlike help and record, there is no under-5 s rollback: any recording is stopped and the
	 * list screen waits for the save.
	 */
	public void listButtonClicked(View v) {
		if (mAudioRecorder.isRecording()) {
			mNextIntent = new Intent(this, FilesActivity.class);
			stopRecording();
		}
		else {
			Intent tween = new Intent(this, FilesActivity.class);
			startActivity(tween);
		}
	}

	@Override
	public void recordingEnded(HeartRate heartRecord) {
		DatabaseHandler databaseHandler = DatabaseHandler.getInstance();
		if (databaseHandler.openDatabase()) {
			// The default name is built from the record's average BPM before it is saved.
			heartRecord.setName(Common.getHeartbeatRecordingDefaultName(this, heartRecord.getAverageBPM()));
			boolean success = databaseHandler.save(heartRecord);
			// A failed save is only logged. The service still starts and any pending screen still
			// opens.
			if (!success) {
				DLog.log("Saving HeartRate object to database failed!");
			}
		}
		
		startService(new Intent(this, UHAudioService.class));
		
		if (mNextIntent != null) {
			// The next screen receives the recording id under this extra key.
			mNextIntent.putExtra("com.cyveria.unbornheart.RECORDING_ID", heartRecord.getId());
			startActivity(mNextIntent);
		}
	}

	/**
	 * Codes other than the two recorder errors show the dialog with no message.
	 */
	@Override
	public void onRecorderError(int what) {
		// Called with an error code from the recorder. The dialog only offers OK.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = null;
		
		switch (what) {
		case ERROR_AUDIORECORD_FAILED:
			message = getResources().getString(R.string.error_audiorecord_failed);
			break;
		case ERROR_AUDIOFILE_WRITE_FAILED:
			message = getResources().getString(R.string.error_audiofile_write_failed);
			break;
		}
		
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.ok_text), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		
		builder.create().show();
	}
	
	@Override
	public void beatDetected() {
		// Posted through runOnUiThread, so the animation always starts on the UI thread, whichever
		// thread reports the beat.
		runOnUiThread(mHeartAnimator);
	}
	
	@Override
	public void updateBPMValue(final int value) {
		// The value is stored before posting, because the shared runnable reads it when it runs.
		mBPMValueUpdater.setValue(value);
		runOnUiThread(mBPMValueUpdater);
	}

	/**
	 * Idempotent while a blink timer exists. resume() comes first so that an earlier cancel does
	 * not mute the new ticks.
	 */
	public void startBlinkTimer() {
		if (mBlinkTimer == null) {
			mBlinkUpdater.resume();
			mBlinkTimer = new BlinkTimer(mBlinkUpdater);
			mBlinkTimer.start();
		}
	}
	
	/**
	 * cancel() comes before interrupt(), so a toggle already queued on the UI thread does nothing.
	 */
	public void stopBlinkTimer() {
		if (mBlinkTimer != null) {
			mBlinkUpdater.cancel();
			mBlinkTimer.interrupt();
			mBlinkTimer = null;
		}
	}

	/**
	 * A headset with a microphone releases the mp3 player, starts capture and shows the listening
	 * view. Any other route stops recording and capture, prepares the mp3 sample and shows the
	 * help view.
	 */
	public void handleAudioRouteChange(int routeId) {
		mAudioRoute = routeId;
		
		if (mAudioRoute == UI_STATE_RECORDING) {
			stopPlaySample();
			releaseMediaPlayer();

			mAudioRecorder.start();
			setUIState(UI_STATE_LISTENING);
		}
		else {
			stopRecording();
			prepareMediaPlayer();
			setUIState(UI_STATE_HELP);
		}
	}

	public void openUnbornHeartWebClicked(View v) {
		// The click is logged to analytics before the site opens through an ACTION_VIEW intent.
		UHApplication.getTracker().send(MapBuilder.createEvent( 
				"open_web",     // Event category (required)
				"unbornheart_main",  // Event action (required)
				"android",   // Event label
				null)            // Event value
				.build());
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Common.getUnbornHeartWebsiteUrl()));
		startActivity(intent);
	}

	/**
	 * Same as the website button, with the video URL and its own event action.
	 */
	public void watchVideoClicked(View v) {
		UHApplication.getTracker().send(MapBuilder.createEvent( 
				"open_web",     // Event category (required)
				"unbornheart_video",  // Event action (required)
				"android",   // Event label
				null)            // Event value
				.build());
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Common.getVideoUrl()));
		startActivity(intent);
	}
	/**
	 * Only used when the sample is an mp3. If preparing fails, the player is released,
	 * mMediaPlayerPrepared stays false and the play button ignores the player.
	 */
	private void prepareMediaPlayer() {
		// Returns early when already prepared, and in video mode, where the VideoView plays the
		// sample.
		if (mMediaPlayerPrepared || mPlaySampleUseVideo == true) {
			return;
		}
		mMediaPlayer = new MediaPlayer();
		try {
			// The asset descriptor covers only a slice of the package file.
			AssetFileDescriptor fd = getAssets().openFd("heartbeat.mp3");
			FileDescriptor fis = fd.getFileDescriptor();
			try {
				// The asset is a range of the package file, so its offset and length go along.
				mMediaPlayer.setDataSource(fis, fd.getStartOffset(), fd.getLength());
			} finally {
				// The player keeps its own copy of the descriptor.
				fd.close();
			}
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					DLog.log("MediaPlayer error: " + what);
					return true;
				}
			});
			
			// On completion the player rewinds and the icon resets, so the next tap replays from
			// the start.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mPlaySampleButton.setImageResource(R.drawable.play_selector);
					mMediaPlayer.pause();
					mMediaPlayer.seekTo(0);
					
				}
			});
			// A synchronous prepare, so the player is ready as soon as this returns.
			mMediaPlayer.prepare();
			mMediaPlayerPrepared = true;
		} catch (IOException e) {
			// On failure the player is released here, and mMediaPlayerPrepared stays false.
			DLog.log("MediaPlayer prepare failed.");
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	private void releaseMediaPlayer() {
		if (mMediaPlayer == null) {
			return;
		}
		
		// Stops playback and resets the icon before the player is released.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			mPlaySampleButton.setImageResource(R.drawable.play_selector);
		}
		
		// Only a prepared player is released here. One that failed to prepare was already released
		// in prepareMediaPlayer.
		if (mMediaPlayerPrepared) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			
			mMediaPlayerPrepared = false;
		}
	}
	
	private void stopPlaySample() {
		if (mPlaySampleUseVideo == true) {
			stopVideoPlayer();
		}
		else {
			if (mMediaPlayer == null) {
				return;
			}
		
			// Uses pause and seekTo(0) rather than stop, so the prepared player can play again
			// without another prepare.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				mMediaPlayer.seekTo(0);
				mPlaySampleButton.setImageResource(R.drawable.play_selector);
			}
		}
	}
	
	/**
	 * In the listening state this button acts as the kick counter entry and not the shop.
	 */
	public void buyNowClicked(View v) {
		if (mUIState == UI_STATE_LISTENING) {
			// Kick Counter in this case
			stopRecording();
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			Intent kickCounter = new Intent(this, KickCounterActivity.class);
			startActivity(kickCounter);
		}
		else {
			// Outside the listening state the button logs a shop event and opens the shop.
			UHApplication.getTracker().send(MapBuilder.createEvent( 
					"open_web",     // Event category (required)
					"unbornheart_webshop",  // Event action (required)
					"android",   // Event label
					null)            // Event value
					.build());
			
			Intent intent = new Intent(this, BuyNowProductInfoActivity.class);
			// With a previous order the summary screen opens instead, told which activity launched
			// it.
			if (OrderInfo.getInstance().oldOrderExists()) {
				intent = new Intent(this, BuyNowOMSSummaryActivity.class);
				intent.putExtra("com.cyveria.unbornheart.BUYNOWLAUNCHER", RecordActivity.class.toString());
			}
			startActivity(intent);
		}
	}
	
	private void checkEulaAndShow() {
		// Reads the flag from the "unbornheart" preferences. It defaults to false, so the EULA
		// shows until it has been accepted.
		SharedPreferences prefs = UHApplication.getInstance().getSharedPreferences("unbornheart", MODE_PRIVATE);
		boolean eulaAccepted = prefs.getBoolean("EULA_FTU_ACCEPTED", false);
		
		//If EULA hasn't been accepted yet, show it
		if (eulaAccepted == false) {
			Intent tween = new Intent(this, EulaViewerActivity.class);
			startActivity(tween);
		}
	}
	
	/**
	 * Brings the page dots, the scroll position and the help text in line with mIndex.
	 */
	private void showItem () {
		mPageIndicator.setActiveDot(mIndex);
		mFlickView.smoothScrollTo( mIndex * mImageWidth, 0);
		
		mConnectHelpText.setText( mHelpTexts.get(mIndex));
		
		// Example: with 3 items, pages 0 and 1 stop the sample, and only page 2, the play-sample
		// page, keeps it playing.
		if (mIndex < mHelpTexts.size() - 1) {
			stopPlaySample();
		}
		
		setBubbleItemsVisibility();
	}
	
	/**
	 * Returns early if the video was never created, as on devices that use the mp3 player.
	 */
	private void stopVideoPlayer() {
		if ( mVideoView == null ) {
			return;
		}
		if (mVideoView.isPlaying()) {
			mVideoView.pause();
			mVideoView.seekTo(1);			
			
		}		
		// The black video layer is hidden even when the video was not playing.
		mVideoBackground.setVisibility(View.INVISIBLE);
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Builds the carousel only once, at the first focus, when the scroll view's measured width
		// is known.
		if (hasFocus == true && mFlickViewPopulated == false) {

			populateArrays();
			mPageIndicator.setTotalNoOfDots(mHelpTexts.size());
			mPageIndicator.setActiveDot(0);
			mPageIndicator.setDotSpacing(10);
			mImageWidth = mFlickView.getMeasuredWidth();
			
			DLog.log("Carousel Width: " + mImageWidth);
			
			LinearLayout images = new LinearLayout(this);
			images.setOrientation(LinearLayout.HORIZONTAL);
			images.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT)
			);
			mFlickView.addView(images);
			
			// inDensity and inTargetDensity are both 1, so the ratio is 1 and bitmaps decode at
			// their pixel size with no density scaling.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDensity = 1;
			options.inTargetDensity = 1;
			options.inScaled = true;
				
			
			// This decode is only used to fill outWidth and outHeight. The returned bitmap is
			// dropped.
			BitmapFactory.decodeResource(getResources(), 
                                         mHelpImages.get(0).intValue(),
                                         options);
            int bitmapHeight = options.outHeight;
            int bitmapWidth = options.outWidth;
            
            DLog.log("resource bitmap width: " + bitmapWidth + " height: " + bitmapHeight);

			//Fill images for the first 2 slides from the help images array
			for( int i=0; i < NUM_HELP_ITEMS - 1; i++ ){
			     
			     final ImageView image = new ImageView(this);
			     
			     image.setImageBitmap(BitmapFactory.decodeResource(getResources(),
			                                                       mHelpImages.get(i).intValue(),
			                                                       options));
			     
			     LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
												        LinearLayout.LayoutParams.WRAP_CONTENT,
												        LinearLayout.LayoutParams.WRAP_CONTENT
			                                                      );
			     image.setLayoutParams(parms);
			     image.setAdjustViewBounds(true);
			     // A minimum and a maximum width of mImageWidth make each page exactly one scroll
			     // step wide.
			     image.setMinimumWidth(mImageWidth);
			     image.setMaxWidth(mImageWidth);
			     
			     images.addView(image);
			}
			
			// options now holds the size from the last decode in the loop, the second image.
			// Example: a 640x800 bitmap on a 1080 px page gives 800 * 1080 / 640 = 1350 px.
			// Multiplying before dividing keeps the integer precision.
			int lastHelpImageHeight = options.outHeight * mImageWidth / options.outWidth;
			addLastHelpItem(images, lastHelpImageHeight, mImageWidth, options);
			showItem();
			mFlickViewPopulated = true;
			
			// The EULA check waits until the carousel exists, so it runs once per activity
			// instance.
			checkEulaAndShow();
		}
	}
	
	/**
	 * Builds the last page as layers: image, play button, label and, in video mode, a video layer
	 * over them.
	 */
	private void addLastHelpItem(LinearLayout images, int bitmapHeight, int bitmapWidth, BitmapFactory.Options options) {
		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT)
		);
		
		final ImageView image = new ImageView(this);
		image.setImageBitmap(BitmapFactory.decodeResource(getResources(), mHelpImages.get(NUM_HELP_ITEMS - 1), options) );
		image.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		));
		image.setAdjustViewBounds(true);
		image.setMinimumWidth(bitmapWidth);
		image.setMaxWidth(bitmapWidth);
		layout.addView(image);

        mPlaySampleButton = new ImageButton(this);
        mPlaySampleButton.setImageResource(R.drawable.play_selector);
        mPlaySampleButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mPlaySampleButton.setBackgroundResource(R.color.color_transparent);
        
        // The button is half the page height, with its width scaled by 136/139, and it is
        // right-aligned a quarter of the way down. Example: height 1350 and width 1080 give a
        // 660x675 button at left 420 and top 337.
        int height = bitmapHeight / 2;
        int width = height * 136 / 139;

        RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams(width, height);
        buttonLayout.leftMargin = bitmapWidth - width;
        buttonLayout.topMargin = bitmapHeight / 4;
        mPlaySampleButton.setLayoutParams(buttonLayout);
        layout.addView(mPlaySampleButton);

        mPlaySampleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// In video mode a tap only starts the video and never toggles it. In mp3 mode it
            	// toggles play and stop. If neither player is ready, the tap does nothing.
            	if (mVideoView != null) {
            		if (mVideoView.isPlaying() == false) {
            			mVideoBackground.setVisibility(View.VISIBLE);
            			mVideoView.setVisibility(View.VISIBLE);
            			mVideoView.start();
            			
            			// GA send play_sample event
            			UHApplication.getTracker().send(MapBuilder.createEvent( 
            					"record",     // Event category (required)
            					"play_sample",  // Event action (required)
            					"android",   // Event label
            					null)            // Event value
            					.build());
            		}
            	}
            	else if (mMediaPlayerPrepared) {
	                if (mMediaPlayer.isPlaying()) {
	                	mMediaPlayer.pause();
	                	mMediaPlayer.seekTo(0);
	                	mPlaySampleButton.setImageResource(R.drawable.play_selector);
	                }
	                else {
	                	mMediaPlayer.start();
	                	mPlaySampleButton.setImageResource(R.drawable.stop_selector);
	                	
	                	// GA send play_sample event
	                	UHApplication.getTracker().send(MapBuilder.createEvent( 
	                			"record",     // Event category (required)
	                			"play_sample",  // Event action (required)
	                			"android",   // Event label
	                			null)            // Event value
	                			.build());
	                }
            	}
            }
        });
        
        float textWidth;
        TextPaint testPaint;
        float textSize;
        
        // The label may be at most 300/640 of the page width, so 506 px on a 1080 px page.
        int maxWidth = bitmapWidth * 300 / 640;
        
        textSize = getResources().getDimension(R.dimen.action_bar_font_size);
		TextView buttonText = new TextView(this);
		float paddingPercentage = 1.05f;

		buttonText.setText(R.string.play_sample);
		buttonText.setTextColor( getResources().getColor(R.color.actionbar_color) );
		testPaint = buttonText.getPaint();

		// getDimension returns pixels, while setTextSize takes sp, so the value is divided by the
		// density when the density is above 1.
		if (testPaint.density > 1.0f) {
			textSize = textSize / testPaint.density;
		}
		buttonText.setTextSize(textSize);
		// The measured width is padded by 5% for the fit test.
		textWidth = testPaint.measureText((String) buttonText.getText()) * paddingPercentage;

		// Shrink the label until it fits below the play button
		while (textSize > 8.0f && textWidth > maxWidth) {

			// Drops 1 sp per pass and stops at 8 sp, even if the label still does not fit.
			textSize = textSize - 1f;

			buttonText.setTextSize(textSize);
			textWidth = testPaint.measureText((String) buttonText.getText())* paddingPercentage;
		}
		
		// Center the label under the button, but keep it inside the image
		float centerX = bitmapWidth - width/2;
		int textLeft;
		// Example: button centre at 1080 - 330 = 750 with a 400 px label gives left 550. A 700 px
		// label would end at 1100 > 1080, so it is pinned to 1080 - 700 = 380.
		if (centerX + textWidth/2 > bitmapWidth) {
			textLeft = bitmapWidth - (int)textWidth;
		} else {
			textLeft = (int)(centerX - textWidth/2);
		}

        RelativeLayout.LayoutParams textLayout = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLayout.leftMargin = textLeft;
        // The label sits 65% of the way down the page.
        textLayout.topMargin = (int)(bitmapHeight*0.65f);

        buttonText.setLayoutParams(textLayout);        
        layout.addView(buttonText);

		// The video layer is added last, so it lies over the image, button and label. It stays
		// hidden until play.
		if ( mPlaySampleUseVideo == true ) {
			createVideoView(bitmapWidth, bitmapHeight);
			mVideoBackground.setVisibility(View.INVISIBLE);
			layout.addView(mVideoBackground);
		}
		
		images.addView(layout);
	}
	
	private void createVideoView(int bitmapWidth, int bitmapHeight) {
		// Created only once. Later calls keep the existing view and its size.
		if ( mVideoView == null) {
			mVideoBackground = new LinearLayout(this);
			mVideoBackground.setLayoutParams(new LinearLayout.LayoutParams( bitmapWidth, bitmapHeight));
			mVideoBackground.setBackgroundResource(R.color.black);
			// A new VideoView takes focus. Blocking it here keeps the carousel from scrolling to
			// the video's page at the next layout.
			mVideoBackground.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			mVideoView = new VideoView(this);
			
			// An android.resource URI that points at the raw video by its resource id.
			final String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.uhvideo;
			Uri uri = Uri.parse(uriPath);
			mVideoView.setVideoURI(uri);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bitmapWidth, bitmapHeight);
			params.gravity = android.view.Gravity.CENTER_VERTICAL;
			mVideoView.setLayoutParams( params);
			
			mVideoBackground.addView(mVideoView);
			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					// When the video ends, both layers hide and the carousel image shows again.
					mVideoBackground.setVisibility(View.INVISIBLE);
					mVideoView.setVisibility(View.INVISIBLE);
				}
			});
			
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer arg0) {
					mVideoReady = true;
				}
			});
		}
	}
	


	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Flings are tried first. Only when they are not consumed does the manual drag logic below
		// run.
		boolean result = mGestureDetector.onTouchEvent(event);
		if(!result){			
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				mStartX = event.getX();
			}
			else if(event.getAction() == MotionEvent.ACTION_UP){
				boolean swiped = false;
				float touchX = event.getX();
				float deltaX = mStartX - touchX;
				// Example: down at x=500 and up at x=350 give deltaX 150 > 100, so the next page
				// shows. A drag of 100 px or less snaps back to the current page.
				if(deltaX > 100.0f){
					if(mIndex < NUM_HELP_ITEMS - 1) {
						mIndex++;
						swiped = true;
					}
				}
				else if(deltaX < - 100.0f){
					if(mIndex > 0) {
						mIndex--;
						swiped = true;
					}
				}
				
				if (swiped == true) {
					showItem();
				}
				else {
					mFlickView.smoothScrollTo(mIndex * mImageWidth, 0);
				}
				
				// Consuming the up event stops the scroll view's own fling from moving between
				// pages. Down and move events still reach it for normal dragging.
				return true;
			}
		}
		
		return result;
	}
	
	
	private void setUIState(int state) {
		// The state is stored first, because buyNowClicked reads it. An unknown code only stores
		// the state and hides the bubble.
		mUIState = state;
		
		switch (mUIState) {
		case UI_STATE_HELP:
			setupUiForHelp();
			break;
		case UI_STATE_LISTENING:
			setupUiForListening();
			break;
		case UI_STATE_RECORDING:
			setupUiForRecording();
			break;
		}
		
		setBubbleItemsVisibility();
	}
	
	private void setupUiForListening() {
		// Keeps the screen on while listening. helpClicked, eulaClicked, buyNowClicked and the
		// help view clear the flag.
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if ( mVideoView != null ) {
			mVideoView.setVisibility(View.INVISIBLE);
		}

		mBuyNowButton.setImageResource(R.drawable.foot_nc_selector);
		mBuyNowLabel.setText(getResources().getString(R.string.kick_counter_text));
		
		mFlickView.setVisibility(View.INVISIBLE);
		mPageIndicatorLayout.setVisibility(View.INVISIBLE);
		mConnectHelpText.setVisibility(View.INVISIBLE);
		mGetDopplerButton.setVisibility(View.INVISIBLE);
		mWatchVideoLabel.setVisibility(View.INVISIBLE);
		mWatchVideoButton.setVisibility(View.INVISIBLE);
		mWebsiteLabel.setVisibility(View.INVISIBLE);

		mListButton.setVisibility(View.VISIBLE);
		mFileListLabel.setVisibility(View.VISIBLE);
		mBuyNowButton.setVisibility(View.VISIBLE);
		mBuyNowLabel.setVisibility(View.VISIBLE);
		mRecordButton.setVisibility(View.VISIBLE);
		
		mHeartImage.setVisibility(View.VISIBLE);
		mGLSurface.setVisibility(View.VISIBLE);
		
		// Blinking starts at once, so with no heartbeat the placeholder appears and flashes.
		mBPMValueUpdater.setCancelled(false);
		startBlinkTimer();
	}
	
	private void setupUiForHelp() {
		getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		if (mVideoView != null ) {
			mVideoView.setVisibility(View.VISIBLE);
		}
		
		mBuyNowButton.setImageResource(R.drawable.buy_now_selector);
		mBuyNowLabel.setText(getResources().getString(R.string.buy_now));
		
		// On the UI thread the zero is applied at once. Cancelling afterwards and stopping the
		// blink leave the BPM text hidden.
		updateBPMValue(0);
		mBPMValueUpdater.setCancelled(true);
		stopBlinkTimer();
		mRecordTimeLabel.setVisibility(View.INVISIBLE);
		mPulseValue.setVisibility(View.INVISIBLE);
		mHeartImage.setVisibility(View.INVISIBLE);
		mRecordButton.setVisibility(View.INVISIBLE);
		mGLSurface.setVisibility(View.INVISIBLE);
		
		mFlickView.setVisibility( View.VISIBLE);
		// Restores the carousel position when the video page exists, so the view does not jump
		// when it becomes visible again.
		if (mVideoView != null) {
			mFlickView.scrollTo(mIndex * mImageWidth, 0);
		}		
		mPageIndicatorLayout.setVisibility( View.VISIBLE);
		mConnectHelpText.setVisibility(View.VISIBLE);
		mBuyNowButton.setVisibility(View.VISIBLE);
		mBuyNowLabel.setVisibility(View.VISIBLE);
		
		mGetDopplerButton.setVisibility(View.VISIBLE);
		mWebsiteLabel.setVisibility(View.VISIBLE);
		mWatchVideoButton.setVisibility(View.VISIBLE);
		mWatchVideoLabel.setVisibility(View.VISIBLE);
		
		mListButton.setVisibility(View.VISIBLE);
		mFileListLabel.setVisibility(View.VISIBLE);
		
		// Headphones without a microphone cannot record, so a dialog explains this.
		if ( mAudioRoute == UI_STATE_LISTENING ) {
			showHeadphoneDialog();
		}
	}
	
	private void setupUiForRecording() {
		// Only the buttons that leave the screen are hidden. The listening layout stays visible
		// while recording.
		mListButton.setVisibility(View.INVISIBLE);
		mFileListLabel.setVisibility(View.INVISIBLE);
		mBuyNowButton.setVisibility(View.INVISIBLE);
		mBuyNowLabel.setVisibility(View.INVISIBLE);
	}

	public void showHeadphoneDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.headphone_help_dialog));
		builder.setTitle(getResources().getString(R.string.note_text));
		builder.setPositiveButton(getResources().getString(R.string.ok_text), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	private void hideBubble() {
		// The timer is stopped even when the bubble is already hidden.
		if (mBubbleTimer != null) {
			mBubbleTimer.interrupt();
			mBubbleTimer = null;
		}
		if (mSpeechBubbleVisible == false) {
			return;
		}
		
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, .0f);
		alphaAnimation.setDuration(BUBBLE_ANIMATION_DURATION);
		alphaAnimation.setRepeatCount(0);
		// fillAfter keeps the alpha at 0 until the end listener hides the view.
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				mSpeechBubbleContainer.setVisibility(View.INVISIBLE);
				mSpeechBubbleContainer.clearAnimation();
			}
		});
		mSpeechBubbleContainer.setAnimation(alphaAnimation);
		mSpeechBubbleContainer.startAnimation(alphaAnimation);
		
		// The flag flips when the fade starts, not when it ends.
		mSpeechBubbleVisible = false;
	}

	private void showBubble() {
		if (mSpeechBubbleVisible == true) {
			return;
		}
		
		AlphaAnimation alphaAnimation = new AlphaAnimation(.0f, 1.0f);
		alphaAnimation.setDuration(BUBBLE_ANIMATION_DURATION);
		alphaAnimation.setRepeatCount(0);
		// Keep final state
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				// The view turns visible only when the fade-in starts.
				mSpeechBubbleContainer.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				// After fading in, the bubble hides itself again about 3 s later through
				// BubbleTimer.
				mBubbleTimer = new BubbleTimer(new Runnable() {
					@Override
					public void run() {
						hideBubble();
					}
				});
				mBubbleTimer.start();
			}
		});
		mSpeechBubbleContainer.setAnimation(alphaAnimation);
		mSpeechBubbleContainer.startAnimation(alphaAnimation);

		mSpeechBubbleVisible = true;
	}
	
	private void setBubbleItemsVisibility() {
		// Any page change or screen state change hides the bubble.
		hideBubble();
	}
}
