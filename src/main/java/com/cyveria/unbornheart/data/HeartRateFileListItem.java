/*
 * Carries the five columns DatabaseHandler.getFileListItems reads for each recording in a list,
 * without the beat, kick and heart-rate arrays that a full HeartRate holds.
 */
package com.cyveria.unbornheart.data;

public class HeartRateFileListItem {

    private int mAverageBPM;
    private long mDate;
    private String mName;
    private int mType;
    /**
     * Stays -1 until set from the row id.
     */
    public int mId = -1;

    public int getId() {
        return mId;
    }

    public void setId( int id ) {
        mId = id;
    }

    public void setType( int type ) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public int getAverageBPM() {
        return mAverageBPM;
    }

    public void setAverageBPM( int averageBPM ) {
        mAverageBPM = averageBPM;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate( long date ) {
        mDate = date;
    }

    public void setName( String name ) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
