/*
 * Keeps process-wide state for the signed-in user in the Application object, reached through
 * getInstance. onCreate installs a cookie handler for java.net connections and restores user info
 * and environment from the default SharedPreferences, using "?" for any missing key. It also reads
 * the MAC address and loads the saved work floors. The setters for user info, environment, work
 * floor and tab key update memory and then commit to preferences. The authorized program and
 * action lists live only in memory.
 */
package com.evsania.hhkm.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evsania.hhkm.app.util.MacAddressUtils;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ControllerApplication extends Application {
    private SharedPreferences mPreferences;
    /**
     * Set in onCreate; getInstance returns null before that has run.
     */
    private static ControllerApplication mInstance;

    // User information
    private Map<String, String> mUserInfoMap;
    private Map<String, String> mEnvironmentMap;
    private String mMacAddress;
    /**
     * Holds the maps given to setAuthorizedAction; only their "actName" entry is ever read.
     */
    private List<Map<String, String>> mAuthorizedActionList;
    private List<Map<String, String>> mAuthorizedPgmList;
    /**
     * Floor numbers kept as decimal strings, because getWorkFloorString parses each one.
     */
    private Set<String> mWorkFloorSet;
    private String mTabkey;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // A null store makes CookieManager use its in-memory store, and ACCEPT_ALL keeps cookies
        // from any host. As the default handler it is used by HttpURLConnection, so a session
        // cookie such as JSESSIONID is sent again on later requests, but it is gone when the
        // process ends.
        CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Restore user info
        mUserInfoMap = new HashMap<>();
        for (int count = 0; count < Configuration.ARRAY_KEY_USER_INFO.length; count++) {
            String key = Configuration.ARRAY_KEY_USER_INFO[count];
            // "?" marks an absent value, and clearUserInfo writes the same placeholder, so a value
            // that was never set and a cleared value look the same.
            mUserInfoMap.put(key, mPreferences.getString(key, "?"));
        }

        // Restore environment map
        mEnvironmentMap = new HashMap<>();
        for (int count = 0; count < Configuration.ARRAY_KEY_ENVIRONMENT.length; count++) {
            String key = Configuration.ARRAY_KEY_ENVIRONMENT[count];
            mEnvironmentMap.put(key, mPreferences.getString(key, "?"));
        }

        // Read MAC Address
        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        String macAddress = MacAddressUtils.recupAdresseMAC(wifi);
        if (macAddress != null) {
            mMacAddress = macAddress;
        } else {
            mMacAddress = "No MAC address.";
        }
        // Not restored from preferences: both lists stay empty until the setters run in this
        // process, so until then checkAuthorizedAction returns false.
        mAuthorizedPgmList = new ArrayList<>();
        mAuthorizedActionList = new ArrayList<>();
        // Empty until a work floor set has been saved once, so getWorkFloorString then gives "()".
        mWorkFloorSet = mPreferences.getStringSet(Configuration.KEY_SHARE_PREFERENCES_WORK_FLOOR, new HashSet<String>());
    }

    public SharedPreferences getmPreferences() {
        return mPreferences;
    }

    public static synchronized ControllerApplication getInstance() {
        return mInstance;
    }

    /**
     * Copies only the ARRAY_KEY_USER_INFO keys and ignores other entries. A key absent from map
     * puts null, which SharedPreferences treats as removal, so the next onCreate reads it back as
     * "?". The in-memory map holds null until then. commit writes synchronously, before this
     * returns.
     */
    public void setUserInfo(Map<String, String> map) {
        SharedPreferences.Editor editor = mPreferences.edit();
        for (int count = 0; count < Configuration.ARRAY_KEY_USER_INFO.length; count++) {
            String key = Configuration.ARRAY_KEY_USER_INFO[count];
            editor.putString(key, map.get(key));
            mUserInfoMap.put(key, map.get(key));
        }
        editor.commit();
    }

    /**
     * In one commit, resets user and environment keys to "?", empties the work floors and stores
     * "" under the "Cookie" preference. It then empties both authorized lists. The default
     * CookieManager is not touched.
     */
    public void clearUserInfo() {
        SharedPreferences.Editor editor = mPreferences.edit();
        for (int count = 0; count < Configuration.ARRAY_KEY_USER_INFO.length; count++) {
            String key = Configuration.ARRAY_KEY_USER_INFO[count];
            editor.putString(key, "?");
            mUserInfoMap.put(key, "?");
        }
        for (int count = 0; count < Configuration.ARRAY_KEY_ENVIRONMENT.length; count++) {
            String key = Configuration.ARRAY_KEY_ENVIRONMENT[count];
            editor.putString(key, "?");
            mEnvironmentMap.put(key, "?");
            Log.d("ControllerApplication", "clerUserIno : " + key + "/" + "?");
        }
        mWorkFloorSet = new HashSet<>();
        editor.putStringSet(Configuration.KEY_SHARE_PREFERENCES_WORK_FLOOR, mWorkFloorSet);
        editor.putString(Configuration.COOKIE_KEY, "");
        editor.commit();

        mAuthorizedPgmList = new ArrayList<>();
        mAuthorizedActionList = new ArrayList<>();
    }

    public void setEnvironment(Map<String, String> map) {
        SharedPreferences.Editor editor = mPreferences.edit();
        for (int count = 0; count < Configuration.ARRAY_KEY_ENVIRONMENT.length; count++) {
            String key = Configuration.ARRAY_KEY_ENVIRONMENT[count];
            editor.putString(key, map.get(key));
            mEnvironmentMap.put(key, map.get(key));
        }
        editor.commit();
    }

    /**
     * Returns the live map, so a caller's put changes what getLoginId returns without that change
     * being saved.
     */
    public Map<String, String> getUserInfo() {
        return mUserInfoMap;
    }

    public Map<String, String> getEnvironment() {
        return mEnvironmentMap;
    }

    /**
     * Gives "?" on a fresh install or after clearUserInfo, and null if setEnvironment received a
     * map without "compCode".
     */
    public String getCompCode() {
        return mEnvironmentMap.get(Configuration.KEY_SHARE_PREFERENCES_COMP_CODE);
    }

    public String getLoginId() {
        return mUserInfoMap.get(Configuration.KEY_SHARE_PREFERENCES_LOGIN_ID);
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    /**
     * Copies the entries into a new list, so later changes to the caller's list don't reach it,
     * but the maps themselves are shared.
     */
    public void setAuthorizedAction(List<Map<String, String>> list) {
        mAuthorizedActionList = new ArrayList<>();
        for (Map<String, String> map : list) {
            mAuthorizedActionList.add(map);
        }
    }

    /**
     * Scans every entry and returns true if any "actName" equals actionName. An empty list gives
     * false, and a null actionName throws NullPointerException once the list has an entry.
     */
    public boolean checkAuthorizedAction(String actionName) {
        boolean result = false;
        for (Map<String, String> map : mAuthorizedActionList) {
            if (actionName.equals(map.get("actName"))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Keeps only maps whose "pgmId" is in ARRAY_PGM_ID, replacing each with a new map of the id
     * and its localized title. For example, a list holding "HHKMD020" and an unknown id yields one
     * entry titled by title_pgm_out_of_order. Order follows the input, and a repeated id is added
     * once per occurrence.
     */
    public void setAuthorizedPgm(List<Map<String, String>> list) {
        mAuthorizedPgmList = new ArrayList<>();
        for (Map<String, String> map : list) {
            for (int index = 0; index < Configuration.ARRAY_PGM_ID.length; index++) {
                if (Configuration.ARRAY_PGM_ID[index].equals(map.get("pgmId"))) {
                    Map<String, String> pgm = new HashMap<>();
                    pgm.put("pgmId", map.get("pgmId"));
                    pgm.put("pgmName",getResources().getString(Configuration.ARRAY_ID_TITLE_PGM[index]));
                    mAuthorizedPgmList.add(pgm);
                }
            }
        }

        SharedPreferences.Editor editor = mPreferences.edit();
        // Records when the list was last rebuilt; the list itself is not persisted.
        editor.putString(Configuration.KEY_SHARE_PREFERENCES_AUTHORIZED_PGM_TIME, Util.getTodayDateTime());
        editor.commit();
        Log.d("ControllerApplication", "size : " + mAuthorizedPgmList.size());
    }

    public List<Map<String, String>> getAuthorizedPgm() {
        return mAuthorizedPgmList;
    }

    /**
     * Holds and saves a copy, so later changes to the caller's set reach neither.
     */
    public void setWorkFloor(Set<String> workFloor) {
        mWorkFloorSet = new HashSet<>();
        for (String str : workFloor) {
            mWorkFloorSet.add(str);
        }
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putStringSet(Configuration.KEY_SHARE_PREFERENCES_WORK_FLOOR, mWorkFloorSet);
        editor.commit();
    }

    public Set<String> getWorkFloor() {
        return mWorkFloorSet;
    }

    /**
     * Sorts by numeric value rather than by text, so {"10", "2", "03"} becomes "(2F, 3F, 10F)",
     * since parsing drops leading zeros. Any non-numeric entry throws NumberFormatException.
     */
    public String getWorkFloorString() {
        String[] workFloorArray = new String[mWorkFloorSet.size()];
        mWorkFloorSet.toArray(workFloorArray);
        Arrays.sort(workFloorArray, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                Integer leftValue = Integer.valueOf(lhs);
                Integer rightValue = Integer.valueOf(rhs);
                return leftValue.compareTo(rightValue);
            }
        });

        StringBuilder sbWorkFloor = new StringBuilder("");
        int numFloor;
        boolean isFirst = true;
        sbWorkFloor.append("(");
        for (String floor : workFloorArray) {
            numFloor = Integer.parseInt(floor);
            if (isFirst) {
                sbWorkFloor.append(numFloor).append("F");
                isFirst = false;
            } else {
                sbWorkFloor.append(", ").append(numFloor).append("F");
            }
        }
        sbWorkFloor.append(")");

        return sbWorkFloor.toString();
    }

    public void setTabkey(String tabkey) {
        mTabkey = tabkey;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(Configuration.KEY_SHARE_PREFERENCES_TABKEY, tabkey);
        editor.commit();
    }

    public String getTabkey() {
        return mTabkey;
    }
}
