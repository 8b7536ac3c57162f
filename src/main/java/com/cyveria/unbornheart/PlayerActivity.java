/*
 * Plays back one stored heart rate recording, chosen by the id in the launching intent, and lets
 * the user share it through SoundCloud or delete it. onCreate loads the record and wires the
 * views, while onResume builds a fresh MediaPlayer and onPause releases it, so every player call
 * in between relies on that pairing. During playback a PlayTimer thread wakes once a second and
 * posts a callback to the UI thread that advances the elapsed label and seek bar. Sharing runs
 * through dialogs, then SoundCloudInterface login and upload, whose observer callbacks post their
 * UI work with runOnUiThread; after an upload a ShareTimer waits ten seconds before opening the
 * share chooser. A headset broadcast receiver sets a flag that gates a warning shown once,
 * remembered in shared preferences.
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
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.google.analytics.tracking.android.MapBuilder;
import com.cyveria.unbornheart.data.Common;
import com.cyveria.unbornheart.data.DatabaseHandler;
import com.cyveria.unbornheart.data.HeartRate;
import com.cyveria.unbornheart.views.AppRater;
import com.cyveria.unbornheart.views.SummaryHeartGraph;
import com.cyveria.unbornheart.views.WeekHelper;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the in-app player for playing back a heart rate recording, as well as a starting point for uploading to SoundCloud.
 */

public class PlayerActivity extends Activity implements SoundCloudObserver, SummaryHeartGraph.OnSummaryHeartGraphTapListener {

	/**
	 * Recordings longer than this many whole seconds set mExceedsShareDuration in prepareToPlay,
	 * and shareButtonClicked then shows a note instead of offering an upload.
	 */
	private static final int MAX_SHARE_DURATION_SECONDS = 120;

	private static final String SCREEN_LABEL = "Summary view";
	private HeartRate mHeartRate;
	private ImageButton mPlayButton;
	private MediaPlayer mPlayer;
	private PlayTimer mTimer;
	private ShareTimer mShareTimer;
	/**
	 * Counted by PlayTimer ticks rather than read back from the player; stop() resets it to 0 and
	 * a user drag on the seek bar recomputes it from the seek position.
	 */
	private int mElapsedSeconds;
	private TextView mElapsedLabel;
	private TextView mDurationLabel;
	private ProgressBar mUploadProgress;
	private TextView mUploadText;
	private Button mShareButton;
	private SeekBar mSeekBar;
	/**
	 * Written by SystemMonitor on headset plug broadcasts and read by startToPlay to decide
	 * whether the warning dialog replaces playback.
	 */
	private boolean mDisplayHeadsetWarning;
	private SystemMonitor mSystemMonitor;
	private boolean mExceedsShareDuration;
	private SoundCloudInterface mSoundCloud;

	private TextView mHintText;
	private SummaryHeartGraph	mSummaryHeartGraph;

	private static final long HINT_TEXT_WAIT_DURATION = 5000;
	private static final long FADE_INOUT_DURATION = 1000;

	private DatabaseHandler mDb;

	/**
	 * Stored in the "unbornheart" shared preferences; once true, startToPlay no longer shows the
	 * headset warning.
	 */
	private static final String HEADSET_DISMISSED_KEY = "HEADSET_DISMISSED";	// dismissed headset disconnect warning message.

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.player);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// The full-screen graph is opened with the same extra key, so both activities address the
		// record by this id.
		int heartRateId = extras.getInt("com.cyveria.unbornheart.RECORDING_ID");

		mDb = DatabaseHandler.getInstance();
		mDb.openDatabase();
		mHeartRate = mDb.findById(heartRateId);

		mShareButton = (Button)findViewById(R.id.shareButton);
		mHintText = (TextView)findViewById(R.id.summaryHintText);

		mDurationLabel = (TextView)findViewById(R.id.durationLabel);
		mElapsedLabel = (TextView)findViewById(R.id.elapsedLabel);
		mPlayButton = (ImageButton)findViewById(R.id.playButton);
		mSeekBar = (SeekBar)findViewById(R.id.playerSeekBar);
		// The seek bar works in percent from 0 to 100: onProgressChanged maps a percent to
		// milliseconds, and the tick callback maps elapsed seconds back to a percent.
		mSeekBar.setMax(100);
		mSeekBar.setProgress(0);

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Restarts the tick thread that onStartTrackingTouch interrupted, but only if the
				// player kept playing during the drag.
				if (mPlayer.isPlaying()) {
					mTimer = new PlayTimer(new Runnable() {

						@Override
						public void run() {
							mElapsedSeconds++;
							mElapsedLabel.setText(Common.formatTimeInSeconds(mElapsedSeconds));

							// Integer division truncates the duration, so 90 500 ms counts as 90
							// s; at 45 elapsed seconds progress is 45 / 90 * 100 = 50.
							int totalSeconds = mPlayer.getDuration()/1000;
							double progress = ((double)mElapsedSeconds / (double)totalSeconds) * 100;
							mSeekBar.setProgress((int)progress);
						}
					});
					mTimer.start();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Ticking pauses during a drag so the callback does not move the thumb away from
				// where the user is dragging it.
				if (mPlayer.isPlaying()) {
					if (mTimer != null) {
						mTimer.interrupt();
						mTimer = null;	
					}
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {

				// Only user drags seek the player; the tick callback's setProgress calls arrive
				// with fromUser false, so they never trigger a seek.
				if (fromUser) {
					int duration = mPlayer.getDuration();
					// MediaPlayer reports -1 when no duration is available, in which case no seek
					// happens and the elapsed label keeps its old value.
					if (duration != -1) {
						// Example: progress 25 on a 120 000 ms recording seeks to 30 000 ms and
						// sets the elapsed count to 30 seconds.
						double seekPosition = ((double)progress / 100D) * duration;
						mPlayer.seekTo((int) seekPosition);
						mElapsedSeconds = (int)(seekPosition/1000);
						mElapsedLabel.setText(Common.formatTimeInSeconds(mElapsedSeconds));						
					}
					else {
						DLog.log("duration = -1");
					}
					mElapsedLabel.setText(Common.formatTimeInSeconds(mElapsedSeconds));
				}
			}
		});

		mUploadProgress = (ProgressBar)findViewById(R.id.uploadProgressBar);
		mUploadProgress.setVisibility(View.INVISIBLE);

		mUploadText = (TextView)findViewById(R.id.uploadProgressText);
		mUploadText.setVisibility(View.INVISIBLE);

		mSummaryHeartGraph = (SummaryHeartGraph)findViewById(R.id.summaryHeartGraph);
		// Taps on the graph come back through OnSummaryHeartGraphTap, which opens the full-screen
		// graph.
		mSummaryHeartGraph.setHeartRate(mHeartRate);
		mSummaryHeartGraph.setTapListener(this);

		setActionBarTitle(mHeartRate.getDate());

		mSoundCloud = new SoundCloudInterface(this);

		// Sets the Google Analytics screen name before onStart sends its app view hit, so that hit
		// carries this label.
		UHApplication.getTracker().set("&cd", SCREEN_LABEL);

		// Check for headphone plug status.
		mDisplayHeadsetWarning = false;
		// Registered for headset plug broadcasts in onResume and unregistered in onPause.
		mSystemMonitor = new SystemMonitor();

		TextView averageBpmLabel;
		averageBpmLabel = (TextView)findViewById(R.id.averageBpmLabel);
		// The label is looked up with a null check, so layouts without it simply skip the average
		// BPM text.
		if (averageBpmLabel != null) {
			String bpmText = getResources().getString(R.string.average_bpm_header) + " ";
			bpmText += mHeartRate.getAverageBPM();
			bpmText += " ";
			bpmText += getResources().getString(R.string.average_bpm);

			averageBpmLabel.setText(bpmText);
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// Fire off a Google Analytics hit
		UHApplication.getTracker().send(MapBuilder.createAppView().build());
	}

	@Override
	public void onStop() {
		super.onStop();

		DLog.log("onStop() - Stopping background threads, if any.");
		// Background SoundCloud tasks are cancelled here as well as in onPause.
		mSoundCloud.cancelTasks();
	}

	@Override
	public void onPause() {
		// Matches the registration in onResume, so the receiver is registered only while the
		// activity is in the foreground.
		unregisterReceiver(mSystemMonitor);
		super.onPause();
		// Stopping before release clears the keep-screen-on flag and interrupts the tick thread,
		// which would otherwise keep posting callbacks that use the nulled player.
		if (mPlayer.isPlaying())
			stop();

		/* we want to get rid of those resource-consuming threads! */
		DLog.log("onPause() - Cancelling async tasks, if any.");
		mSoundCloud.cancelTasks();

		mPlayer.release(); // we'll create a new player later.
		mPlayer = null;

		// An upload cut short by cancelTasks would otherwise leave the progress bar showing and
		// the share button disabled.
		resetUI();
	}

	@Override
	public void onResume() {
		super.onResume();

		registerReceiver(mSystemMonitor, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		AppEventsLogger.activateApp(this, getString(R.string.app_id));

		// A fresh player is created on every resume because onPause() releases and nulls the
		// previous one. The recording is read again, because the background conversion may have
		// replaced its file since; the converted file is preferred over the raw one when it exists.
		mHeartRate = mDb.findById(mHeartRate.getId());
		mPlayer = new MediaPlayer();
		// Play stays off unless prepareToPlay() readies the player, so a missing or unreadable
		// file gives no dead player.
		mPlayButton.setEnabled(false);
		try {
			if (mHeartRate.getConvertedFileName() != null) {
				mPlayer.setDataSource(mHeartRate.getConvertedFileName());
				DLog.log("Player data source: " + mHeartRate.getConvertedFileName());
			}
			else {
				mPlayer.setDataSource(mHeartRate.getFileName());
				DLog.log("Player data source: " + mHeartRate.getFileName());
			}

			// prepare() runs synchronously here, so the duration label and share limit are known
			// before any play press.
			prepareToPlay();

			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer player, int what, int extra) {
					handleMediaPlayerError(player, what, extra);
					// Returning true marks the error as handled, so MediaPlayer does not follow it
					// with a call to the completion listener.
					return true;
				}
			});

			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer player) {
					// stop() rewinds the player and resets the seek bar and elapsed label, ready
					// for the next play press.
					stop();
					mPlayButton.setImageResource(R.drawable.play_selector);
				}
			});
		}
		catch (Exception e) {
			DLog.log("setDataSource() failed.");
		}

		AppRater.handleEvents(this);

		// The hint text is shown fully opaque on each resume and faded out after
		// HINT_TEXT_WAIT_DURATION.
		startWaitTimer();
	}

	/**
	 * Builds the title from the recording timestamp: week and day of pregnancy plus the time when
	 * a due date is known, otherwise the locale's date and time.
	 */
	private void setActionBarTitle(long date) {
		String actionBarTitle;

		long dueDate = WeekHelper.dueDate();
		String delimiter = " - ";
		String weekAndDay = getString(R.string.trendgraph_week_short);

		actionBarTitle = new String();
		// A due date of 0 takes the plain date branch, since no week can be computed from it.
		if (dueDate != 0) {
			String dateStr = WeekHelper.weekAndDayToString(date, dueDate, weekAndDay);
			actionBarTitle += dateStr;
			actionBarTitle += delimiter;
			actionBarTitle += DateFormat.getTimeFormat(getApplicationContext()).format(new java.util.Date(date));
		}
		else {

			actionBarTitle += DateFormat.getDateFormat(getApplicationContext()).format(new java.util.Date(date));
			actionBarTitle += " ";
			actionBarTitle += DateFormat.getTimeFormat(getApplicationContext()).format(new java.util.Date(date));
		}

		TextView tv = (TextView)findViewById(R.id.player_actionBarTitle);
		tv.setText(actionBarTitle);
	}

	private void resetUI() {

		mUploadProgress.setVisibility(View.INVISIBLE);
		mUploadText.setVisibility(View.INVISIBLE);
		mUploadText.setText("");
		mShareButton.setEnabled(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result on to the Facebook session so that its login flow, started from this
		// activity, can finish.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * Only logs; the listener at onError still returns true, so playback state is left as it was.
	 */
	public void handleMediaPlayerError(MediaPlayer player, int what, int extra) {
		DLog.log("MediaPlayer ERROR");
	}

	public void playButtonClicked(View view) {

		if (mPlayer.isPlaying()) {
			stop();
		}
		else {
			// Keeps the screen on during playback; stop() clears the flag again.
			getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
			startToPlay();
		}
	}

	public void backClicked(View view) {
		onBackPressed();
	}

	public void deleteClicked(View view) {	
		showDeleteDialog();
	}

	public void startToPlay() {
		// When the warning is due, this press only shows the dialog and records the dismissal; the
		// user must press play again to hear the recording.
		if ((mDisplayHeadsetWarning == true) && (headsetWarningDismissed() == false)) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setMessage(getResources().getString(R.string.play_sample_disconnect_doppler));
			dialogBuilder.setTitle(getResources().getString(R.string.note_text));
			dialogBuilder.setPositiveButton(getResources().getString(R.string.ok_text), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog alertDialog = dialogBuilder.create();
			alertDialog.show();
			mDisplayHeadsetWarning = false;
			dismissHeadsetWarning();
		} else {
			mPlayer.start();
			mPlayButton.setImageResource(R.drawable.stop_selector);
			// Ticks once a second on its own thread, posting this callback to the UI thread to
			// update the elapsed label and seek bar.
			mTimer = new PlayTimer(new Runnable() {

				@Override
				public void run() {
					mElapsedSeconds++;
					mElapsedLabel.setText(Common.formatTimeInSeconds(mElapsedSeconds));

					int totalSeconds = mPlayer.getDuration()/1000;
					double progress = ((double)mElapsedSeconds / (double)totalSeconds) * 100;
					mSeekBar.setProgress((int)progress);
				}
			});
			mTimer.start();
		}
	}

	/**
	 * Pauses and rewinds instead of calling MediaPlayer.stop(), so the player stays prepared and
	 * the next start() needs no new prepare().
	 */
	public void stop() {
		getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		mPlayer.pause();
		mPlayButton.setImageResource(R.drawable.play_selector);
		mPlayer.seekTo(0);
		mSeekBar.setProgress(0);
		// The timer is cleared while the seek bar is being dragged
		if (mTimer != null) {
			mTimer.interrupt();
			mTimer = null;
		}
		mElapsedLabel.setText(getResources().getString(R.string.time_zero));
		mElapsedSeconds = 0;
	}

	/**
	 * Play is enabled only once prepare() succeeds, so a file that cannot be prepared leaves the
	 * button disabled.
	 */
	public void prepareToPlay() {
		try {
			mPlayer.prepare();
			mPlayButton.setEnabled(true);

			// Example: a 150 000 ms recording gives 150 seconds, which exceeds 120 and blocks
			// sharing.
			int totalSeconds = mPlayer.getDuration()/1000;
			mDurationLabel.setText(Common.formatTimeInSeconds(totalSeconds));

			if (totalSeconds > MAX_SHARE_DURATION_SECONDS)
				mExceedsShareDuration = true;			
		}
		catch (Exception e) {
			DLog.log("MediaPlayer failed.");
		}
	}

	public void shareButtonClicked(View view) {
		// Long recordings stop here with a note and are never uploaded.
		if (mExceedsShareDuration) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setMessage(getResources().getString(R.string.max_duration_exceeded));
			dialogBuilder.setTitle(getResources().getString(R.string.note_text));
			dialogBuilder.setPositiveButton(getResources().getString(R.string.ok_text), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alertDialog = dialogBuilder.create();
			alertDialog.show();
			return;
		}
		// Without a stored permalink the user confirms an upload first; with one, the stored link
		// is shared at once, skipping login, upload and the wait.
		if (mHeartRate.getPermaLinkURL() == null) {

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setMessage(getResources().getString(R.string.upload_file_query));
			dialogBuilder.setTitle(getResources().getString(R.string.share_text));
			dialogBuilder.setPositiveButton(getResources().getString(R.string.ok_text), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mShareButton.setEnabled(false);

					mUploadText.setText(getResources().getString(R.string.logging_in));
					mUploadProgress.setVisibility(View.VISIBLE);
					mUploadText.setVisibility(View.VISIBLE);
					// The outcome arrives through loginComplete on success or onError on failure.
					mSoundCloud.login();
				}
			});

			dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog alertDialog = dialogBuilder.create();
			alertDialog.show();
		}
		else {
			shareTimerFinished();
		}
	}

	@Override
	public void loginComplete() {

		final Context context = this;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mUploadText.setText(getResources().getString(R.string.uploading));

				//we need to reload the heart rate object
				int id = mHeartRate.getId();
				// The record is read again because the background conversion may have named a
				// converted file since it was loaded.
				mDb = DatabaseHandler.getInstance();
				mDb.openDatabase();
				mHeartRate = mDb.findById(id);

				String fileName = mHeartRate.getConvertedFileName();
				// Only the converted file is uploaded, so while conversion is unfinished the user
				// gets a note and the upload UI is reset.
				if (fileName == null) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
					dialogBuilder.setMessage(getResources().getString(R.string.converting_note));
					dialogBuilder.setTitle(getResources().getString(R.string.note_text));
					dialogBuilder.setPositiveButton(getResources().getString(R.string.ok_text), new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = dialogBuilder.create();
					alertDialog.show();
					resetUI();
					return;
				} else {
					mSoundCloud.upload(fileName);
				}
			}
		});
	}

	@Override
	public void onError() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				showSoundcloudLoginFailedDialog();
				resetUI();
			}
		});
	}

	@Override
	public void uploadComplete(String permaLink, boolean skipProcessing) {

		DLog.log("Upload complete.");
		DatabaseHandler db = DatabaseHandler.getInstance();
		db.openDatabase();
		mHeartRate.setPermaLinkURL(permaLink);
		// Saving the permalink means a later share press skips the upload and goes straight to the
		// chooser.
		if (db.save(mHeartRate)) {
			DLog.log("PermaLink URL was saved in database.");
		}

		// With skipProcessing set, only the link is saved; no wait runs and no chooser opens from
		// this path.
		if (skipProcessing)
			return;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				mUploadText.setText(getResources().getString(R.string.processing));
				// Shows the processing text and waits ten seconds on a separate thread before
				// opening the share chooser.
				mShareTimer = new ShareTimer();
				mShareTimer.start();
			}
		});

	}

	/**
	 * Resets the upload UI and offers the permalink as plain text through the system chooser; it
	 * is reached after the ShareTimer wait or directly when a link is already stored.
	 */
	public void shareTimerFinished() {
		resetUI();
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_TEXT, mHeartRate.getPermaLinkURL());
		i.setType("text/plain");
		startActivity(Intent.createChooser(i, getResources().getString(R.string.share_dialog_header)));
	}

	/**
	 * Repeats sleep-then-post until interrupted; an interrupt that arrives while a callback is
	 * being posted is still seen, because the next sleep throws at once while the interrupt flag
	 * is set.
	 */
	public class PlayTimer extends Thread {

		private final long SLEEP_TIME = 1000;
		private Runnable mUICallback;

		public PlayTimer(Runnable UICallback) {
			mUICallback = UICallback;
		}

		@Override
		public void run() {

			while (true) {

				try {
					sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					return;
				}

				runOnUiThread(mUICallback);

			}
		}
	}

	/**
	 * Waits once for SLEEP_TIME, then posts shareTimerFinished to the UI thread; an interrupt
	 * during the wait ends it without sharing.
	 */
	public class ShareTimer extends Thread {

		private final long SLEEP_TIME = 10000;

		public ShareTimer() {

		}

		@Override
		public void run() {

				try {
					sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					return;
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						shareTimerFinished();
					}
				});
		}
	}

	public void showDeleteDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setMessage(getResources().getString(R.string.delete_recording_query));
		dialogBuilder.setTitle(getResources().getString(R.string.action_delete));

		dialogBuilder.setPositiveButton(getResources().getString(R.string.ok_text), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Files are removed only after the database row is deleted successfully. The
				// recording is read again, because the background conversion may have named a
				// converted file since; it and the original recording are each deleted when named.
				mHeartRate = mDb.findById(mHeartRate.getId());
				if (mDb.delete(mHeartRate.getId())) {
					if (mHeartRate.getConvertedFileName() != null) {
						File file = new File(mHeartRate.getConvertedFileName());
						file.delete();
					}

					if (mHeartRate.getFileName() != null) {
						File file = new File(mHeartRate.getFileName());
						file.delete();
					}

					// The recording is gone, so the player closes; if the database delete fails,
					// the dialog only closes and nothing is removed.
					onBackPressed();
				}
				dialog.dismiss();
			}
		});

		dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	public void showSoundcloudLoginFailedDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setMessage(getResources().getString(R.string.soundcloud_login_failed));
		dialogBuilder.setTitle(getResources().getString(R.string.error_text));

		dialogBuilder.setPositiveButton(getResources().getString(R.string.ok_text), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Tracks whether a headset with a microphone is plugged in, for the warning in startToPlay.
	 */
	public class SystemMonitor extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

				Bundle extras = intent.getExtras();
				// getInt returns 0 for a missing key, so a broadcast without these extras counts
				// as unplugged.
				int state = extras.getInt("state");
				int microphone = extras.getInt("microphone");

				// Device is plugged in and has a microphone.
				if ((state == 1) && (microphone == 1)) {
					mDisplayHeadsetWarning = true;
				}
				else {
					mDisplayHeadsetWarning = false;
				}
			}
		}
	}

	private boolean headsetWarningDismissed() {
		// Reads the same preferences file and key that dismissHeadsetWarning writes.
		SharedPreferences prefs = UHApplication.getInstance().getSharedPreferences("unbornheart", Context.MODE_PRIVATE);
		return prefs.getBoolean(HEADSET_DISMISSED_KEY, false);
	}

	private void dismissHeadsetWarning() {
		SharedPreferences prefs = UHApplication.getInstance().getSharedPreferences("unbornheart", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(HEADSET_DISMISSED_KEY, true);
		// apply() writes to disk in the background but updates the in-memory preferences at once,
		// so the next headsetWarningDismissed call already sees true.
		editor.apply();
	}

	@Override
	public void OnSummaryHeartGraphTap() {
		
		openFullScreenGraph();
	}
	
	private void openFullScreenGraph() {

		Intent intent;

		intent = new Intent(this, FullScreenHeartRateGraphActivity.class);
		// Uses the same extra key that onCreate reads, so the full-screen graph loads the same
		// record.
		intent.putExtra("com.cyveria.unbornheart.RECORDING_ID", mHeartRate.mId);
		startActivity(intent);
	}

	private void startWaitTimer() {

		// A fade from an earlier resume leaves the hint invisible because of fillAfter, so opacity
		// is restored before the new wait starts.
		setTextAlpha(1);
		Timer timer;
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// The one task has run, so the timer's thread ends.
				timer.cancel();
				PlayerActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						animateHintText();						
					}
				});
			}
		}, HINT_TEXT_WAIT_DURATION);
	}

	private void setTextAlpha(float to) {

		// A zero-length animation whose start and end alpha are equal, with fillAfter, holds the
		// view at that alpha until another animation replaces it.
		AlphaAnimation anim = new AlphaAnimation(to, to);
		anim.setDuration(0);
		anim.setFillAfter(true);
		mHintText.startAnimation(anim);
	}

	private void animateHintText() {

		// Fades the hint from opaque to invisible over FADE_INOUT_DURATION, and fillAfter keeps it
		// invisible after the fade ends.
		AlphaAnimation anim = new AlphaAnimation(1, 0);
		anim.setDuration(FADE_INOUT_DURATION);
		anim.setFillAfter(true);
		mHintText.setAnimation(anim);
		mHintText.startAnimation(anim);
	}

	// Provides a Context to the observer interfaces
	@Override
	public Context getContext() {
		return this;
	}
}
