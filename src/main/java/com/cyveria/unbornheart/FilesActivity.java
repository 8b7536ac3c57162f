/*
 * Shows saved recordings as a list with a trend graph of each recording's average BPM above it.
 * Each time the screen resumes it opens the shared database, rebuilds the list and graph from the
 * database's file list items, and restarts a timer that fades the hint text out. A tap opens a
 * recording in the kick counter summary or the player, chosen by its type. A long press edits the
 * recording's name, saves it and rebuilds the list. A due date change recomputes the graph's week
 * labels and redraws the list, whose date text depends on the due date.
 */
package com.cyveria.unbornheart;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.MapBuilder;
import com.cyveria.unbornheart.data.DatabaseHandler;
import com.cyveria.unbornheart.data.HeartRate;
import com.cyveria.unbornheart.data.HeartRateFileListItem;
import com.cyveria.unbornheart.views.SettingsFragment;
import com.cyveria.unbornheart.views.TitlePaneLayout;
import com.cyveria.unbornheart.views.TrendHeartGraph;
import com.cyveria.unbornheart.views.WeekHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class FilesActivity extends FragmentActivity implements SettingsFragment.OnDueDateChangedListener,TrendHeartGraph.OnTrendHeartGraphTapListener {

    private static final String SCREEN_LABEL = "File List view";

    private DatabaseHandler mDb;
    private ListView mListView;
    private UHArrayAdapter mListAdapter;
    private TrendHeartGraph mTrendHeartGraph;
    private TextView mHintText;
    /**
     * Read at creation and used by UHListItem.toString to build week-and-day labels once a due
     * date is set.
     */
    private String mWeekShortString;

    private static final long   HINT_TEXT_WAIT_DURATION = 5000; // Five seconds
    private static final long   FADE_INOUT_DURATION = 1000; // one second

    @Override
    public void onStart() {
        super.onStart();

        UHApplication.getTracker().send(MapBuilder.createAppView().build());
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.files);

        mHintText = (TextView) this.findViewById(R.id.trendGraphText);

        mTrendHeartGraph = (TrendHeartGraph) this.findViewById(R.id.averageHeartGraph);
        mTrendHeartGraph.setTapListener(this);

        mWeekShortString = UHApplication.getInstance().getApplicationContext().getString(R.string.trendgraph_week_short);

        UHApplication.getTracker().set("&cd",SCREEN_LABEL);

        startService(new Intent(this,UHAudioService.class));
        TitlePaneLayout.layoutTitlePaneIfNeeded(findViewById(R.id.fileListView), 
                (Button)findViewById(R.id.files_actionBarLeftButton), 
                (TextView)findViewById(R.id.files_actionBarTitle), 
                (Button)findViewById(R.id.files_actionBarRightButton));
        
    }

    @Override
    public void onResume() {
        super.onResume();

        // A due date of zero means none is set, so the hint asks for one instead of offering to
        // open the graph.
        long dueDate = WeekHelper.dueDate();
        if (dueDate != 0) {
            mHintText.setText(R.string.trendgraph_hint_text_tap_to_open);
        } else {
            mHintText.setText(R.string.trendgraph_hint_duedate_not_set);
        }

        // The list and graph are rebuilt on every resume, so changes made on other screens show up
        // on return.
        mDb = DatabaseHandler.getInstance();
        mDb.openDatabase();
        createFileList();
        
        // Restarts the fade each time, so the hint shows for five seconds after every return to
        // this screen.
        startWaitTimer();

        AppEventsLogger.activateApp(this, getString(R.string.app_id));

    }

    public void backClicked(View v) {
        onBackPressed();
    }

    public void dueDateClicked(View v) {
        SettingsFragment newFragment = new SettingsFragment();
        newFragment.show(getSupportFragmentManager(), "dueDatePicker");
    }

    /**
     * Start timer for hint text to fade away
     * 
     */
    private void  startWaitTimer() {

        // The previous fade leaves the hint transparent because it is held by fillAfter, so the
        // alpha is set back to opaque first.
        setTextAlpha(1.0f);
        Timer timer = new Timer();
        // The task runs on the Timer's own thread, so the view work is posted back to the UI
        // thread with runOnUiThread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The one task has run, so the timer's thread ends.
                timer.cancel();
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

        // Equal start and end values with zero duration and fillAfter hold the view at a fixed
        // alpha without changing its real alpha property.
        AlphaAnimation alphaAnimation = new AlphaAnimation(f, f);
        
        alphaAnimation.setDuration(0);
        alphaAnimation.setFillAfter(true);
        mHintText.startAnimation(alphaAnimation);

    }

    /**
     * Animate the hint text - fade away
     */
    private void animateHintText() {
        // Fades from opaque to transparent over FADE_INOUT_DURATION, and fillAfter keeps the hint
        // hidden once the fade ends.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f,0f);

        alphaAnimation.setDuration(FADE_INOUT_DURATION);
        alphaAnimation.setFillAfter(true);
        mHintText.setAnimation(alphaAnimation);

        mHintText.startAnimation(alphaAnimation);

    }


    @Override
    public void onDueDateChanged(Long dueDate) {

        // Week labels span the dates of all stored records; with no records the span collapses to
        // the current time.
        ArrayList<HeartRate> heartRates = mDb.getAll();

        if (heartRates.size() > 0) {
            mTrendHeartGraph.setWeeks(WeekHelper.weekLabels(heartRates.get(heartRates.size()-1).getDate(), heartRates.get(0).getDate(), dueDate));
            mTrendHeartGraph.invalidate();
        } else {
            Date startDate = new Date();
            mTrendHeartGraph.setWeeks(WeekHelper.weekLabels(startDate.getTime(), startDate.getTime(), dueDate));
        }

        // List labels are built in UHListItem.toString from the current due date, so the list must
        // redraw to show the new week-and-day text.
        mListAdapter.notifyDataSetChanged();
        mTrendHeartGraph.invalidate();

    }

    @Override
    public void OnTrendHeartGraphTap() {

        // With no due date the trend graph has no weeks to show, so a tap opens the due date
        // picker instead of the full-screen graph.
        if (WeekHelper.dueDate() != 0) {

            Intent intent = new Intent(this, FullScreenTrendGraphActivity.class);

            startActivity(intent);

        } else {

            SettingsFragment newFragment = new SettingsFragment();
            newFragment.show(getSupportFragmentManager(), "dueDatePicker");

        }

    }

    public void backButtonClicked(View view) {

        Intent intent = new Intent(FilesActivity.this,RecordActivity.class);

        startActivity(intent);

    }


    /**
     * Creates a new adapter and sets new click listeners on every call, including after a rename.
     * This drops the old adapter's items.
     */
    private void createFileList() {

        DLog.log("createFileList start: " + System.currentTimeMillis());

        ArrayList<UHListItem> dateList = new ArrayList<UHListItem>();
        ArrayList<HeartRateFileListItem> fileList = mDb.getFileListItems();

        for (int i=0;i<fileList.size();i++) {
            HeartRateFileListItem fileListItem = fileList.get(i);
            dateList.add(new UHListItem(fileListItem.getDate(),fileListItem.getId(),fileListItem.getName(),fileListItem.getType()));
        }

        mListView = (ListView) findViewById(R.id.fileList);
        mListAdapter = new UHArrayAdapter(this,R.layout.listlayout,R.id.listLayoutText,dateList);
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position,
                    long id) {
                mListAdapter.itemClicked(position);
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                return mListAdapter.itemLongClicked(position);
            }
        });

        // A TreeMap sorts the points by date, so firstKey is the earliest recording and lastKey
        // the latest. Two recordings with the same date keep only the later one's average.
        TreeMap<Long, Integer> averages = new TreeMap<Long, Integer>();

        for (int i=0; i<fileList.size();i++) {

            averages.put(fileList.get(i).getDate(),fileList.get(i).getAverageBPM());

        }

        mTrendHeartGraph.setAverages(averages);
        if (averages.size() > 0) {
            // For example, recordings dated in weeks 20 and 24 give labels spanning those weeks,
            // measured against the due date.
            mTrendHeartGraph.setWeeks(WeekHelper.weekLabels(averages.firstKey(), averages.lastKey(), WeekHelper.dueDate()));
        } else {
            // With no recordings and no due date, setWeeks is skipped and the graph keeps whatever
            // weeks it already had.
            if (WeekHelper.dueDate() != 0) {
                Date startDate = new Date();
                mTrendHeartGraph.setWeeks(WeekHelper.weekLabels(startDate.getTime(), startDate.getTime(), WeekHelper.dueDate()));
            }
        }

        mTrendHeartGraph.invalidate();

        DLog.log("createFileList end: " + System.currentTimeMillis());

    }

    /**
     * Keeps its own reference to the list passed to ArrayAdapter, so items and getItem read the
     * same entries.
     */
    public 	class UHArrayAdapter extends ArrayAdapter<UHListItem> {

        private List<UHListItem> items;

        public UHArrayAdapter(Context context, int resource,
                int textViewResourceId, List<UHListItem> objects) {
            super(context, resource, textViewResourceId, objects);
            this.items = objects;
        }

        /**
         * The recording's id travels as an extra under the RECORDING_ID key, which the target
         * activity reads to load it.
         */
        public void itemClicked(int position) {
            // 2001 marks a kick counter recording
            if (items.get(position).getType() == 2001) {
                Intent intent = new Intent(FilesActivity.this,KickCounterSummaryActivity.class);
                intent.putExtra("com.cyveria.unbornheart.RECORDING_ID", items.get(position).id());
                startActivity(intent);
            } else {
                Intent intent = new Intent(FilesActivity.this,PlayerActivity.class);
                intent.putExtra("com.cyveria.unbornheart.RECORDING_ID", this.getItem(position).id());
                startActivity(intent);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // Reuses a recycled row when the ListView supplies one and inflates a new row only
            // when needed.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.listlayout, null);
            }

            UHListItem item = items.get(position);
            if (item != null) {

                ImageView backgroundImage = (ImageView) view.findViewById(R.id.helpBackground);

                // The same type code that picks the target activity on a tap picks the foot or
                // heart icon here.
                if (item.getType() == 2001) {
                    backgroundImage.setImageResource(R.drawable.foot_44);
                } else {
                    backgroundImage.setImageResource(R.drawable.heart_44);
                }

                TextView listItemText = (TextView)view.findViewById(R.id.listLayoutText);
                TextView listItemTextLine2 = (TextView)view.findViewById(R.id.listLayoutTextLine2);

                listItemText.setText(item.toString());

                // INVISIBLE rather than GONE keeps the second line's space, so rows with and
                // without a name have the same height.
                if (item.getName() != null) {
                    listItemTextLine2.setText(item.getName());
                    listItemTextLine2.setVisibility(View.VISIBLE);
                } else {
                    listItemTextLine2.setVisibility(View.INVISIBLE);
                }

            }

            return view;
        }

        /**
         * Looks the record up by id so the saved name belongs to the full HeartRate, not just the
         * list item.
         */
        public boolean itemLongClicked(int position) {

            final int id = this.getItem(position).mId;
            final HeartRate hr = mDb.findById(id);

            final Dialog dialog = new Dialog(getContext());
            dialog.setTitle(getString(R.string.add_comment_text));
            dialog.setCancelable(true);

            LinearLayout linear = new LinearLayout(getContext());
            linear.setOrientation(LinearLayout.VERTICAL);

            final EditText editPtr = new EditText(getContext());
            editPtr.setPadding(12, 12, 12, 12);
            editPtr.setGravity(Gravity.CENTER_HORIZONTAL);
            editPtr.setTextSize(16);
            // The field starts with the current name so an existing name can be edited rather than
            // retyped.
            if (hr.getName() != null) {
                editPtr.setText(hr.getName());
            }

            linear.addView(editPtr);

            LinearLayout buttons = new LinearLayout(getContext());
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

            Button okButton = new Button(getContext());
            okButton.setText(getString(R.string.ok_text));
            okButton.setGravity(Gravity.LEFT);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String comment = editPtr.getText().toString();
                    hr.setName(comment);
                    mDb.save(hr);
                    // Rebuilding the list makes the new name appear at once. The dialog is
                    // dismissed after the save.
                    createFileList();
                    dialog.dismiss();
                }
            });
            buttons.addView(okButton);

            Button cancelButton = new Button(getContext());
            cancelButton.setText(getString(R.string.cancel));
            cancelButton.setGravity(Gravity.RIGHT);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            buttons.addView(cancelButton);

            linear.addView(buttons);

            dialog.setContentView(linear);
            dialog.show();

            // Returning true consumes the long press, so the ListView does not also deliver an
            // item click that would open the recording.
            return true;
        }
    }

    public class UHListItem {

        /**
         * Time in epoch milliseconds, as passed to Date and compared with the due date.
         */
        private long mDate;
        private String mName;
        private Integer mId;
        private int mType;

        public UHListItem(long date,Integer id,String name,int type) {
            this.mDate = date;
            mId = id;
            mName = name;
            mType = type;
        }

        public Integer id() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public int getType() {
            return mType;
        }

        @Override
        public String toString() {

            String sStr;
            // The due date is read on every call, so labels follow a due date change once the
            // adapter redraws.
            long dueDate = WeekHelper.dueDate();

            if (dueDate != 0) {
                // With a due date the label shows pregnancy week and day plus the clock time, for
                // example a week label followed by " - " and the time.
                sStr = WeekHelper.weekAndDayToString(mDate, dueDate,mWeekShortString);
                sStr += " - ";
                sStr += DateFormat.getTimeFormat(getApplicationContext()).format(new Date(mDate));
            } else {
                // Without a due date the label falls back to the device's locale date and time
                // formats, separated by a space.
                sStr = DateFormat.getDateFormat(getApplicationContext()).format(new Date(mDate));
                sStr += " ";
                sStr += DateFormat.getTimeFormat(getApplicationContext()).format(new Date(mDate));
            }

            return sStr;
        }
    }
}
