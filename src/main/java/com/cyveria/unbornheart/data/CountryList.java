package com.cyveria.unbornheart.data;

/**
 * Countries with their shipping zones, and the US states. Declared with the members the buy-now
 * screens use; the list itself is written under its own issue.
 */
public class CountryList {

    private static CountryList mSingleton = null;

    public static CountryList getInstance() {
        if (mSingleton == null) {
            mSingleton = new CountryList();
        }
        return mSingleton;
    }

    public int version() {
        return 0;
    }

    public void updateFromOMS() {
    }

    public String getDefaultCountry() {
        return "";
    }

    public String getCountryCode(String name) {
        return "";
    }

    public String getCountryName(String code) {
        return "";
    }

    public String getZone(String code) {
        return "";
    }

    public boolean isUSA(String name) {
        return false;
    }

    public CharSequence[] getCountryList() {
        return new CharSequence[0];
    }

    public int getCountryIndex(String name) {
        return -1;
    }

    public CharSequence[] getStateList() {
        return new CharSequence[0];
    }

    public int getStateIndex(String name) {
        return -1;
    }

    public String getStateCode(String name) {
        return "";
    }
}
