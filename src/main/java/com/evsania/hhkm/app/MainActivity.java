/*
 * Hosts the app's drawer shell. On create it requests missing runtime permissions, registers
 * itself as a listener on the default SharedPreferences and fills the drawer header. It then
 * either shows the login screen or logs in again with the stored credentials. login posts a
 * checkpwd request through RequestController; on success it stores user info and the environment
 * in ControllerApplication and issues the follow-up requests, and on failure it shows an alert and
 * the login fragment. Every normal screen change goes through loadFragment, which checks the menu
 * item, rebuilds the toolbar spinner and posts the fragment transaction on a Handler. A change to
 * the authorizedPgmTime preference reloads the current screen, so the spinner and main fragment
 * pick up the new program list; the three static fields carry the current selection across
 * activity instances.
 */
package com.evsania.hhkm.app;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hhkm.app.alert.GenericAlertDialog;
import com.evsania.hhkm.app.fragment.BlankFragment;
import com.evsania.hhkm.app.fragment.ChgEnvFragment;
import com.evsania.hhkm.app.fragment.LoginFragment;
import com.evsania.hhkm.app.fragment.MainFragment;
import com.evsania.hhkm.app.fragment.OutOfOrderFragment;
import com.evsania.hhkm.app.fragment.RoomFragment;
import com.evsania.hhkm.app.request.RequestController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Index into ControllerApplication's authorized program list; it picks the spinner entry and,
     * in getFragment, the main fragment. Being static, it keeps its value when the activity is
     * recreated and starts at 0.
     */
    private static int mCurrPgmIndex = 0;
    /**
     * Position of the checked drawer menu item. It is used directly as a menu position in
     * selectNavMenu and as an index into mActivityTitles.
     */
    public static int mCurrNavItemIndex = Configuration.INDEX_MENU_ITEM_MAIN;
    /**
     * Tag given to the fragment that loadFragment places in frame_layout_main.
     */
    public static String mCurrFragmentTag = "main";

    /**
     * Serves both as the log tag and as the request tag passed to makeStringRequest.
     */
    private static final String REQUEST_TAG = MainActivity.class.getSimpleName();
    private NavigationView mNavigationView;
    private TextView mTxtAppTitle;
    private TextView mTxtCurrUserName;
    private TextView mTxtCurrEnv;
    private TextView mTxtWorkFloor;
    private String[] mActivityTitles;
    private Handler mHandler;
    /**
     * Adapter built in initToolbar. setToolbarTitle later gives the spinner a fresh adapter, so
     * this one is in use only until the first loadFragment.
     */
    private ArrayAdapter<String> mArrayAdapterPgm;
    private UpdateManager mUpdateManager;
    private SharedPreferences mPreferences;
    /**
     * Holds the password given to login so the asynchronous response listener can store it under
     * "permission", the key onCreate reads back on the next start.
     */
    private String mTempPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Permission requests are asynchronous. onCreate carries on at once, and the user's
        // answers arrive later in onRequestPermissionsResult.
        checkPermissions();

        // 註冊 Shared Preferences 資料改變的監聽器
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mPreferences.registerOnSharedPreferenceChangeListener(this);

        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        mTxtAppTitle = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.txt_app_title);
        // Appends the build's version name in parentheses to the header title text from the
        // layout.
        mTxtAppTitle.setText(mTxtAppTitle.getText().toString() + " (" + Configuration.VERSION_NAME + ")");
        mTxtCurrUserName = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.txt_curr_user_name);
        mTxtCurrEnv = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.txt_curr_env);
        mTxtWorkFloor = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.txt_work_floor);

        mCurrNavItemIndex = Configuration.INDEX_MENU_ITEM_MAIN;
        mCurrFragmentTag = "main";
        Map<String, String> userInfoMap = ControllerApplication.getInstance().getUserInfo();
        // 不可登入?代表有登入過，這時候執行其他登入動作，否則跳至登入畫面
        String loginId = userInfoMap.get("login");
        String password = userInfoMap.get("permission");

        // A stored login of "?" routes to the login screen. Otherwise the header is filled from
        // stored values right away, and login re-authenticates in the background while the main
        // screen loads below.
        if ("?".equals(loginId)) {
            mCurrNavItemIndex = Configuration.INDEX_MENU_ITEM_LOGIN;
            mCurrFragmentTag = "login";
        } else {
            mCurrNavItemIndex = Configuration.INDEX_MENU_ITEM_MAIN;
            mCurrFragmentTag = "main";
            mTxtCurrUserName.setText(userInfoMap.get("userName"));
            Map<String, String> environmentMap = ControllerApplication.getInstance().getEnvironment();
            mTxtCurrEnv.setText(environmentMap.get("country") + "-" + environmentMap.get("location") +
                    "-" + environmentMap.get("carrier"));
            mTxtWorkFloor.setText(ControllerApplication.getInstance().getWorkFloorString());
            login(loginId, password);
        }

        mHandler = new Handler();
        // Titles are looked up by drawer position in setToolbarTitle for every screen except main.
        mActivityTitles = getResources().getStringArray(R.array.nav_item_activity_titles);
        // Runs before loadFragment so that the spinner listener and the support action bar exist
        // when setToolbarTitle first fills the spinner.
        Toolbar toolbar = initToolbar(R.id.toolbar, R.id.spn_title);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Needs mHandler and mActivityTitles, which are created just above. Calling it earlier
        // would dereference null.
        loadFragment(mCurrNavItemIndex, mCurrFragmentTag);

        // 自動更新
        mUpdateManager = new UpdateManager(this);
        // onResume also runs after onCreate, so on a fresh start checkUpdateInfo is called from
        // both places.
        mUpdateManager.checkUpdateInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 再檢查一次版本更新
        mUpdateManager = new UpdateManager(this);
        mUpdateManager.checkUpdateInfo();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the preference store stops calling back into
        // this activity after it is destroyed.
        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Sends xctl=checkpwd with the id, the password and the device MAC address, and expects a JSON
     * reply with a boolean success. Every field on success is read with getString, so any missing
     * key throws JSONException and falls into the same alert-and-login-screen path as a rejected
     * password. The error paths replace the fragment directly, so mCurrNavItemIndex and the
     * toolbar spinner keep their previous state.
     */
    public void login(String userName, String password) {
        mTempPassword = password;
        Map<String, String> mParams = new HashMap<>();
        mParams.put("xctl", "checkpwd");
        mParams.put("id", userName);
        mParams.put("pwd", password);
        mParams.put("macAddress", ControllerApplication.getInstance().getMacAddress());

        RequestController.getmInstance().makeStringRequest(this, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean throws JSONException when "success" is absent or is not a
                    // boolean, which sends the reply to the catch block.
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        String loginId = jsonObject.getString("loginId");
                        String userName = jsonObject.getString("userName");
                        String company = jsonObject.getString("company");
                        String department = jsonObject.getString("department");
                        String division = jsonObject.getString("division");
                        String section1 = jsonObject.getString("section1");
                        String section2 = jsonObject.getString("section2");
                        String country = jsonObject.getString("country");
                        String location = jsonObject.getString("location");
                        String carrier = jsonObject.getString("carrier");
                        String compCode = jsonObject.getString("compCode");

                        // Only these eight keys are stored as user info. The environment fields
                        // from the reply are handled separately below.
                        Map<String, String> userInfoMap = new HashMap<>();
                        userInfoMap.put("login", loginId);
                        userInfoMap.put("permission", mTempPassword);
                        userInfoMap.put("userName", userName);
                        userInfoMap.put("company", company);
                        userInfoMap.put("department", department);
                        userInfoMap.put("division", division);
                        userInfoMap.put("section1", section1);
                        userInfoMap.put("section2", section2);
                        ControllerApplication.getInstance().setUserInfo(userInfoMap);

                        Map<String, String> environmentMap = ControllerApplication.getInstance().getEnvironment();
                        // The reply's environment is used only when none is stored. For example,
                        // with an empty stored map and a reply of country TW, location A, carrier
                        // B, those values and compCode become the environment; a previously chosen
                        // environment is kept instead.
                        if (environmentMap.size() == 0) {
                            Log.d(REQUEST_TAG, "重啟沒有環境使用重新登入取得的環境 : " + country + "-" + location + "-" +
                                    carrier + "-" + compCode);
                            Map<String, String> environmentMap1 = new HashMap<>();
                            environmentMap1.put("country", country);
                            environmentMap1.put("location", location);
                            environmentMap1.put("carrier", carrier);
                            environmentMap1.put("compCode", compCode);
                            ControllerApplication.getInstance().setEnvironment(environmentMap1);
                        } else {
                            Log.d(REQUEST_TAG, "重啟使用之前最後(變更過或沒變更過)的環境 : " +
                                    environmentMap.get("country") + "-" + environmentMap.get("location") + "-" +
                                    environmentMap.get("carrier") + "-" + environmentMap.get("compCode"));
                        }

                        // Resets the tab key, then issues four requests in this order. This method
                        // does not wait for any of their results, so the program list reaches the
                        // screen later through the authorizedPgmTime preference listener.
                        ControllerApplication.getInstance().setTabkey("");
                        RequestController.getmInstance().createFormSession(getApplicationContext());
                        RequestController.getmInstance().setMacAddress(getApplicationContext());
                        RequestController.getmInstance().getAuthorizedPgm(getApplicationContext());
                        RequestController.getmInstance().getAuthorizedAction(getApplicationContext());
                    } else {
                        // The server's msg text is appended after the generic login-failed message
                        // in the alert.
                        String msg = jsonObject.getString("msg");
                        GenericAlertDialog gad = new GenericAlertDialog();
                        gad.showAlert(MainActivity.this,
                                getResources().getString(R.string.title_fragment_login),
                                getResources().getString(R.string.msg_login_failed) + " " + msg);
                        // Shows LoginFragment without going through loadFragment, under the tag
                        // "main". commitAllowingStateLoss lets the commit go through even if the
                        // reply arrives after the activity state has been saved.
                        Fragment fragment = new LoginFragment();
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                                android.R.anim.fade_out);
                        fragmentTransaction.replace(R.id.frame_layout_main, fragment,
                                "main");
                        fragmentTransaction.commitAllowingStateLoss();
                        // Only the menu check mark moves to login; the current index fields are
                        // not changed here.
                        mNavigationView.getMenu().getItem(Configuration.INDEX_MENU_ITEM_LOGIN).setChecked(true);
                    }
                } catch (JSONException e) {
                    GenericAlertDialog gad = new GenericAlertDialog();
                    gad.showAlert(MainActivity.this,
                            getResources().getString(R.string.title_fragment_login),
                            getResources().getString(R.string.msg_json_exception));
                    Fragment fragment = new LoginFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                    fragmentTransaction.replace(R.id.frame_layout_main, fragment,
                            "main");
                    fragmentTransaction.commitAllowingStateLoss();
                    mNavigationView.getMenu().getItem(Configuration.INDEX_MENU_ITEM_LOGIN).setChecked(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures get the same treatment as a rejected login: an alert
                // with Volley's message, then the login screen.
                Log.e(REQUEST_TAG, error.getMessage(), error);
                GenericAlertDialog gad = new GenericAlertDialog();
                gad.showAlert(MainActivity.this,
                        getResources().getString(R.string.title_fragment_login),
                        getResources().getString(R.string.msg_response_error) + error.getMessage());
                Fragment fragment = new LoginFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                fragmentTransaction.replace(R.id.frame_layout_main, fragment,
                        "main");
                fragmentTransaction.commitAllowingStateLoss();
                mNavigationView.getMenu().getItem(Configuration.INDEX_MENU_ITEM_LOGIN).setChecked(true);
            }
        }, mParams, REQUEST_TAG);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The keys are tested independently, so each change updates only the matching header part.
        // "xxxxxx" is shown when a value is absent.
        if (key.equals("userName")) {
            mTxtCurrUserName.setText(sharedPreferences.getString(key, "xxxxxx"));
        }

        // Reloads the current screen so getFragment and setToolbarTitle read the refreshed
        // authorized program list.
        if (key.equals("authorizedPgmTime")) {
            loadFragment(mCurrNavItemIndex, mCurrFragmentTag);
        }

        // The environment line is refreshed only when compCode changes. It reads country, location
        // and carrier from the same preferences, so those must already be stored by then, or
        // "xxxxxx" appears.
        if (key.equals("compCode")) {
            mTxtCurrEnv.setText(sharedPreferences.getString("country", "xxxxxx") + "-" +
                    sharedPreferences.getString("location", "xxxxxx") + "-" +
                    sharedPreferences.getString("carrier", "xxxxxx"));
        }

        if (key.equals("workFloor")) {
            mTxtWorkFloor.setText(ControllerApplication.getInstance().getWorkFloorString());
        }
    }

    /**
     * The menu check and toolbar update at once. The fragment replacement is posted to mHandler
     * and so runs on a later pass of the main thread's message loop, after the current callback,
     * such as a drawer selection, returns.
     */
    public void loadFragment(int navItemIndex, String fragmentTag) {
        selectNavMenu(navItemIndex);
        setToolbarTitle(R.id.toolbar, R.id.spn_title, navItemIndex);
        // The local class copies the arguments so the posted task uses the values from this call.
        class PendingRunnable implements Runnable {
            private int navItemIndex;
            private String fragmentTag;

            public PendingRunnable(int navItemIndex, String fragmentTag) {
                this.navItemIndex = navItemIndex;
                this.fragmentTag = fragmentTag;
            }

            @Override
            public void run() {
                // Skip the transaction if the activity has been destroyed
                if (!isDestroyed()) {
                    // The fragment is chosen when the task runs, so it reflects mCurrPgmIndex at
                    // that moment rather than at posting time.
                    Fragment currFragment = getFragment(navItemIndex);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                    fragmentTransaction.replace(R.id.frame_layout_main, currFragment,
                            fragmentTag);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        }

        PendingRunnable pendingRunnable = new PendingRunnable(navItemIndex, fragmentTag);
        mHandler.post(pendingRunnable);

        // onCreateOptionsMenu adds no items, so this rebuild leaves the options menu empty.
        invalidateOptionsMenu();
    }

    /**
     * For the main screen, the pgmId of entry mCurrPgmIndex decides: "HHKMD010" gives
     * RoomFragment, "HHKMD020" gives OutOfOrderFragment, and anything else or an empty list gives
     * BlankFragment. For example, the list [{pgmId: HHKMD020}] with index 0 yields
     * OutOfOrderFragment. mCurrPgmIndex must be below the list size or get throws. The settings
     * index and any other index fall to MainFragment.
     */
    private Fragment getFragment(int navItemIndex) {
        Fragment fragment;
        switch (navItemIndex) {
            case Configuration.INDEX_MENU_ITEM_MAIN:
                fragment = ControllerApplication.getInstance().getAuthorizedPgm().size() > 0 ?
                        "HHKMD010".equals(ControllerApplication.getInstance().getAuthorizedPgm().get(mCurrPgmIndex).get("pgmId")) ?
                                new RoomFragment() : "HHKMD020".equals(ControllerApplication.getInstance().getAuthorizedPgm().get(mCurrPgmIndex).get("pgmId")) ?
                                OutOfOrderFragment.newInstance() : BlankFragment.newInstance()
                        : BlankFragment.newInstance();
                break;
            case Configuration.INDEX_MENU_ITEM_LOGIN:
                fragment = LoginFragment.newInstance();
                break;
            case Configuration.INDEX_MENU_ITEM_CHG_ENV:
                fragment = ChgEnvFragment.newInstance();
                break;
            default:
                fragment = MainFragment.newInstance();
                break;
        }

        return fragment;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so no options items are shown and the
        // action_settings branch below is reached only if some other code adds that item.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_main) {
            mCurrNavItemIndex = Configuration.INDEX_MENU_ITEM_MAIN;
            mCurrFragmentTag = "main";
        } else if (id == R.id.nav_login) {
            logout();
            ControllerApplication.getInstance().clearUserInfo();
            mCurrNavItemIndex = Configuration.INDEX_MENU_ITEM_LOGIN;
            mCurrFragmentTag = "login";
        } else if (id == R.id.nav_chg_env) {
            mCurrNavItemIndex = Configuration.INDEX_MENU_ITEM_CHG_ENV;
            mCurrFragmentTag = "chgEnv";
        } else if (id == R.id.nav_settings) {
            mCurrNavItemIndex = Configuration.INDEX_MENU_ITEM_SETTINGS;
            mCurrFragmentTag = "settings";
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        item.setChecked(true);

        loadFragment(mCurrNavItemIndex, mCurrFragmentTag);

        return true;
    }

    /**
     * getItem takes a position, not an id, so the Configuration.INDEX_MENU_ITEM_* constants must
     * match the order of items in the drawer menu.
     */
    private void selectNavMenu(int navItemIndex) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(navItemIndex).setChecked(true);
        mCurrNavItemIndex = navItemIndex;
    }

    /**
     * On the main screen the spinner lists each authorized program's pgmName and can be changed by
     * the user. If the list is empty, the spinner keeps the null adapter and stays blank. On every
     * other screen it shows the single title for that drawer position and is disabled.
     */
    public void setToolbarTitle(int tbrId, int spnTitleId, int navItemIndex) {
        Spinner spinner = (Spinner) findViewById(spnTitleId);
        spinner.setAdapter(null);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_title, new ArrayList<String>());
        dataAdapter.setDropDownViewResource(R.layout.spinner_title);
        if (navItemIndex == Configuration.INDEX_MENU_ITEM_MAIN) {
            if (ControllerApplication.getInstance().getAuthorizedPgm().size() > 0) {
                for (Map<String, String> pgmMap : ControllerApplication.getInstance().getAuthorizedPgm()) {
                    dataAdapter.add(pgmMap.get("pgmName"));
                }
                spinner.setAdapter(dataAdapter);
                // Selecting mCurrPgmIndex here makes the spinner callback see an unchanged
                // position, so it does not call loadFragment again and start a reload loop.
                spinner.setSelection(mCurrPgmIndex);
                spinner.setEnabled(true);
            }
        }
        else {
            dataAdapter.add(mActivityTitles[navItemIndex]);
            spinner.setAdapter(dataAdapter);
            spinner.setEnabled(false);
        }
        dataAdapter.notifyDataSetChanged();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    public Toolbar initToolbar(int tbrId, int spnTitleId) {
        Toolbar toolbar = (Toolbar) findViewById(tbrId);
        Spinner spinner = (Spinner) findViewById(spnTitleId);
        // The listener acts only when the position differs from mCurrPgmIndex and the main screen
        // is shown. It stores the new index and reloads the main fragment, which getFragment then
        // chooses from that program.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int position, long id)
            {
                if(mCurrPgmIndex != position) {
                    if (mCurrNavItemIndex == Configuration.INDEX_MENU_ITEM_MAIN) {
                        mCurrPgmIndex = position;
                        loadFragment(mCurrNavItemIndex, mCurrFragmentTag);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView adapterView)
            {
                // A spinner reports nothing selected when its adapter is cleared or emptied, for
                // example by setAdapter(null) in setToolbarTitle.
                Toast.makeText(MainActivity.this,
                        getResources().getString(R.string.msg_no_item_selected), Toast.LENGTH_SHORT).show();
            }
        });
        // 做一個空的 Adapter 留起來給後面異動
        mArrayAdapterPgm = new ArrayAdapter<>(this, R.layout.spinner_title, new ArrayList<String>());
        mArrayAdapterPgm.setDropDownViewResource(R.layout.spinner_title);
        spinner.setAdapter(mArrayAdapterPgm);
        if (ControllerApplication.getInstance().getAuthorizedPgm().size() > 0) {
            for (Map<String, String> pgmMap : ControllerApplication.getInstance().getAuthorizedPgm()) {
                mArrayAdapterPgm.add(pgmMap.get("pgmName"));
                // Runs once per program, so the selection is set to the first entry again after
                // each add.
                spinner.setSelection(0);
            }
        }
        // Makes this toolbar the support action bar and hides the default title, so the spinner
        // serves as the title.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        return toolbar;
    }

    /**
     * Writes the static index shared with getFragment and the spinner. The next loadFragment uses
     * it, and it must stay within the authorized program list.
     */
    public void setCurrPgmIndex(int pgmIndex) {
        mCurrPgmIndex = pgmIndex;
    }

    public int getCurrPgmIndex() {
        return mCurrPgmIndex;
    }

    /**
     * Sends xctl=logout with type=json. A successful reply is ignored, and only a failure shows an
     * alert, under the logout title.
     */
    public void logout() {
        Map<String, String> mParams = new HashMap<>();
        mParams.put("xctl", "logout");
        mParams.put("type", "json");

        RequestController.getmInstance().makeStringRequest(this, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(REQUEST_TAG, error.getMessage(), error);
                GenericAlertDialog gad = new GenericAlertDialog();
                gad.showAlert(MainActivity.this,
                        getResources().getString(R.string.title_fragment_logout),
                        getResources().getString(R.string.msg_response_error) + error.getMessage());
            }
        }, mParams, REQUEST_TAG);
    }

    /**
     * Gathers every permission in Configuration.PERMISSIONS that is not yet granted and asks for
     * them in a single request, or skips the request when the list is empty. It returns true in
     * either case.
     */
    private boolean checkPermissions() {
        List<String> permissionsNeedList = new ArrayList<>();

        for (String permission : Configuration.PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeedList.add(permission);
                Log.d(REQUEST_TAG, "permission need : " + permission);
            }
        }

        if (!permissionsNeedList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeedList.toArray(new String[permissionsNeedList.size()]),
                    Configuration.REQUEST_CODE_PERMISSION_ALL);
        }

        return true;
    }

    /**
     * Only REQUEST_CODE_PERMISSION_ALL is handled. An empty grantResults, which happens when the
     * request is interrupted, is ignored, and denied permissions are only listed in a toast; the
     * activity keeps running either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(REQUEST_TAG, requestCode + "");
        switch (requestCode) {
            case Configuration.REQUEST_CODE_PERMISSION_ALL:
                ArrayList<String> notAllowPermissionList = new ArrayList<>();

                if (grantResults.length > 0) {
                    // permissions and grantResults are parallel arrays, so index i pairs each
                    // permission with its own result.
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            notAllowPermissionList.add(permissions[i]);
                            Log.d(REQUEST_TAG, "not allow : " + permissions[i]);
                        }
                    }

                    if (notAllowPermissionList.size() > 0) {
                        Toast.makeText(this, getResources().getString(R.string.msg_permission_not_allow_list) +
                                        "\n" + notAllowPermissionList.toString(),
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
        }
    }
}
