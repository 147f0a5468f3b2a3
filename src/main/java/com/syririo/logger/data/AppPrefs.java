/*
 * Keeps one shared AppPrefs object over the app's default SharedPreferences and gives typed
 * getters and setters for each stored setting. The static prefs field is set only when the first
 * instance is built by init or getInstance(Context), so every method here needs one of those calls
 * first, including the static setSessionId and setSessionTime. Keys come either from string
 * resources, resolved through the stored context, or from literal names. Each getter supplies its
 * own default when a key is absent. Writes go through apply(), which updates the in-memory values
 * at once and saves to disk in the background.
 */
package com.syririo.logger.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syririo.logger.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A class for managing the application preferences.
 */

public class AppPrefs {

    public static String lastLocator;
    public static float lastLatitude;
    public static float lastLongitude;
    public static float lastAltitude;
    /**
     * Static and shared by every caller, and null until the constructor runs, so a static setter
     * called before that throws NullPointerException.
     */
    private static SharedPreferences prefs;
    /**
     * Built at most once, by init or getInstance(Context); a context passed to either after that
     * is ignored.
     */
    private static AppPrefs instance; // singleton

    static {
        lastLocator = "";
    }

    /**
     * Used only to turn resource ids into preference key strings in the getters and setters below.
     */
    private Context context;
    /**
     * Each label is also a boolean preference key read by getActiveBands, and the order here is
     * the order of that method's result. Arrays.asList gives a fixed-size list, so adding or
     * removing elements throws.
     */
    public List<String> wavelengthLabels = Arrays.asList(
            "160m", "80m", "60m", "40m", "30m", "20m", "17m",
            "15m", "12m", "11m", "10m", "6m", "4m",
            "2m", "1.25m", "70cm", "35cm", "23cm", "13cm", "9cm",
            "6cm", "3cm", "1.24cm", "6mm", "4mm", "2.5mm", "2mm", "1mm");

    private AppPrefs(Context context) {
        this.context = context;
        // The preferences come from the application context, so the store is the same whichever
        // component builds the instance first.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Synchronized so that two threads cannot both see instance as null and build two objects;
     * once set, instance is not replaced.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context);
        }
    }

    public static void setSessionId(String sessionId) {
        prefs.edit().putString("sessionid", sessionId).apply();
    }

    public static void setSessionTime(String sessionTime) {
        prefs.edit().putString("sessiontime", sessionTime).apply();
    }


    /**
     * Returns null until init or getInstance(Context) has run, and DateFormatter calls this
     * overload, so the app must initialise it first.
     */
    public static synchronized AppPrefs getInstance() {
        return instance;
    }

    /**
     * Creates the instance lazily in the same way as init, and also returns it.
     */
    public static synchronized AppPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    public boolean isLongGridsquare() {
        return prefs.getBoolean(context.getString(R.string.pref_key_long_gridsquare), false);
    }

    public String getCallsign() {
        return prefs.getString(context.getString(R.string.pref_key_callsign), "");
    }

    public boolean isNumbered() {
        return prefs.getBoolean("numbered", false);
    }

    public boolean isRateDontShow() {
        return prefs.getBoolean("ratedontshow", false);
    }

    public boolean isRemoveSignSuffix() {
        return prefs.getBoolean(context.getString(R.string.pref_keys_export_remove_sign_suffix), false);
    }

    public boolean isSwlMode() {
        return prefs.getBoolean(context.getString(R.string.pref_key_swl_mode), false);
    }

    public String getSessionId() {
        return prefs.getString("sessionid", "");
    }

    public String getSessionTime() {
        // Unlike the other string getters, this one defaults to a fixed timestamp string rather
        // than an empty string.
        return prefs.getString("sessiontime", "2019-09-22T00:08:00+0200");
    }

    public boolean isInfoCompass() {
        return prefs.getBoolean(context.getString(R.string.pref_key_info_compass), false);
    }

    public boolean isModeHints() {
        // Among the resource-keyed boolean getters, only this one and isTimeOff default to true;
        // the rest default to false.
        return prefs.getBoolean(context.getString(R.string.pref_key_mode_hints), true);
    }

    public boolean isShowQsoCounter() {
        return prefs.getBoolean(context.getString(R.string.pref_key_show_qso_counter), false);
    }

    public boolean isTimeOff() {
        return prefs.getBoolean(context.getString(R.string.pref_key_time_off), true);
    }

    public int getUpdateLocationInt() {
        int location = prefs.getInt(context.getString(R.string.pref_key_update_location_int), 0);
        if (location != 0) {
            // derive the value from the boolean preference and store it back
            boolean legacyLocation = prefs.getBoolean(context.getString(R.string.pref_key_update_location), true);
            // legacy location
            location = legacyLocation? 2: 1;
            prefs.edit().putInt(context.getString(R.string.pref_key_update_location_int), location).apply();
        }
        return location;
    }

    /**
     * Each setter below writes one literal key with apply(), and the same literal is read by the
     * matching getter. Renaming the key on one side only makes the getter fall back to its
     * default.
     */
    public void setCbrContestOnly(boolean value) {
        prefs.edit().putBoolean("cbrcontestonly", value).apply();
    }

    public void setCbrSend(boolean value) {
        prefs.edit().putBoolean("cbrsend", value).apply();
    }

    public void setUseNumber(boolean value) {
        prefs.edit().putBoolean("usenumber", value).apply();
    }

    public void setContestMode(boolean value) {
        prefs.edit().putBoolean("contestmode", value).apply();
    }

    public void setBand(String value) {
        prefs.edit().putString("band", value).apply();
    }

    public void setFreq(String value) {
        prefs.edit().putString("freq", value).apply();
    }

    public void setMode(String value) {
        prefs.edit().putString("mode", value).apply();
    }

    public void setMyRef(String value) {
        prefs.edit().putString("myref", value).apply();
    }

    public void setMyRefInfo(String value) {
        prefs.edit().putString("myrefinfo", value).apply();
    }

    public void setRef(String value) {
        prefs.edit().putString("ref", value).apply();
    }

    public void setStx(int value) {
        prefs.edit().putInt("stx", value).apply();
    }

    public void setLaunchCount(int value) {
        prefs.edit().putInt("launchcount", value).apply();
    }

    /**
     * Reads any boolean by its raw key with a default of true, the same default getActiveBands
     * uses, so a band whose key was never written counts as enabled.
     */
    public boolean isKeyEnabled(String keyName) {
        return prefs.getBoolean(keyName,true);
    }

    public void setNumbered(boolean value) {
        prefs.edit().putBoolean("numbered", value).apply();
    }

    public ArrayList<String> getActiveBands() {
        ArrayList<String> list = new ArrayList<>();
        // The list always starts with an empty entry before the bands. For example, with only the
        // "60m" key set to false, the result is "", "160m", "80m", "40m", "30m" and so on.
        list.add("");
        // zwraca listę wszystkich włączonych pasm
        for (String band : wavelengthLabels) {
            if (prefs.getBoolean(band, true)) {
                list.add(band);
            }
        }
        return list;
    }

    public void setRateDontShow(boolean value) {
        prefs.edit().putBoolean("ratedontshow", value).apply();
    }

    /**
     * Defaults to true, as isCbrSend and isUseNumber do; isContestMode by contrast defaults to
     * false.
     */
    public boolean isCbrContestOnly() {
        return prefs.getBoolean("cbrcontestonly", true);
    }

    public boolean isCbrSend() {
        return prefs.getBoolean("cbrsend", true);
    }

    public boolean isUseNumber() {
        return prefs.getBoolean("usenumber", true);
    }

    public void setUpdateLocation(int location) {
        prefs.edit().putInt(context.getString(R.string.pref_key_update_location_int), location).apply();
        // set both updateLocationInt and updateLocation
        Boolean legacyLocation = null;
        // 2 maps to true and 1 maps to false. Any other value, 0 included, leaves legacyLocation
        // null, so the boolean key keeps its old value.
        if (location == 2) {
            legacyLocation = true;
        } else if (location == 1) {
            legacyLocation = false;
        }
        if (legacyLocation != null) {
            prefs.edit().putBoolean(context.getString(R.string.pref_key_update_location), legacyLocation).apply();
        }
    }

    public boolean isContestMode() {
        return prefs.getBoolean("contestmode", false);
    }

    public String getLocator() {
        return prefs.getString(context.getString(R.string.pref_key_locator), "");
    }

    public String getRstRecv() {
        return prefs.getString(context.getString(R.string.pref_key_rst_recv), "");
    }

    public String getRstSent() {
        return prefs.getString(context.getString(R.string.pref_key_rst_sent), "");
    }

    public String getTxPower() {
        return prefs.getString(context.getString(R.string.pref_key_txpwr), "");
    }

    public boolean isDisplayUtc() {
        return prefs.getBoolean(context.getString(R.string.pref_key_display_utc), false);
    }

    public String getExportStxString() {
        return prefs.getString(context.getString(R.string.pref_key_export_stx_string), "");
    }

    public String getHamqthPassword() {
        return prefs.getString(context.getString(R.string.pref_key_hamqth_password), "");
    }

    public String getHamqthUser() {
        return prefs.getString(context.getString(R.string.pref_key_hamqth_user), "");
    }

    public String getHamqthUrl() {
        // The fallback URL comes from a string resource, not a literal.
        return prefs.getString(context.getString(R.string.pref_key_hamqth_url), context.getString(R.string.pref_default_hamqth_url));
    }

    public boolean isImportGrid() {
        return prefs.getBoolean(context.getString(R.string.pref_key_import_grid), false);
    }

    public boolean isImportSign() {
        return prefs.getBoolean(context.getString(R.string.pref_key_import_sign), false);
    }

    public String getBand() {
        // When nothing has been saved, the band defaults to "2m" here and the mode to "FM" in
        // getMode.
        return prefs.getString("band", "2m");
    }

    public String getFreq() {
        return prefs.getString("freq", "");
    }

    public String getMode() {
        return prefs.getString("mode", "FM");
    }

    public String getMyRef() {
        return prefs.getString("myref", "");
    }

    public String getMyRefInfo() {
        return prefs.getString("myrefinfo", "");
    }

    public String getRef() {
        return prefs.getString("ref", "");
    }

    public int getStx() {
        return prefs.getInt("stx", 0);
    }

    public int getLaunchCount() {
        return prefs.getInt("launchcount", 0);
    }
}
