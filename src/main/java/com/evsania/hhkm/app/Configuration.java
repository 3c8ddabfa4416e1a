/*
 * Central constants for the app: the web-service address, request parameter and header names, date
 * patterns, fragment tags and menu indexes, SharedPreferences keys, program ids, code values and
 * permission lists. ControllerApplication loops over the key arrays to save, restore and reset
 * groups of preferences. It also reads ARRAY_PGM_ID and ARRAY_ID_TITLE_PGM together by index. Most
 * values are literals, while the host, version, package and APK name come from BuildConfig.
 */
package com.evsania.hhkm.app;

import android.Manifest;

/**
 * Shared constants for the whole app; the host, version, package and APK file name come from
 * BuildConfig, so they change with the build flavor. The system property "hhkm.webHost", when set,
 * points the app at another host, such as the web-service stub in stubs/.
 */
public class Configuration {
    /**
     * Resolved once, when the class loads, so setting the property later changes neither this nor
     * WEB_SERVICE_URL.
     */
    public static final String WEB_HOST = System.getProperty("hhkm.webHost", BuildConfig.WEB_HOST);
    /**
     * The host with "/plus/ActionDispatcher" appended; a host given with a trailing slash produces
     * a double slash here.
     */
    public static final String WEB_SERVICE_URL = WEB_HOST + "/plus/ActionDispatcher";
    public static final String SYSTEM_ID = "HHKM";
    public static final String ACTION_HHKMD010_INSPECT = "HHKMD010_Inspect";
    public static final String KEY_PARAMETER_LOGIN_ID = "loginId";
    public static final String KEY_PARAMETER_ENG_NO = "engNo";
    public static final String KEY_PARAMETER_ROOM_NO = "roomNo";
    public static final String COOKIE_KEY = "Cookie";
    public static final String SET_COOKIE_KEY = "Set-Cookie";
    /**
     * Eight digits with no separators, year first, unlike the dashed standard patterns below.
     */
    public static final String DATE_FORMAT_JSON = "yyyyMMdd";
    public static final String DATETIME_FORMAT_STANDARD = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_STANDARD = "yyyy-MM-dd";
    public static final String COOKIE_JSESSIONID = "JSESSIONID";
    public static final int REQUEST_METHOD = 1;
    public static final int VERSION_CODE = BuildConfig.VERSION_CODE;
    public static final String VERSION_NAME = BuildConfig.VERSION_NAME;
    public static final String TAG_FRAGMENT_MAIN = "main";
    public static final String TAG_FRAGMENT_CHG_ENV = "chgEnv";
    public static final String TAG_FRAGMENT_SETTINGS = "settings";
    public static final String TAG_FRAGMENT_LOGIN = "login";
    public static final int INDEX_MENU_ITEM_MAIN = 0;
    public static final int INDEX_MENU_ITEM_LOGIN = 1;
    public static final int INDEX_MENU_ITEM_CHG_ENV = 2;
    public static final int INDEX_MENU_ITEM_SETTINGS = 3;
    /**
     * Each KEY_SHARE_PREFERENCES value is the name a value is stored under in SharedPreferences;
     * renaming one leaves anything already saved under the old name unread.
     */
    public static final String KEY_SHARE_PREFERENCES_LOGIN_ID = "login";
    public static final String KEY_SHARE_PREFERENCES_PERMISSION = "permission";
    public static final String KEY_SHARE_PREFERENCES_USER_NAME = "userName";
    public static final String KEY_SHARE_PREFERENCES_COMPANY = "company";
    public static final String KEY_SHARE_PREFERENCES_DEPARTMENT = "department";
    public static final String KEY_SHARE_PREFERENCES_DIVISION = "division";
    public static final String KEY_SHARE_PREFERENCES_SECTION1 = "section1";
    public static final String KEY_SHARE_PREFERENCES_SECTION2 = "section2";
    public static final String KEY_SHARE_PREFERENCES_COUNTRY = "country";
    public static final String KEY_SHARE_PREFERENCES_LOCATION = "location";
    public static final String KEY_SHARE_PREFERENCES_WORK_FLOOR = "workFloor";
    public static final String KEY_SHARE_PREFERENCES_CARRIER = "carrier";
    public static final String KEY_SHARE_PREFERENCES_COMP_CODE = "compCode";
    public static final String KEY_SHARE_PREFERENCES_AUTHORIZED_PGM_TIME = "authorizedPgmTime";
    public static final String KEY_SHARE_PREFERENCES_TABKEY = "tabkey";
    /**
     * ControllerApplication restores, saves and resets exactly these keys as one group, with "?"
     * for a missing value, so a key added here is persisted with no other change. Work floor, tab
     * key and authorized-program time are kept outside both arrays.
     */
    public static final String[] ARRAY_KEY_USER_INFO = new String[]{
            KEY_SHARE_PREFERENCES_LOGIN_ID,
            KEY_SHARE_PREFERENCES_PERMISSION,
            KEY_SHARE_PREFERENCES_USER_NAME,
            KEY_SHARE_PREFERENCES_COMPANY,
            KEY_SHARE_PREFERENCES_DEPARTMENT,
            KEY_SHARE_PREFERENCES_DIVISION,
            KEY_SHARE_PREFERENCES_SECTION1,
            KEY_SHARE_PREFERENCES_SECTION2
    };
    /**
     * Saved by setEnvironment rather than setUserInfo, but clearUserInfo resets these together
     * with the user keys.
     */
    public static final String[] ARRAY_KEY_ENVIRONMENT = new String[]{
            KEY_SHARE_PREFERENCES_COUNTRY,
            KEY_SHARE_PREFERENCES_LOCATION,
            KEY_SHARE_PREFERENCES_CARRIER,
            KEY_SHARE_PREFERENCES_COMP_CODE
    };
    public static final String PGM_ID_ROOM = "HHKMD010";
    public static final String PGM_ID_OUT_OF_ORDER = "HHKMD020";
    /**
     * Parallel to ARRAY_ID_TITLE_PGM: setAuthorizedPgm names the id at index i with the title at
     * index i, so "HHKMD020" at index 1 gets title_pgm_out_of_order. Both arrays must keep the
     * same order and length, and an id missing here is dropped from the authorized list.
     */
    public static final String[] ARRAY_PGM_ID = {
            PGM_ID_ROOM,
            PGM_ID_OUT_OF_ORDER
    };
    public static final String MODE_SET_OOO = "O";
    public static final String MODE_CANCEL_OOO = "C";
    public static final String CODE_CODE_TYPE_ROOM_STATUS = "RMSTUS";
    public static final String CODE_CODE_TYPE_CLEAN_CODE = "CLEAN";
    /**
     * Values of the CLEAN code type, compared as strings rather than numbers.
     */
    public static final String CODE_CLEAN_CODE_CLEAN = "1";
    public static final String CODE_CLEAN_CODE_DIRTY = "2";
    public static final String CODE_COMP_CODE_TPE = "ELHS1";
    public static final String CODE_COMP_CODE_SHG = "ELHH1";
    public static final String CODE_COMP_CODE_PEN = "ELHP1";
    public static final String CODE_COMP_CODE_KLG = "ELHK1";
    public static final String CODE_COMP_CODE_TCG = "ELHT1";
    public static final String CODE_COMP_CODE_BKK = "ELHB1";
    public static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
    public static final int REQUEST_CODE_PERMISSION_ALL = 0;
    public static final int REQUEST_CODE_ROOM_DETAILS = 0;
    public static final String PACKAGE_NAME = BuildConfig.APPLICATION_ID;
    public static final String PACKAGE_NAME_ENG = BuildConfig.PACKAGE_NAME_ENG;
    public static final String APK_SAVE_FILE_NAME = BuildConfig.APK_SAVE_FILE_NAME;
    public static final String MIME_TYPE_APK = "application/vnd.android.package-archive";
    /**
     * These are resource ids, not text; setAuthorizedPgm turns them into strings through
     * getResources, so the titles follow the device locale.
     */
    public static final int ID_TITLE_PGM_ROOM = R.string.title_pgm_room;
    public static final int ID_TITLE_PGM_OUT_OF_ORDER = R.string.title_pgm_out_of_order;
    public static final int[] ARRAY_ID_TITLE_PGM = {
            ID_TITLE_PGM_ROOM,
            ID_TITLE_PGM_OUT_OF_ORDER
    };
    public static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
}
