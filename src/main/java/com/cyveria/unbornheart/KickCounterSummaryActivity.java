/*
 * Shows the summary of one kick-counting recording, loaded from the database by the id in the
 * launching intent. onCreate fills the title, the graph, the kick summary text and the average
 * BPM, and it must run before sharing because sharing reuses that title, text and record. Tapping
 * the graph opens a full-screen graph of the same recording. Sharing draws the graph offscreen to
 * a PNG and offers it through a chooser. Deleting asks for confirmation first, and each resume
 * shows the hint text again before fading it out.
 */
package com.cyveria.unbornheart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.cyveria.unbornheart.data.Common;
import com.cyveria.unbornheart.data.DatabaseHandler;
import com.cyveria.unbornheart.data.HeartRate;
import com.cyveria.unbornheart.views.SummaryHeartGraph;
import com.cyveria.unbornheart.views.SummaryHeartGraphPainter;
import com.cyveria.unbornheart.views.WeekHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the graph's tap listener, so a tap reaches OnSummaryHeartGraphTap.
 */
public class KickCounterSummaryActivity extends Activity implements SummaryHeartGraph.OnSummaryHeartGraphTapListener {

    private HeartRate mHeartRate;
    private SummaryHeartGraph mSummaryHeartGraph;
    private DatabaseHandler mDb;
    private TextView mHintText;
    /**
     * Built once in onCreate and reused in the shared text, so both show the same wording.
     */
    private String mSummaryText;

    private static final long FADE_INOUT_DURATION = 1000;
    /**
     * Milliseconds the hint stays fully visible before the fade starts.
     */
    private static final long HINT_TEXT_WAIT_DURATION = 5000;
    private static final String SCREEN_LABEL = "Kick counter summary view";

    @Override
    public void onStart() {
        super.onStart();
        // Sends a screen-view hit on every start, using the screen name set in onCreate.
        UHApplication.getTracker().send(MapBuilder.createAppView().build());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kickcountersummary);

        // "&cd" is the Analytics screen-name parameter, so later hits from this tracker carry this
        // label.
        UHApplication.getTracker().set("&cd", SCREEN_LABEL);

        Intent intent = getIntent();
        // The caller must supply this extra; everything below assumes the record was found.
        int recordingId = intent.getExtras().getInt("com.cyveria.unbornheart.RECORDING_ID");

        mDb = DatabaseHandler.getInstance();
        // The database is opened before the lookup, and the same handler is kept for deletion
        // later.
        mDb.openDatabase();
        mHeartRate = mDb.findById(recordingId);

        mSummaryHeartGraph = (SummaryHeartGraph)findViewById(R.id.kicksummaryHeartGraph);
        mSummaryHeartGraph.setTapListener(this);

        mHintText = (TextView)findViewById(R.id.kicksummaryHintText);

        setActionBarTitle(mHeartRate.getDate());

        mSummaryHeartGraph.setHeartRate(mHeartRate);

        // Rounds milliseconds to the nearest minute: 89,999 ms becomes 119,999 / 60000 = 1, while
        // 90,000 ms becomes 2.
        int durationMinutes = (int)((mHeartRate.getDuration() + 30000) / 60000);
        mSummaryText = Common.getKickCounterDefaultName(this, mHeartRate.getKickTimestampsCount(), durationMinutes);

        TextView summaryText = (TextView)findViewById(R.id.kickcountersummary_Label);
        summaryText.setText(mSummaryText);

        TextView averageBpmLabel = (TextView)findViewById(R.id.averageBpmLabel);

        // The label is filled only when the current layout contains it.
        if(averageBpmLabel != null) {
            String averageBpmField = getResources().getString(R.string.average_bpm_header) + " ";
            averageBpmField += mHeartRate.getAverageBPM() + " ";
            averageBpmField += getResources().getString(R.string.average_bpm);
            averageBpmLabel.setText(averageBpmField);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startWaitTimer();
    }

    public void backClicked(View view) {
        onBackPressed();
    }

    /**
     * With a due date known, the title shows the pregnancy week and day plus the time; otherwise
     * it falls back to the date and time.
     */
    private void setActionBarTitle(long timestamp) {
        long dueDate = WeekHelper.dueDate();

        String weekLabel = this.getString(R.string.trendgraph_week_short);
        String title = new String();
        // A due date of 0 is treated as not set.
        if (dueDate != 0) {
            title += WeekHelper.weekAndDayToString(timestamp, dueDate, weekLabel);
            title += " - ";
            title += DateFormat.getTimeFormat(getApplicationContext()).format(new Date(timestamp));
        }
        else {
            title += DateFormat.getDateFormat(getApplicationContext()).format(new Date(timestamp));
            title += " ";
            title += DateFormat.getTimeFormat(getApplicationContext()).format(new Date(timestamp));
        }

        TextView titleTextView = (TextView) findViewById(R.id.kickcountersummary_actionBarTitle);
        titleTextView.setText(title);
    }

    /**
     * Renders a 1920x540 image independently of the on-screen view size.
     */
    @SuppressWarnings("ConstantConditions")
    public void shareButtonClicked(View view) {
        final int w = 1920;
        final int h = 540;

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // A separate painter draws the same recording with time labels and the summary text,
        // without touching the visible graph.
        SummaryHeartGraphPainter s = new SummaryHeartGraphPainter();
        s.setHeartRate(mHeartRate);
        s.setDrawTimeLabels(true);
        // The painter needs its size before drawing, so the size is passed in here.
        s.onSizeChanged(w, h, 0, 0);
        s.setExtraText(getShareSummaryText());

        s.drawToCanvas(canvas);

        String fileName = "UnbornHeart-";

        fileName = AudioRecorder2.constructFileName(fileName, ".png");
        // Saved in the app's external files directory so that the share target can read it by file
        // URI.
        final String fileNameWhole = UHApplication.getInstance().
                getExternalFilesDir(null).getAbsolutePath() + "/" + fileName;

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileNameWhole);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        catch(Exception e) {
            DLog.log(e.getMessage());
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        File theFile = new File(fileNameWhole);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(theFile));
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_dialog_header)));
    }

    private void openFullScreenGraph() {
        Intent launchFullScreenHeartRateGraph = new Intent(this, FullScreenHeartRateGraphActivity.class);
        launchFullScreenHeartRateGraph.putExtra("com.cyveria.unbornheart.RECORDING_ID", mHeartRate.mId);
        startActivity(launchFullScreenHeartRateGraph);
    }

    public void deleteClicked(View view) {
        showDeleteDialog();
    }

    public void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.delete_recording_query));
        builder.setTitle(getResources().getString(R.string.action_delete));

        builder.setPositiveButton(getResources().getString(R.string.ok_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The row is deleted before leaving, because this screen can no longer show the
                // removed recording.
                mDb.delete(mHeartRate.getId());
                onBackPressed();
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void OnSummaryHeartGraphTap() {
        openFullScreenGraph();
    }

    /**
     * Reads the title text from the view, so it relies on setActionBarTitle having run; for
     * example it yields "title. summary header bpm unit."
     */
    private String getShareSummaryText() {
        String shareText = new String();

        TextView titleTextView = (TextView) findViewById(R.id.kickcountersummary_actionBarTitle);
        shareText += titleTextView.getText();
        shareText += ". ";

        shareText += mSummaryText + " ";

        shareText += getResources().getString(R.string.average_bpm_header) + " ";
        shareText += mHeartRate.getAverageBPM() + " ";
        shareText += getResources().getString(R.string.average_bpm) +  ".";

        return  shareText;
    }

    /**
     * Runs on each resume, so the hint becomes fully visible again and fades out five seconds
     * later.
     */
    private void startWaitTimer() {
        setTextAlpha(1.0f);
        Timer timer = new Timer();

        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // The one task has run, so the timer's thread ends.
                timer.cancel();
                // TimerTask runs on the timer's own thread, but the view may only be animated on
                // the UI thread.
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
     * A zero-length animation from a to a, kept after it ends, sets the view's alpha at once.
     */
    private void setTextAlpha(float a) {
        AlphaAnimation outAnim = new AlphaAnimation(a, a);
        outAnim.setDuration(0);
        outAnim.setFillAfter(true);
        mHintText.startAnimation(outAnim);
    }

    private void animateHintText() {
        AlphaAnimation outAnim = new AlphaAnimation(1.0f, 0.0f);
        outAnim.setDuration(FADE_INOUT_DURATION);
        // Keeping the end state leaves the hint invisible after the one-second fade instead of
        // snapping back.
        outAnim.setFillAfter(true);
        mHintText.setAnimation(outAnim);
        mHintText.startAnimation(outAnim);
    }
}
