/*
 * Wraps the private "UserDefaults" preferences file. Getters read straight from the preferences,
 * while setters only stage values in this instance's editor, and nothing takes effect until save()
 * applies them. A getter called after a setter on the same instance therefore still returns the
 * old value until save() runs. Keys that were never stored read as "" for strings and false for
 * booleans.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDefaults {
    /**
     * The key strings are the stored names, and the tests read "show_ads" by its raw name, so
     * renaming a key orphans existing data and breaks that read.
     */
    private static final String USER_NAME = "user_name";
    private static final String PASSWORD = "password";
    private static final String UDID = "udid";
    private static final String CONFIG_URL = "config_url";
    private static final String SHOW_ADS = "show_ads";
    private static final String ETISALAT_SERVER_LIST = "etisalat_server_list";
    private static final String DU_SERVER_LIST = "du_server_list";
    private static final String VALIDITY = "validity";
    private static final String REMAINING_DAYS = "remaining_days";
    private static final String LOGGED_IN = "logged_in";
    private static final String SHOULD_AUTO_LOGOUT = "should_auto_logout";

    private final SharedPreferences preferences;
    // Only what this instance sets is written by save(), so instances alive at once don't undo each other.
    private final SharedPreferences.Editor editor;

    public UserDefaults(Context context) {
        // The file name "UserDefaults" is also read directly by the tests, so it has to stay in
        // step with them.
        preferences = context.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public void save() {
        // apply() updates the in-memory values at once and writes them to disk asynchronously,
        // without reporting success or failure.
        editor.apply();
    }

    public String getUserName() {
        return preferences.getString(USER_NAME, "");
    }

    public void setUserName(String userName) {
        editor.putString(USER_NAME, userName);
    }

    public String getPassword() {
        return preferences.getString(PASSWORD, "");
    }

    public void setPassword(String password) {
        editor.putString(PASSWORD, password);
    }

    public String getUdid() {
        return preferences.getString(UDID, "");
    }

    public void setUdid(String udid) {
        editor.putString(UDID, udid);
    }

    public String getConfigURL() {
        return preferences.getString(CONFIG_URL, "");
    }

    public void setConfigURL(String configURL) {
        editor.putString(CONFIG_URL, configURL);
    }

    public void setShowAds(boolean showAds) {
        editor.putBoolean(SHOW_ADS, showAds);
    }

    public String getEtisalatServerList() {
        return preferences.getString(ETISALAT_SERVER_LIST, "");
    }

    public void setEtisalatServerList(String serverList) {
        editor.putString(ETISALAT_SERVER_LIST, serverList);
    }

    public String getDuServerList() {
        return preferences.getString(DU_SERVER_LIST, "");
    }

    public void setDuServerList(String serverList) {
        editor.putString(DU_SERVER_LIST, serverList);
    }

    public void setValidity(String validity) {
        editor.putString(VALIDITY, validity);
    }

    public void setRemainingDays(String remainingDays) {
        editor.putString(REMAINING_DAYS, remainingDays);
    }

    /**
     * Reads false until a login has set and saved true.
     */
    public boolean isLoggedIn() {
        return preferences.getBoolean(LOGGED_IN, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        editor.putBoolean(LOGGED_IN, loggedIn);
    }

    public boolean shouldAutoLogout() {
        return preferences.getBoolean(SHOULD_AUTO_LOGOUT, false);
    }

    public void setShouldAutoLogout(boolean shouldAutoLogout) {
        editor.putBoolean(SHOULD_AUTO_LOGOUT, shouldAutoLogout);
    }
}
