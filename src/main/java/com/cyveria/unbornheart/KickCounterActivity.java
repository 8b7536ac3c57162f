/*
 * Runs a kick-counting session: while AudioRecorder2 listens and drives a live graph renderer, the
 * user taps to log kicks, and the screen shows the elapsed seconds, the current BPM, and a heart
 * that pulses on each beat. Recorder callbacks and two timer threads post shared Runnables to the
 * UI thread instead of touching views themselves. stopRecording ends a session and is reached from
 * several lifecycle and button paths; it either backs out of a session that is too short or saves
 * it once as a HeartRate record, whose id is then passed to the summary screen. A headset
 * broadcast receiver leaves the screen whenever no headset with a microphone is attached.
 */
package com.cyveria.unbornheart;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.cyveria.unbornheart.data.Common;
import com.cyveria.unbornheart.data.DatabaseHandler;
import com.cyveria.unbornheart.data.HeartRate;
import com.cyveria.unbornheart.views.HeartGraphGLSurface;
import com.cyveria.unbornheart.views.HeartGraphRenderer;
import com.cyveria.unbornheart.views.TitlePaneLayout;

public class KickCounterActivity extends Activity implements RecorderObserver
{
    private static final String SCREEN_LABEL = "Kick counter view";

    /**
     * A session whose recorder frame time is below this many seconds is backed out of instead of
     * saved.
     */
    private static final int MIN_RECORD_DURATION_SECONDS = 5;
    /**
     * Two hours, 7200 seconds; the record timer stops and saves the session when its second count
     * reaches this.
     */
    private static final int MAX_RECORD_DURATION_SECONDS = (60*60*2);
    /**
     * Each half of the beat pulse lasts this many milliseconds, so one pulse takes 150 ms.
     */
    private static final long ANIMATION_DURATION = 75;
    private static final float ANIMATION_SCALE_MAX = 1.5f;

    private RecordTimer mRecordTimer;
    private BlinkTimer mBlinkTimer;

    private AudioRecorder2 mAudioRecorder;

    /**
     * Last route code from the headset receiver: 1001 unplugged, 1002 headset without microphone,
     * 1003 with microphone. It starts at 0, so the first broadcast always counts as a change.
     */
    private int mAudioRoute;

    /**
     * Set only after a successful database save, so the repeated stopRecording calls from
     * lifecycle methods store a session at most once.
     */
    private boolean mRecordingSaved;
    /**
     * True from the end of onResume until the stop or back button clears it; if it is still true
     * at the next onResume, the screen was left some other way.
     */
    private boolean mRecordingInterrupted;

    private HeartGraphGLSurface mGLSurface;

    private HeartRate mHeartRate;
    private ImageView mHeartImage;
    private TextView mRecordTimeLabel;
    private TextView mPulseValue;
    private TextView mKickCountLabel;
    private BPMValueUpdater mBPMValueUpdater;
    private BlinkUpdater mBlinkUpdater;

    private HeartAnimator mHeartAnimator;

    private SystemMonitor mSystemMonitor;

    private int mSecondsRecorded;

    private int mKickCount;

    //  Public methods
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kickcounter);

        mAudioRecorder = new AudioRecorder2(this, this);

        //  Configure rendering properties
        mGLSurface = (HeartGraphGLSurface)findViewById(R.id.kickCounter_glSurfaceView);
        // The client version must be set before setRenderer, which starts the render thread; the
        // same renderer is then given to the recorder.
        mGLSurface.setEGLContextClientVersion(1);
        HeartGraphRenderer renderer = new HeartGraphRenderer();

        mGLSurface.setRenderer(renderer);
        // Continuous mode redraws every frame without needing requestRender calls.
        mGLSurface.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        //  Pass the renderer to the audio recorder
        mAudioRecorder.setRenderer(renderer);

        //  Initialise UI components

        mRecordTimeLabel = (TextView)findViewById(R.id.kickCounter_recordTimeLabel);

        mPulseValue = (TextView)findViewById(R.id.kickCounter_bpmValueText);
        mHeartImage = (ImageView)findViewById(R.id.kickCounter_bpmHeartImage);
        mKickCountLabel = (TextView)findViewById(R.id.kickCounter_kickCountLabel);
        
        mSystemMonitor = new SystemMonitor();

        UHApplication.getTracker().set("&cd", SCREEN_LABEL);

        mBPMValueUpdater = new BPMValueUpdater();
        mBlinkUpdater = new BlinkUpdater();
        mHeartAnimator = new HeartAnimator();

        TitlePaneLayout.layoutTitlePaneIfNeeded(findViewById(R.id.kickCounterActivityLayout),
                (Button)findViewById(R.id.kickCounter_actionBarLeftButton),
                (TextView)findViewById(R.id.kickCounter_actionBarTitle),
                (Button)findViewById(R.id.kickCounter_actionBarRightButton));
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        // A flag that is still set means the last session ended by pausing rather than by a
        // button, so the screen backs out.
        if(mRecordingInterrupted)
            {onBackPressed();}

        //  Start recording.
        mGLSurface.onResume();
        mAudioRecorder.start();
        // The HeartRate is read from the recorder after start; a start time of 0 makes the saved
        // duration equal to the recorder's frame time.
        mHeartRate = mAudioRecorder.getHeartRate();
        mHeartRate.setStartTime(0);

        //  Start the record timer
        mRecordTimer = new RecordTimer(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the UI thread once per timer tick, so the counter and label need no
                // locking.
                mSecondsRecorded++;

                mRecordTimeLabel.setText(Common.formatTimeInSeconds(mSecondsRecorded));

                //  Are we at the limit for the recorded duration?
                if(mSecondsRecorded >= MAX_RECORD_DURATION_SECONDS)
                {
                    // stopRecording interrupts and drops the timer thread, so no further tick
                    // follows this one.
                    stopRecording();

                    //  Switch to the KickCounterSummary activity
                    Intent nextActivity = new Intent(KickCounterActivity.this, KickCounterSummaryActivity.class);
                    nextActivity.putExtra("com.cyveria.unbornheart.RECORDING_ID", mHeartRate.getId());
                    startActivity(nextActivity);
                }
            }
        });

        mRecordTimer.start();

        //  Monitor system state
        registerReceiver(mSystemMonitor, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        //  Keep the screen on...
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mRecordingInterrupted = true;
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Pausing ends the session, so a session long enough to keep is saved here unless a button
        // path already saved it.
        stopRecording();
        unregisterReceiver(mSystemMonitor);

        mGLSurface.onPause();
        // Called on the UI thread, so the updater runs at once: the label gets dashes and the
        // blink timer starts. The cancel and stop lines below then halt both, so later recorder
        // updates are ignored.
        updateBPMValue(0);
        mBPMValueUpdater.setCancelled(true);
        stopBlinkTimer();

        //  Reset keep screen on flag
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Send Google Analytics data
        UHApplication.getTracker().send(MapBuilder.createAppView().build());
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Repeats the stop done at pause; mRecordingSaved keeps the session from being stored
        // twice.
        stopRecording();
        updateBPMValue(0);
    }

    /**
    *       UI Event handlers
    */

    public void kickButtonClicked(View sender)
    {
        // The label shows this counter, but the saved kick count is the number of stored
        // timestamps; both grow by one per tap.
        mKickCount++;
        mKickCountLabel.setText("" + mKickCount);

        // Kick times use the recorder's frame time, the same millisecond base as the saved
        // duration.
        long recordTime = mAudioRecorder.getFrameTime();
        mHeartRate.addKickTimestamp(recordTime);
    }

    public void stopClicked(View sender)
    {
        //  Stop recording and save the file as a heart rate recording
        mRecordingInterrupted = false;

        //  Switch to the session summary activity, unless the session was too short to be saved
        if(stopRecording())
        {
            // Reached only when stopRecording took the save path. A session under the minimum
            // returns false after backing out, so no summary opens, yet finish still runs.
            Intent nextActivity = new Intent(this, KickCounterSummaryActivity.class);
            nextActivity.putExtra("com.cyveria.unbornheart.RECORDING_ID", mHeartRate.getId());
            startActivity(nextActivity);
        }

        //  Stopping the recording is also like finishing the activity
        finish();
    }

    public void backClicked(View sender)
    {
        //  Same as stop but we don't want to go to the kicks page. Just pop the back stack
        //  instead.
        mRecordingInterrupted = false;
        onBackPressed();
    }

    //  Private methods

    private boolean stopRecording()
    {
        boolean stoppedRecording = false;

        // Interrupting ends the timer thread's loop; clearing the field makes later calls skip
        // this step.
        if(mRecordTimer != null)
        {
            mRecordTimer.interrupt();
            mRecordTimer = null;
        }

        mAudioRecorder.stop();
        // Recordings shorter than the minimum are discarded by leaving the screen without saving.
        // The frame time is in milliseconds, so the minimum in seconds is scaled to match.
        if((mAudioRecorder.getFrameTime() < MIN_RECORD_DURATION_SECONDS * 1000))
        {
            //  This cancels the current recording without saving it.
            onBackPressed();
        }
        else if(!mRecordingSaved)
        {
            //  Save the recording to the database
            DatabaseHandler dh = DatabaseHandler.getInstance();
            dh.openDatabase();

            // With the start time set to 0 in onResume, this is the whole frame time; e.g. 125000
            // ms gives 125000 / 1000 / 60 = 2 minutes by integer division, used only in the
            // default name.
            long duration = mAudioRecorder.getFrameTime() - mHeartRate.getStartTime();
            int durationMinutes = (int)(duration / 1000 / 60);

            mHeartRate.setType(2001);
            mHeartRate.setDuration(duration);
            int count = mHeartRate.getKickTimestamps().size();

            mHeartRate.setName(Common.getKickCounterDefaultName(this, count, durationMinutes));
            mHeartRate.calculateBpmGraph();
            mHeartRate.calculateAverageBPM();

            if(dh.save(mHeartRate))
                {mRecordingSaved = true;}

            // Set even if the database save fails; a failed save leaves mRecordingSaved false, so
            // a later call tries again.
            stoppedRecording = true;
        }

        return stoppedRecording;
    }

    @Override
    public void beatDetected()
    {
        // Views may only be changed on the UI thread, so the shared animator is posted there,
        // whatever thread reports the beat.
        runOnUiThread(mHeartAnimator);
    }
    
    @Override
    public void recordingEnded(HeartRate recording)
    {
        
    }

    @Override
    public void onRecorderError(int error)
    {
    }

    @Override
    public void updateBPMValue(int newBPM)
    {
        // One shared updater holds only the latest value, so if several posts queue up, each run
        // shows whatever value was set last.
        mBPMValueUpdater.setValue(newBPM);
        runOnUiThread(mBPMValueUpdater);
    }

    public void startBlinkTimer()
    {
        // The null check keeps at most one blink thread, and resume clears the cancel flag left by
        // the previous stop.
        if(mBlinkTimer == null)
        {
            mBlinkUpdater.resume();
            mBlinkTimer = new BlinkTimer(mBlinkUpdater);
            mBlinkTimer.start();
        }
    }

    public void stopBlinkTimer()
    {
        if(mBlinkTimer != null)
        {
            // Cancelling the updater before the interrupt makes any tick already queued on the UI
            // thread do nothing.
            mBlinkUpdater.cancel();
            mBlinkTimer.interrupt();
            mBlinkTimer = null;
        }
    }

    public void handleAudioRouteChange(int routeType)
    {
        // Any route other than 1003, a headset with a microphone, backs out of the screen; the
        // resulting pause then stops the session and may save it.
        mAudioRoute = routeType;

        //  Leave unless a headset with a microphone is connected
        if(mAudioRoute != 1003)
            {onBackPressed();}
    }

    //  Inner classes
    public class HeartAnimator implements Runnable
    {
        @Override
        public void run()
        {
            //  Briefly enlarge the heart image on each detected beat.
            if(mHeartImage.getVisibility() == View.INVISIBLE)
                {return;}

            // Scales up to 1.5 times about the centre, then the listener plays the reverse scale,
            // so each beat gives a 150 ms pulse; nothing runs while the image is invisible.
            ScaleAnimation heartSA = new ScaleAnimation(1.0f, ANIMATION_SCALE_MAX, 1.0f, ANIMATION_SCALE_MAX,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            heartSA.setDuration(ANIMATION_DURATION);
            heartSA.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationEnd(Animation animation)
                {
                   ScaleAnimation newSA = new ScaleAnimation(ANIMATION_SCALE_MAX, 1.0f, ANIMATION_SCALE_MAX, 1.0f,
                                   Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                   newSA.setDuration(ANIMATION_DURATION);
                   mHeartImage.setAnimation(newSA);
                   mHeartImage.startAnimation(newSA);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}

            });
            mHeartImage.setAnimation(heartSA);
            mHeartImage.startAnimation(heartSA);
        }
    }
    
    public class BPMValueUpdater implements Runnable
    {
        private int mBPM;
        private boolean mCancelled;

        public BPMValueUpdater()
        {
            mCancelled = false;
        }

        public void setValue(int bpm)
            {mBPM = bpm;}

        public void setCancelled(boolean cancelled)
            {mCancelled = cancelled;}

        @Override
        public void run()
        {
            if(mCancelled)
                {return;}

            // A value of 0 means there is no reading, so dashes are shown and the label blinks
            // until a non-zero value arrives.
            if(mBPM == 0)
            {
                mPulseValue.setText("- - -");
                startBlinkTimer();
                mBPMValueUpdater.setCancelled(false);
            }
            else
            {
                stopBlinkTimer();
                // Forces the label visible, because the blink may have stopped on its hidden
                // phase.
                mPulseValue.setVisibility(View.VISIBLE);
                mPulseValue.setText("" + mBPM);
            }
        }
    }

    public class BlinkUpdater implements Runnable
    {
        private boolean mCancelled;

        public void cancel()
        {
            mCancelled = true;
        }

        public void resume()
        {
            mCancelled = false;
        }

        @Override
        public void run()
        {
            if(mCancelled)
                {return;}

            // Toggles only between VISIBLE and INVISIBLE; a GONE label is left unchanged.
            if(mPulseValue.getVisibility() == View.VISIBLE)
                {mPulseValue.setVisibility(View.INVISIBLE);}
            else
            if(mPulseValue.getVisibility() == View.INVISIBLE)
                {mPulseValue.setVisibility(View.VISIBLE);}
        }
    }

    /**
     * Posts its callback to the UI thread about once a second until interrupted. An interrupt that
     * lands outside sleep makes the next sleep throw, so the loop still ends.
     */
    public class RecordTimer extends Thread
    {
        private final long SLEEP_TIME = 1000;
        private Runnable mUICallback;

        public RecordTimer(Runnable uiCallback)
        {
            mUICallback = uiCallback;
        }

        @Override
        public void run()
        {
            boolean sleeping = true;
            while(sleeping)
            {
                try{
                    sleep(SLEEP_TIME);
                    runOnUiThread(mUICallback);
                }
                catch(InterruptedException e)
                    {sleeping = false;}
            }

            mUICallback = null;
        }
    }

    /**
     * The same loop as RecordTimer at 750 ms, so the BPM label is hidden or shown every 750 ms and
     * a full blink takes 1.5 s.
     */
    public class BlinkTimer extends Thread
    {
        private final long SLEEP_TIME = 750;
        private Runnable mCallback;

        public BlinkTimer(Runnable callback)
        {
            mCallback = callback;
        }

        @Override
        public void run()
        {
            boolean sleeping = true;
            while(sleeping)
            {
                try{
                    sleep(SLEEP_TIME);
                    runOnUiThread(mCallback);
                }
                catch(InterruptedException e)
                    {sleeping = false;}
            }

            mCallback = null;
        }
    }

    public class SystemMonitor extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
            {
                Bundle b = intent.getExtras();
                int state = b.getInt("state");
                int microphone = b.getInt("microphone");
                int changeType;

                // A plugged headset maps to 1003 only when the microphone extra is 1, otherwise to
                // 1002. Only a change from the stored route is passed on, so repeated broadcasts
                // of the same state are ignored.
                if(state == 0)
                    {changeType = 1001;}
                else if(microphone == 1)
                    {changeType = 1003;}
                else
                    {changeType = 1002;}

                if(changeType != mAudioRoute)
                    {handleAudioRouteChange(changeType);}
            }
            else
            {
                DLog.log("Unhandled intent");
                DLog.log(intent.getAction());
                DLog.log(intent.toString());
            }
        }
    }
}
