/*
 * getInstance() builds the single list lazily: the constructor loads the bundled JSON and replaces
 * it with the saved copy when that copy has a higher version. updateFromOMS() can swap in a newer
 * list later. Every lookup goes through indexOf(), a linear scan of one JSON array that compares
 * one string key ignoring case, and find() maps the match to another key, or to "" when nothing
 * matches. Countries and states use the same helpers, and the index methods and name arrays share
 * one order, so an index from one fits the other.
 */
package com.cyveria.unbornheart.data;

import com.cyveria.unbornheart.DLog;
import com.cyveria.unbornheart.UHApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Countries with their shipping zones, and the US states. The list is the bundled
 * assets/countries.json, or the OMS's list kept in the app's files dir under the same name when
 * that one is newer. Names are matched ignoring case.
 */
public class CountryList {
    private static final String FILENAME = "countries.json";
    private static final String KEY_VERSION = "version";
    private static final String KEY_COUNTRIES = "countries";
    private static final String KEY_STATES = "states";
    private static final String KEY_NAME = "name";
    private static final String KEY_CODE = "code";
    private static final String KEY_ZONE = "zone";
    private static final String USA_CODE = "US";
    private static final long OMS_TIMEOUT_MS = 10000;

    /**
     * Created on the first getInstance() call and kept for the life of the process.
     */
    private static CountryList mSingleton = null;

    /**
     * A saved or fetched list replaces the current one only when its version is strictly greater
     * than this.
     */
    private int mVersion;
    private JSONArray mCountries;
    private JSONArray mStates;

    public static CountryList getInstance() {
        if (mSingleton == null) {
            mSingleton = new CountryList();
        }
        return mSingleton;
    }

    private CountryList() {
        UHApplication app = UHApplication.getInstance();
        try {
            // The bundled list has to parse, or there is no list at all and construction fails.
            setList(new JSONObject(read(app.getAssets().open(FILENAME))));
        } catch (Exception e) {
            throw new IllegalStateException("bundled " + FILENAME + " unreadable", e);
        }
        File saved = new File(app.getFilesDir(), FILENAME);
        if (saved.exists()) {
            try {
                JSONObject list = new JSONObject(read(new FileInputStream(saved)));
                // A saved list with an equal or lower version is ignored, and its file is left as
                // it is.
                if (list.getInt(KEY_VERSION) > mVersion) {
                    setList(list);
                }
            } catch (Exception e) {
                // A saved file that can't be read or parsed is logged, and the bundled list is
                // kept.
                DLog.log("CountryList saved list error: " + e.getMessage());
            }
        }
    }

    private void setList(JSONObject list) throws JSONException {
        // Both arrays are read before any field changes, so a list missing either one throws and
        // leaves the current list whole.
        JSONArray countries = list.getJSONArray(KEY_COUNTRIES);
        JSONArray states = list.getJSONArray(KEY_STATES);
        mVersion = list.getInt(KEY_VERSION);
        mCountries = countries;
        mStates = states;
    }

    private static String read(InputStream in) throws IOException {
        try {
            // Reads the whole stream as UTF-8; the stream is closed even when reading fails.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public int version() {
        return mVersion;
    }

    /**
     * Fetches the OMS's list and takes it when its version is newer, saving it for later starts.
     * Called on the UI thread right before countries are looked up, so it waits for the request,
     * which runs on its own thread, for at most OMS_TIMEOUT_MS; any failure keeps the current
     * list.
     */
    public void updateFromOMS() {
        // A one-element array lets the worker hand its list back to this thread.
        final JSONObject[] newList = new JSONObject[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpResponse httpResponse = client.execute(new HttpGet(Common.OmsGetCountryListUrl()));
                    String jsonStr = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject list = new JSONObject(jsonStr);
                    // Compared with mVersion as it stands when the answer arrives; only a newer
                    // list is saved.
                    if (list.getInt(KEY_VERSION) > mVersion) {
                        File file = new File(UHApplication.getInstance().getFilesDir(), FILENAME);
                        // Overwrites the saved list; it is written before being taken, so later
                        // starts load it too.
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            out.write(jsonStr.getBytes(StandardCharsets.UTF_8));
                        } finally {
                            out.close();
                        }
                        // Set only after the file was written, so a list that failed to save is
                        // not taken now either.
                        newList[0] = list;
                    }
                } catch (Exception e) {
                    DLog.log("CountryList error: " + e.getMessage());
                }
            }
        });
        thread.start();
        try {
            // Waits at most ten seconds, blocking the UI thread meanwhile.
            thread.join(OMS_TIMEOUT_MS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the result is still taken only if the worker has
            // already finished.
            Thread.currentThread().interrupt();
        }
        // A request still running after the timeout only saves its list for the next start.
        if (!thread.isAlive() && newList[0] != null) {
            try {
                // A fetched list missing an array is refused here, and its saved file is refused
                // the same way at the next start.
                setList(newList[0]);
            } catch (JSONException e) {
                DLog.log("CountryList error: " + e.getMessage());
            }
        }
    }

    /**
     * The country of the device's locale when the list has it, else the United States.
     */
    public String getDefaultCountry() {
        // The locale's region, such as "DE", is looked up as a code ignoring case; an empty or
        // unlisted region falls back.
        String name = getCountryName(Locale.getDefault().getCountry());
        if (name.isEmpty()) {
            name = getCountryName(USA_CODE);
        }
        return name;
    }

    public String getCountryCode(String name) {
        return find(mCountries, KEY_NAME, name, KEY_CODE);
    }

    /**
     * "" when the code is not in the list.
     */
    public String getCountryName(String code) {
        return find(mCountries, KEY_CODE, code, KEY_NAME);
    }

    /**
     * A code not in the list gets the zone of the United States, the country the product screen
     * shows for it.
     */
    public String getZone(String code) {
        // Codes are matched ignoring case, so "us" and "US" give the same zone.
        String zone = find(mCountries, KEY_CODE, code, KEY_ZONE);
        if (zone.isEmpty()) {
            zone = find(mCountries, KEY_CODE, USA_CODE, KEY_ZONE);
        }
        return zone;
    }

    public boolean isUSA(String name) {
        // The name is matched ignoring case, then its code is compared exactly with "US"; an
        // unknown name gives "" and so false.
        return getCountryCode(name).equals(USA_CODE);
    }

    public CharSequence[] getCountryList() {
        return names(mCountries);
    }

    /**
     * -1 when the name is not in the list.
     */
    public int getCountryIndex(String name) {
        return indexOf(mCountries, name);
    }

    public CharSequence[] getStateList() {
        return names(mStates);
    }

    public int getStateIndex(String name) {
        return indexOf(mStates, name);
    }

    public String getStateCode(String name) {
        return find(mStates, KEY_NAME, name, KEY_CODE);
    }

    private static String find(JSONArray items, String key, String value, String resultKey) {
        int i = indexOf(items, key, value);
        // optString gives "" when the matched entry lacks resultKey, the same as no match.
        return i < 0 ? "" : items.optJSONObject(i).optString(resultKey);
    }

    private static int indexOf(JSONArray items, String name) {
        return indexOf(items, KEY_NAME, name);
    }

    private static int indexOf(JSONArray items, String key, String value) {
        for (int i = 0; i < items.length(); i++) {
            // The first match wins; each lookup scans the whole array in the worst case.
            if (items.optJSONObject(i).optString(key).equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }

    private static CharSequence[] names(JSONArray items) {
        CharSequence[] names = new CharSequence[items.length()];
        for (int i = 0; i < names.length; i++) {
            // Same order as the array, so position i here is the entry that indexOf() returns i
            // for.
            names[i] = items.optJSONObject(i).optString(KEY_NAME);
        }
        return names;
    }
}
