/*
 * Holds one recording: the metadata DatabaseHandler persists, the accepted beat and kick
 * timestamps, and a per-second heart-rate series. Beats enter through addPeakTimestamp, which
 * keeps them ascending and at least 200 ms apart. calculateBPM measures the intervals between
 * recent beats, and calculateBpmGraph samples it once a second over the recording into mFHRData.
 * calculateAverageBPM then averages the non-zero samples, so start time and duration must be set
 * before the graph is built, and the graph before the average.
 */
package com.cyveria.unbornheart.data;

import com.cyveria.unbornheart.DLog;

import java.util.ArrayList;

public class HeartRate {

    /**
     * A new beat is accepted only if it is more than this many ms after the previous accepted
     * beat.
     */
    private final int kIgnoreBeatTimeInterval = 199;
    private final double kMinuteInSeconds = 60.0;
    /**
     * Upper limit in ms for the spread of beat intervals; a reading counts only below it, compared
     * after truncation to int.
     */
    private final double kStandardDeviationMax = 150.0;
    /**
     * Inclusive range a computed bpm must fall within to be reported; outside it, 0 is returned.
     */
    private final int kMaxBpm = 220;
    private final int kMinBpm = 40;
    private int mAverageBPM;
    private ArrayList<Long> mBeatTimestamps = new ArrayList<Long>();
    private ArrayList<Long> mKickTimestamps = new ArrayList<Long>();
    private long mStartTime;
    private long mDate;
    private long mDuration;
    private ArrayList<Integer> mFHRData = new ArrayList<Integer>();
    private String mFileName;
    private String mConvertedFileName;
    private String mPermaLinkURL;
    private String mName;
    private int mType;

    /**
     * -1 marks an object not yet stored; DatabaseHandler.save inserts it and replaces this value
     * with the row id.
     */
    public int mId = -1;

    private long mBpmCalculationInterval = 3000; // look back 3 seconds
    private long mBpmPeakSearchInterval = mBpmCalculationInterval * 2; // look back 6 seconds to find a peak

    public int getId() {
        return mId;
    }

    public void setId( int id ) {
        mId = id;
    }

    public int getAverageBPM() {
        return mAverageBPM;
    }

    public void setAverageBPM( int averageBPM ) {
        mAverageBPM = averageBPM;
    }

    public ArrayList<Long> getBeatTimestamps() {
        return mBeatTimestamps;
    }

    public void setBeatTimestamps( ArrayList<Long> timestamps ) {
        mBeatTimestamps = timestamps;
    }

    /**
     * The first beat is always accepted. After an accepted beat at 1000, 1199 is rejected and 1200
     * is accepted. Timestamps are assumed to arrive in increasing order, which the binary search
     * in getTimestampIndexLessThan relies on.
     */
    public Boolean addPeakTimestamp( long timestamp ) {
        Boolean result = true;

        if ( mBeatTimestamps.size() > 0 ) {
            if ( mBeatTimestamps.get( mBeatTimestamps.size() - 1 ).longValue() + kIgnoreBeatTimeInterval < timestamp ) {
                mBeatTimestamps.add( timestamp );
            } else {
                result = false; // beat is too close to the previous beat
            }
        } else {
            mBeatTimestamps.add( timestamp );
        }

        return result;
    }

    public ArrayList<Long> getKickTimestamps() {
        return mKickTimestamps;
    }

    public int getKickTimestampsCount() {
        return mKickTimestamps.size();
    }

    public void setKickTimestamps( ArrayList<Long> timestamps ) {
        mKickTimestamps = timestamps;
    }

    public void addKickTimestamp( long timestampOfKick ) {
        mKickTimestamps.add( timestampOfKick );
    }

    /**
     * Returns 0 when there are fewer than three beats. Otherwise it takes the latest beat at or
     * before currentTimestamp, provided it lies within the last 6 s, and measures the beats in the
     * 3 s ending at that beat. A result of 0 also means no valid reading.
     */
    public int calculateBPM( long currentTimestamp ) {
        int bpm = 0;

        if ( mBeatTimestamps.size() >= 3 ) {
            bpm = calculateBPM( currentTimestamp - mBpmPeakSearchInterval, currentTimestamp, mBpmCalculationInterval );
        }

        return bpm;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime( long startTime ) {
        mStartTime = startTime;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate( long date ) {
        mDate = date;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration( long duration ) {
        mDuration = duration;
    }

    public ArrayList<Integer> getHeartRateData() {
        return mFHRData;
    }

    /**
     * Starts from 120, so the result never exceeds 120. An empty series, or one whose values are
     * all above 120, gives 120; [130, 110] gives 110.
     */
    public int getMinHeartRateValue() {
        int min = 120;
        for ( int i = 0; i < mFHRData.size(); i++ ) {
            if ( mFHRData.get( i ).intValue() < min ) {
                min = mFHRData.get( i ).intValue();
            }
        }
        return min;
    }

    public void setHeartRateData( ArrayList<Integer> heartRateData ) {
        mFHRData = heartRateData;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName( String filename ) {
        mFileName = filename;
    }

    public String getConvertedFileName() {
        return mConvertedFileName;
    }

    public void setConvertedFileName( String filename ) {
        mConvertedFileName = filename;
    }

    public String getPermaLinkURL() {
        return mPermaLinkURL;
    }

    public void setPermaLinkURL( String permaLinkURL ) {
        mPermaLinkURL = permaLinkURL;
    }

    public void setName( String name ) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setType( int type ) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    /**
     * Appends one value per second from mStartTime to mStartTime + mDuration + 1000 inclusive, so
     * a 5000 ms recording adds 7 values. Existing values are kept, not cleared, and nothing
     * happens when there are no beats.
     */
    public void calculateBpmGraph() {
        DLog.log( "calculateBpmGraph start" );
        if ( mBeatTimestamps.size() > 0 ) {
            long interval = 1000;
            long endTime = mStartTime + mDuration + interval;
            long time = mStartTime;
            int bpm = 0;
            while ( time <= endTime ) {
                bpm = calculateBPM( time );
                mFHRData.add( bpm );
                time += interval;
            }
        }
        DLog.log( "calculateBpmGraph stop " + mFHRData.size() );
    }

    /**
     * Integer mean of the non-zero samples, truncated: [0, 120, 131, 0] gives 125. A series that
     * is empty or all zero gives 0.
     */
    public void calculateAverageBPM() {
        mAverageBPM = 0;
        int count = 0;

        for ( int i = 0; i < mFHRData.size(); i++ ) {
            int bpm = mFHRData.get( i );
            if ( bpm > 0 ) {
                mAverageBPM += bpm;
                ++count;
            }
        }

        if ( count > 0 ) {
            mAverageBPM = mAverageBPM / count;
        } else {
            mAverageBPM = 0;
        }
    }

    // Private Methods

    private double average( ArrayList<Long> timestamps ) {
        int size = timestamps.size();
        double total = 0;

        if ( size > 0 ) {
            for ( int i = 0; i < size; i++ ) {
                total += timestamps.get( i ).doubleValue();
            }
            total /= size;
        }

        return total;
    }

    /**
     * Population standard deviation, dividing by n; fewer than two values gives 0.
     */
    private double standardDeviation( ArrayList<Long> timestamps ) {
        int size = timestamps.size();
        double standardDeviation = 0.0;

        if ( size > 1 ) {
            double mean = average( timestamps );
            double sumStdDev = 0.0;
            for ( int i = 0; i < size; i++ ) {
                double value = timestamps.get( i ).doubleValue();
                double diff = value - mean;
                sumStdDev += diff * diff;
            }
            standardDeviation = Math.sqrt( sumStdDev / size );
        }

        return standardDeviation;
    }

    /**
     * Returns the end - start gaps between consecutive beats from index start to end; beats 1000,
     * 1500, 2100 with start 0 and end 2 give [500, 600]. Out-of-range indexes, or start at or
     * beyond end, give an empty list.
     */
    private ArrayList<Long> subArray( int start, int end ) {
        ArrayList<Long> resultArray = new ArrayList<Long>();

        if ( start >= 0 && start < mBeatTimestamps.size() - 1 && end < mBeatTimestamps.size() ) {
            long lastValue = mBeatTimestamps.get( start ).longValue();
            while ( start < end ) {
                long currentValue = mBeatTimestamps.get( ++start ).longValue();
                resultArray.add( currentValue - lastValue );
                lastValue = currentValue;
            }
        }

        return resultArray;
    }

    private double milliSecondsToSeconds( long timestamp ) {
        return (timestamp / 1000.0);
    }

    // returns an array where index 0 == bpm (Double), index 1 == standard deviation (Double)
    private double[] calculateBpmAndStdDev( ArrayList<Long> sampleBuffer ) {
        // Needs more than two intervals. With fewer, bpm stays 0, which calculateBPM then rejects
        // as below kMinBpm.
        int size = sampleBuffer.size();
        double standardDeviation = 0.0;
        double bpm = 0.0;

        if ( size > 2 ) {
            standardDeviation = standardDeviation( sampleBuffer );
            long totalTime = 0;
            for ( int i = 0; i < sampleBuffer.size(); i++ ) {
                totalTime += sampleBuffer.get( i ).longValue();
            }
            // Sixty times the interval count divided by the total seconds: four 500 ms gaps give
            // 60 * 4 / 2.0 = 120.
            bpm = ((kMinuteInSeconds * sampleBuffer.size()) / milliSecondsToSeconds( totalTime ));
        }

        return new double[] { bpm, standardDeviation };
    }

    /**
     * Worked example with beats 1000, 1500, 2000, 2500, 3000 and an end of 3200: the end beat is
     * 3000 at index 4, inside the 6 s window. The look-back start is 0, so every beat after 0 is
     * used, giving gaps [500, 500, 500, 500]. That yields 120 bpm with deviation 0, which passes
     * the checks.
     */
    private int calculateBPM( long startBpmTimestamp, long endBeatTimestamp, long beatBackInterval ) {
        // array which contains elapsed times in milliseconds between timestamps
        int endBeatIndex = getTimestampIndexLessThan( endBeatTimestamp );
        DLog.log( "calculateBPM: " + endBeatTimestamp + " " + endBeatIndex );

        int bpm = 0;
        if ( endBeatIndex >= 0 ) {
            long endBeat = mBeatTimestamps.get( endBeatIndex ).longValue();
            if ( endBeat >= startBpmTimestamp ) {
                long startBeat = endBeat - beatBackInterval;
                // Adding 1 moves from the last beat at or before startBeat to the first beat after
                // it; a result of -1, meaning no such beat, becomes index 0.
                int startBeatIndex = getTimestampIndexLessThan( startBeat ) + 1;

                ArrayList<Long> beatTimeIndexArray = subArray( startBeatIndex, endBeatIndex );
                if ( beatTimeIndexArray.size() > 0 ) {
                    double[] values = calculateBpmAndStdDev( beatTimeIndexArray );

                    double dBPM = values[ 0 ];
                    double dSTDDEV = values[ 1 ];

                    int iBPM = (int) dBPM;
                    int iSTDDEV = (int) dSTDDEV;

                    // Both values are truncated before comparison. The reading is kept only when
                    // the gaps are steady and bpm lies within 40 to 220.
                    if ( iSTDDEV < kStandardDeviationMax && iBPM >= kMinBpm && iBPM <= kMaxBpm ) {
                        bpm = iBPM;
                    }
                }
            }
        }

        return bpm;
    }

    /**
     * Binary search over the ascending beat list for the index of the last timestamp less than or
     * equal to targetValue. It returns the last index when the target is at or past the final
     * beat, and -1 when the list is empty or the target precedes the first beat. With [100, 300,
     * 500], 400 gives 1, 300 gives 1 and 50 gives -1.
     */
    private int getTimestampIndexLessThan( long targetValue ) {
        if ( mBeatTimestamps.isEmpty() ) {
            return -1;
        }

        int iFirst = 0; // lowest index
        int iLast = mBeatTimestamps.size() - 1; // highest index
        int result = -1;

        if ( targetValue >= mBeatTimestamps.get( iLast ).longValue() ) {
            result = iLast; //highest index
        }

        while ( result == -1 && iFirst <= iLast ) {
            int iMid = (iFirst + iLast) / 2;

            long valueMid = mBeatTimestamps.get( iMid ).longValue();
            int highPointer = iMid + 1;
            long valueAbove = valueMid;
            if ( highPointer <= mBeatTimestamps.size() - 1 ) {
                valueAbove = mBeatTimestamps.get( highPointer ).longValue();
            }

            // A match means the target lies between this beat and the next; at the last index, the
            // next value is taken as the beat itself.
            if ( valueMid <= targetValue && valueAbove >= targetValue ) {
                result = iMid;
                iFirst = iLast + 1; // break loop
            } else if ( targetValue < valueMid ) {
                iLast = iMid - 1;
            } else {
                iFirst = iMid + 1;
            }
        }

        return result;
    }

}
