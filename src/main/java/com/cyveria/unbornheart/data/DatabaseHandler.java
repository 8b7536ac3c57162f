/*
 * Persists HeartRate recordings in one SQLite table of the app's private database. It reads them
 * back either as full HeartRate objects or as lightweight HeartRateFileListItem rows. openDatabase
 * must run first: it opens the handle once, creates the table if needed and runs the version
 * migration, and every other method then uses the shared mDatabase directly. The three list fields
 * of a recording are stored as JSON text by the ToJSON helpers and rebuilt by the FromJSON helpers
 * when a cursor row becomes an object. checkIntegrity reconciles rows with the audio files on
 * disk, deleting rows or WAV files as needed.
 */
package com.cyveria.unbornheart.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.cyveria.unbornheart.DLog;
import com.cyveria.unbornheart.UHApplication;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHandler {

    /**
     * Passed to both getDatabasePath and openOrCreateDatabase, so the logged path is the file that
     * is actually opened.
     */
    private static final String DATABASE_NAME = "unbornheart";

    // Shared Preferences (used to check the database version)
    private static final String SHARED_PREFS_KEY_DATABASE_VERSION = "database_version";

    // Table and Column names
    private static final String TABLE_HEARTRATE = "heartrate";

    /**
     * Column names. The order in which createHeartrateTable lists them, with the migration
     * appending the last three, fixes positions 0 to 12, which createObjectFromCursor reads by
     * index.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_AVGBPM = "averagebpm";
    public static final String KEY_BEATTIMESTAMPS = "beattimestamps";
    public static final String KEY_STARTTIME = "starttime";
    public static final String KEY_DATE = "date";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_FHRDATA = "fhrdata";
    public static final String KEY_FILENAME = "filename";
    public static final String KEY_CONVERTEDFILENAME = "cfilename";
    public static final String KEY_PERMALINKURL = "permalinkurl";
    public static final String KEY_NAME = "name";
    public static final String KEY_KICKTIMESTAMPS = "kicktimestamps";
    public static final String KEY_TYPE = "type";

    // Singleton

    private static DatabaseHandler mSingleton = null;
    private DatabaseHandler() {
    }
    /**
     * Creates the single instance on the first call and returns that same object afterwards. The
     * instance owns the database handle shared by all callers.
     */
    public static DatabaseHandler getInstance() {
        if (mSingleton == null) {
            mSingleton = new DatabaseHandler();
        }
        return mSingleton;
    }

    // SQLite database

    private SQLiteDatabase mDatabase;

    /**
     * Returns true only when table creation and migration both succeed and the handle is open. The
     * handle is opened once and reused, but the create and migrate steps run on every call; the
     * create uses if not exists, and the migration acts only at stored version 0.
     */
    public boolean openDatabase() {
        if (mDatabase == null) {
            DLog.log(UHApplication.getInstance().getDatabasePath(DATABASE_NAME).getAbsolutePath());

            try {
                mDatabase = UHApplication.getInstance().openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            } catch (SQLiteException e) {
                DLog.log(e.getLocalizedMessage());
                // mDatabase stays null after a failed open, so a later call tries the open again.
                return false;
            }
        }
        // Creation must come before migration: on a fresh database the table already has name,
        // kicktimestamps and type, so the migration probe finds them and alters nothing.
        boolean createResult = createHeartrateTable();
        boolean migrateResult = checkVersionAndMigrate();
        return createResult && migrateResult && mDatabase.isOpen();
    }

    /**
     * Builds one CREATE TABLE IF NOT EXISTS statement for all thirteen columns. It returns false
     * only if execSQL throws, so an existing table counts as success.
     */
    private boolean createHeartrateTable() {
        boolean result = true;

        StringBuilder sql = new StringBuilder();
        sql.append( "create table if not exists ");
        sql.append(TABLE_HEARTRATE);
        sql.append( " (" );
        // Ids are assigned by SQLite on insert, and save copies them back into the HeartRate.
        sql.append( KEY_ID + " integer primary key autoincrement, " );
        sql.append( KEY_AVGBPM + " INTEGER, " );
        sql.append( KEY_BEATTIMESTAMPS + " TEXT, " );
        sql.append( KEY_STARTTIME + " BIGINT, " );
        sql.append( KEY_DATE + " BIGINT, " );
        sql.append( KEY_DURATION + " BIGINT, " );
        sql.append( KEY_FHRDATA + " TEXT, " );
        sql.append( KEY_FILENAME + " TEXT, " );
        sql.append( KEY_CONVERTEDFILENAME + " TEXT, " );
        sql.append( KEY_PERMALINKURL + " TEXT, " );
        sql.append( KEY_NAME + " TEXT, " );
        sql.append( KEY_KICKTIMESTAMPS + " TEXT, " );
        sql.append( KEY_TYPE + " TEXT)" );

        DLog.log( "----- Create Database Table -----" );
        DLog.log( sql.toString() );

        try {
            mDatabase.execSQL( sql.toString() );
        } catch ( SQLException e ) {
            result = false;
        }

        return result;
    }

    /**
     * Writes every field of heartRate. It inserts when the id is -1, the HeartRate default for an
     * unsaved recording, and otherwise updates the row with that id.
     */
    public boolean save( HeartRate heartRate ) {
        boolean result = true;

        ContentValues values = new ContentValues();
        values.put( KEY_AVGBPM, heartRate.getAverageBPM() );
        // Each list is stored as a JSON object whose only key is the column name. If serialization
        // fails, the helper returns null and the column is stored as NULL.
        values.put( KEY_BEATTIMESTAMPS, longArrayToJSON(KEY_BEATTIMESTAMPS, heartRate.getBeatTimestamps()) );
        values.put( KEY_STARTTIME, heartRate.getStartTime() );
        values.put( KEY_DATE, heartRate.getDate() );
        values.put( KEY_DURATION, heartRate.getDuration() );
        values.put( KEY_FHRDATA, intArrayToJSON(KEY_FHRDATA, heartRate.getHeartRateData()) );
        values.put( KEY_FILENAME, heartRate.getFileName() );
        values.put( KEY_CONVERTEDFILENAME, heartRate.getConvertedFileName() );
        values.put( KEY_PERMALINKURL, heartRate.getPermaLinkURL() );
        values.put( KEY_NAME, heartRate.getName() );
        values.put( KEY_KICKTIMESTAMPS, longArrayToJSON(KEY_KICKTIMESTAMPS, heartRate.getKickTimestamps()) );
        values.put( KEY_TYPE, Integer.valueOf(heartRate.getType()) );

        if ( heartRate.getId() == -1 ) {
            // Insert new record
            long id = mDatabase.insert( TABLE_HEARTRATE, null, values );
            // insert returns -1 on failure. On success the new row id is written back, so the next
            // save of the same object updates instead of inserting a duplicate.
            if ( id == - 1 ) {
                result = false;
            } else {
                heartRate.setId( (int) id );
            }
        } else {
            // Update existing record
            String where = KEY_ID + "='" + heartRate.getId() + "'";
            DLog.log( where );
            long numberRecords = mDatabase.update( TABLE_HEARTRATE, values, where, null );
            // The update succeeds when at least one row matched. An id with no row, for example
            // after delete, gives false and nothing is inserted.
            if ( numberRecords > 0 ) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public ArrayList<HeartRate> getAll() {
        ArrayList<HeartRate> result = new ArrayList<HeartRate>();
        // A null projection returns all columns in table order, which createObjectFromCursor's
        // positional reads depend on. Rows come newest date first, and an empty table gives an
        // empty list.
        Cursor recordsCursor = mDatabase.query( TABLE_HEARTRATE, null, null, null, null, null, "date DESC", null );

        if ( recordsCursor.moveToFirst() ) {
            for ( int i = 0; i < recordsCursor.getCount(); i++ ) {
                HeartRate rate = createObjectFromCursor( recordsCursor );
                result.add( rate );
                recordsCursor.moveToNext();
            }
        }
        recordsCursor.close();

        return result;
    }

    public ArrayList<HeartRateFileListItem> getFileListItems() {
        ArrayList<HeartRateFileListItem> items = new ArrayList<HeartRateFileListItem>();

        // Only the five columns a list entry needs are read, so the large JSON columns are not
        // loaded.
        String[] columns = {KEY_ID, KEY_AVGBPM, KEY_DATE, KEY_NAME, KEY_TYPE};

        Cursor recordsCursor = mDatabase.query( TABLE_HEARTRATE, columns, null, null, null, null, "date DESC", null );

        if ( recordsCursor.moveToFirst() ) {
            for ( int i = 0; i < recordsCursor.getCount(); i++ ) {
                // These indexes follow the order of the columns array above, not the table order.
                final int ID_COL = 0;
                final int AVGBPM_COL = 1;
                final int DATE_COL = 2;
                final int NAME_COL = 3;
                final int TYPE_COL = 4;
                HeartRateFileListItem item = new HeartRateFileListItem();
                item.setId( recordsCursor.getInt( ID_COL ) );
                item.setAverageBPM( recordsCursor.getInt( AVGBPM_COL ) );
                item.setDate( recordsCursor.getLong( DATE_COL ) );
                item.setName( recordsCursor.getString( NAME_COL ) );
                item.setType( recordsCursor.getInt( TYPE_COL ) );
                items.add( item );
                recordsCursor.moveToNext();
            }
        }
        recordsCursor.close();

        return items;
    }

    /**
     * Returns the recording whose filename matches, or null when no row or more than one row
     * matches.
     */
    public HeartRate findByFilename( String filename ) {
        HeartRate result = null;
        String selection = KEY_FILENAME + "=?";
        DLog.log( selection );

        // The filename is bound as a selection argument rather than spliced into the SQL text.
        Cursor recordsCursor = mDatabase.query( TABLE_HEARTRATE, null, selection, new String[] { String.valueOf( filename ) }, null, null, null, null );

        if ( (recordsCursor.moveToFirst()) && ( recordsCursor.getCount() == 1 ) ) {
            result = createObjectFromCursor( recordsCursor );
        }
        recordsCursor.close();

        return result;
    }

    /**
     * Follows the same exactly-one-row rule as findByFilename, but selects on _id.
     */
    public HeartRate findById( int id ) {
        HeartRate result = null;
        String selection = KEY_ID + "='" + id + "'";
        DLog.log( selection );

        Cursor recordsCursor = mDatabase.query( TABLE_HEARTRATE, null, selection, null, null, null, null, null );

        if ( (recordsCursor.moveToFirst()) && ( recordsCursor.getCount() == 1 ) ) {
            result = createObjectFromCursor( recordsCursor );
        }
        recordsCursor.close();

        return result;
    }

    /**
     * Returns true only when exactly one row was removed; an id with no row gives false.
     */
    public boolean delete( int id ) {
        String where = KEY_ID + "='" + id + "'";
        DLog.log( where );
        return mDatabase.delete( TABLE_HEARTRATE, where, null ) == 1;
    }

    /**
     * Rebuilds a HeartRate from the current row of a cursor that selected every column. Fields are
     * read by position, so these indexes must stay in step with the table's column order. Beat or
     * kick text that fails to parse becomes an empty list instead of failing the row.
     */
    private HeartRate createObjectFromCursor( Cursor cursor ) {
        final int ID_COL = 0;
        final int AVGBPM_COL = 1;
        final int BEATTIMESTAMPS_COL = 2;
        final int STARTTIME_COL = 3;
        final int DATE_COL = 4;
        final int DURATION_COL = 5;
        final int FHRDATA_COL = 6;
        final int FILENAME_COL = 7;
        final int CONVERTEDFILENAME_COL = 8;
        final int PERMALINK_URL_COL = 9;
        final int NAME_COL = 10;
        final int KICKTIMESTAMPS_COL = 11;
        final int TYPE_COL = 12;

        HeartRate rate = new HeartRate();
        rate.setId( cursor.getInt( ID_COL ) );
        rate.setAverageBPM( cursor.getInt( AVGBPM_COL ) );
        rate.setBeatTimestamps( longArrayFromJSON(KEY_BEATTIMESTAMPS, cursor.getString( BEATTIMESTAMPS_COL ) ) );

        rate.setStartTime( cursor.getLong( STARTTIME_COL ) );
        rate.setDate( cursor.getLong( DATE_COL ) );
        rate.setDuration( cursor.getLong( DURATION_COL ) );
        rate.setHeartRateData( intArrayFromJSON(KEY_FHRDATA, cursor.getString( FHRDATA_COL )) );
        rate.setFileName( cursor.getString( FILENAME_COL ) );
        rate.setConvertedFileName( cursor.getString( CONVERTEDFILENAME_COL ) );
        rate.setPermaLinkURL( cursor.getString( PERMALINK_URL_COL ) );
        rate.setName( cursor.getString( NAME_COL ) );
        rate.setKickTimestamps( longArrayFromJSON(KEY_KICKTIMESTAMPS, cursor.getString( KICKTIMESTAMPS_COL ) ) );
        rate.setType( cursor.getInt( TYPE_COL ) );
        DLog.log( "crateObjectFromCursor()" );
        DLog.log( debugStringValues( rate ) );
        return rate;
    }

    /**
     * Wraps the list under key in a JSONObject and returns its text, or null if put throws. This
     * is the text that save stores and that debugStringValues prints.
     */
    private String longArrayToJSON( String key, ArrayList<Long> timestamps ) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put( key, timestamps );
        } catch ( JSONException e ) {
            return null;
        }
        DLog.log( "longArrayToJSON()" );
        DLog.log( jsonObject.toString() );
        return jsonObject.toString();
    }

    /**
     * Reverses longArrayToJSON: the value under key is cast to String and parsed again as a
     * JSONArray. Any failure is logged and the method returns what was collected so far. That is
     * an empty list unless an element fails partway through the array.
     */
    private ArrayList<Long> longArrayFromJSON( String key, String json ) {
        ArrayList<Long> result = new ArrayList<Long>();
        try {
            JSONObject jsonObject = new JSONObject( json );
            String stringValue = (String) jsonObject.get( key );
            JSONArray jsonArray = new JSONArray( stringValue );
            if ( jsonArray != null ) {
                int length = jsonArray.length();
                for ( int i = 0; i < length; i++ ) {
                    result.add( jsonArray.getLong( i ) );
                }
            }
        } catch ( JSONException e ) {
            DLog.log( e.getLocalizedMessage() );
        } catch (NullPointerException e) {
            // no stored JSON for this column
        }
        return result;
    }

    /**
     * Integer counterpart of longArrayToJSON, used for the per-second heart-rate series.
     */
    private String intArrayToJSON( String key, ArrayList<Integer> array ) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put( key, array );
        } catch ( JSONException e ) {
            return null;
        }
        DLog.log( "intArrayToJSON()" );
        DLog.log( jsonObject.toString() );
        return jsonObject.toString();
    }

    /**
     * Integer counterpart of longArrayFromJSON. JSONException is caught and logged, leaving the
     * list empty or partly filled.
     */
    private ArrayList<Integer> intArrayFromJSON( String key, String json ) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        try {
            JSONObject jsonObject = new JSONObject( json );
            String stringValue = (String) jsonObject.get( key );
            JSONArray jsonArray = new JSONArray( stringValue );
            if ( jsonArray != null ) {
                int length = jsonArray.length();
                for ( int i = 0; i < length; i++ ) {
                    result.add( jsonArray.getInt( i ) );
                }
            }
        } catch ( JSONException e ) {
            DLog.log( e.getLocalizedMessage() );
        }
        return result;
    }

    /**
     * Removes the table and every recording. Nothing recreates it until openDatabase runs again,
     * and the stored database version is left unchanged.
     */
    public void dropTable() {
        try {
            mDatabase.execSQL( "drop table if exists " + TABLE_HEARTRATE );
        } catch ( SQLException e ) {
            DLog.log( e.getLocalizedMessage() );
        }
    }

    /**
     * Formats each field on its own line for logging; createObjectFromCursor logs this for every
     * row it builds.
     */
    public String debugStringValues( HeartRate heartRate ) {
        String debugString = "ID: " + heartRate.getId() + "\n";
        debugString += "Average BPM: " + heartRate.getAverageBPM() + "\n";
        debugString += "Beat Timestamps: " + longArrayToJSON(KEY_BEATTIMESTAMPS, heartRate.getBeatTimestamps()) + "\n";
        debugString += "Start time: " + heartRate.getStartTime() + "\n";
        debugString += "Date: " + heartRate.getDate() + "\n";
        debugString += "Duration: " + heartRate.getDuration() + "\n";
        debugString += "Heart Rate Data: " + intArrayToJSON(KEY_FHRDATA, heartRate.getHeartRateData()) + "\n";
        debugString += "File Name: " + heartRate.getFileName() + "\n";
        debugString += "Converted File Name: " + heartRate.getConvertedFileName() + "\n";
        debugString += "PermaLink: " + heartRate.getPermaLinkURL() + "\n";
        debugString += "Name: " + heartRate.getName() + "\n";
        debugString += "Kick Timestamps: " + longArrayToJSON(KEY_KICKTIMESTAMPS, heartRate.getKickTimestamps()) + "\n";
        debugString += "Type: " + heartRate.getType() + "\n";
        return debugString;
    }

    /**
     * Walks the in-memory snapshot from getAll and checks each record against its two files. When
     * neither file exists, the row is deleted. When both exist, the WAV is deleted and the row is
     * saved with a null file name. When only one exists, nothing changes.
     */
    public void checkIntegrity() {
        ArrayList<HeartRate> records = getAll();
        int removed = 0;

        for ( int i = 0; i < records.size(); i++ ) {
            HeartRate record = records.get( i );
            try {
                // new File throws NullPointerException for a null path. A record missing either
                // name is therefore skipped by the catch below, including one whose WAV name was
                // cleared by an earlier run.
                File wavFile = new File( record.getFileName() );
                File convertedFile = new File( record.getConvertedFileName() );
                if ( !wavFile.exists() && !convertedFile.exists() ) {
                    // Neither the WAV nor the converted file exists, so delete the database entry
                    delete( record.getId() );
                    DLog.log( "WAV & converted files have been deleted: Deleted a database entry." );
                    // Counts rows for which a delete was issued, whether or not delete reported a
                    // removed row.
                    ++removed;
                } else if ( wavFile.exists() && convertedFile.exists() ) {
                    // Both the WAV and the converted file are present, so delete the WAV
                    if ( wavFile.delete() ) {
                        DLog.log( "Deleted WAV file: " + record.getFileName() );
                        record.setFileName( null );
                        // The record keeps its id, so save updates its existing row rather than
                        // inserting a new one.
                        save( record );
                    }
                }
            } catch ( NullPointerException e ) {
                // Most likely the wavFile or convertedFile did not have an associated filename
            }
        }

        DLog.log( "checkIntegrity removed " + removed + " recordings." );
    }

    /**
     * Reads the version from a preferences file and key both named database_version; a missing
     * value reads as 0. Only the step from 0 to 1 exists, so at version 1 or above nothing is done
     * and true is returned.
     */
    private boolean checkVersionAndMigrate() {
        Context context = UHApplication.getInstance();

        // Get version from Shared Prefs
        SharedPreferences preferences = context.getSharedPreferences( SHARED_PREFS_KEY_DATABASE_VERSION, Context.MODE_PRIVATE );
        int version = preferences.getInt( SHARED_PREFS_KEY_DATABASE_VERSION, 0 );

        // Migration Version 0 -> 1
        if ( version == 0 ) {
            String[] columnsToCheck = { "name", "kicktimestamps", "type" };
            try {
                // Probe: selecting the three newer columns throws if the table predates them. When
                // the query succeeds, as on a freshly created table, no version is written and the
                // probe runs again on the next open.
                mDatabase.query(TABLE_HEARTRATE, columnsToCheck, null, null, null, null, null, null).close();
            } catch (SQLiteException e) {
                // update version 1 - no such column
                if ( e.getMessage().indexOf("no such column") != -1 ) {
                    try {
                        StringBuilder sql = new StringBuilder();
                        // ALTER TABLE ADD appends each column at the end, putting name,
                        // kicktimestamps and type at positions 10, 11 and 12, where
                        // createObjectFromCursor reads them.
                        sql.append( "ALTER TABLE " + TABLE_HEARTRATE + " " );
                        sql.append( "ADD " + KEY_NAME + " TEXT" );
                        DLog.log( sql.toString() );
                        mDatabase.execSQL( sql.toString() );
                        DLog.log( "Added table: " + KEY_NAME );

                        sql = new StringBuilder();
                        sql.append( "ALTER TABLE " + TABLE_HEARTRATE + " " );
                        sql.append( "ADD " + KEY_KICKTIMESTAMPS + " TEXT" );
                        DLog.log( sql.toString() );
                        mDatabase.execSQL( sql.toString() );
                        DLog.log( "Added table: " + KEY_KICKTIMESTAMPS );

                        sql = new StringBuilder();
                        sql.append( "ALTER TABLE " + TABLE_HEARTRATE + " " );
                        sql.append( "ADD " + KEY_TYPE + " INTEGER" );
                        DLog.log( sql.toString() );
                        mDatabase.execSQL( sql.toString() );
                        DLog.log( "Added table: " + KEY_TYPE );
                    } catch (SQLException e2) {
                        DLog.log(e2.getMessage());
                        // A failed ALTER returns false before the version is saved, so
                        // openDatabase reports failure and the step is attempted again on the next
                        // open.
                        return false;
                    }
                }

                // Reached for any SQLiteException from the probe once no ALTER has failed. The
                // stored version becomes 1, so the probe is not run again.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(SHARED_PREFS_KEY_DATABASE_VERSION, 1);
                editor.apply();
            }
        }

        return true;
    }

}
