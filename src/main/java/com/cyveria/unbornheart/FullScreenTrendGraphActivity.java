/*
 * Shows the average BPM trend of all stored recordings full screen, and a tap closes it. One point
 * per record date is placed in a date-sorted map. Week labels run from the earliest to the latest
 * date relative to the due date, or start and end at the current time when there are no records
 * but a due date is set.
 */
package com.cyveria.unbornheart;

import android.app.Activity;
import android.os.Bundle;

import com.google.analytics.tracking.android.MapBuilder;
import com.cyveria.unbornheart.data.DatabaseHandler;
import com.cyveria.unbornheart.data.HeartRate;
import com.cyveria.unbornheart.views.TrendHeartGraph;
import com.cyveria.unbornheart.views.WeekHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class FullScreenTrendGraphActivity extends Activity implements TrendHeartGraph.OnTrendHeartGraphTapListener {

    private static final String SCREEN_LABEL = "Average Trend Graph view";

    private TrendHeartGraph mTrendHeartGraph;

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

        setContentView(R.layout.fullscreentrendgraph);

        mTrendHeartGraph = (TrendHeartGraph) this.findViewById(R.id.trendGraph);

        DatabaseHandler dbHandler = DatabaseHandler.getInstance();
        dbHandler.openDatabase();
        
        // Reads every stored record rather than the file list items, so the points come straight
        // from the HeartRate rows.
        ArrayList<HeartRate> heartRates = dbHandler.getAll();

        TreeMap<Long, Integer> averages = new TreeMap<Long, Integer>();

        for (int i=0; i<heartRates.size();i++) {
            // Records sharing a date collapse to one point, and the last one read wins.
            averages.put(heartRates.get(i).getDate(),heartRates.get(i).getAverageBPM());
        }

        mTrendHeartGraph.setAverages(averages);
        if (averages.size() > 0) {
            mTrendHeartGraph.setWeeks(WeekHelper.weekLabels(averages.firstKey(), averages.lastKey(), WeekHelper.dueDate()));
        } else {
            // With neither records nor a due date, no week labels are set.
            if (WeekHelper.dueDate() != 0) {
                Date startDate = new Date();
                mTrendHeartGraph.setWeeks(WeekHelper.weekLabels(startDate.getTime(), startDate.getTime(), WeekHelper.dueDate()));
            }
        }

        mTrendHeartGraph.setTapListener(this);

        UHApplication.getTracker().set("&cd",SCREEN_LABEL);
        
    }
    
    @Override
    public void OnTrendHeartGraphTap() {
        finish();
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
}
