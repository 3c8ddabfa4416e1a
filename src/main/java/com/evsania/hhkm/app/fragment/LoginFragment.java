/*
 * Runs the login screen. It sends the typed user name, the password and the device MAC address to
 * the server. On success it stores the returned user and environment details in
 * ControllerApplication, resets the navigation state, starts the follow-up session requests and
 * opens floor selection. The cancel button goes to the main menu only when the recorded login id
 * is not "?". The fragment also listens to the default SharedPreferences and copies the user name
 * and environment into the navigation drawer header. It must be hosted by MainActivity, whose
 * nav_view drawer supplies those header fields.
 */
package com.evsania.hhkm.app.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hhkm.app.Configuration;
import com.evsania.hhkm.app.ControllerApplication;
import com.evsania.hhkm.app.MainActivity;
import com.evsania.hhkm.app.R;
import com.evsania.hhkm.app.Util;
import com.evsania.hhkm.app.alert.GenericAlertDialog;
import com.evsania.hhkm.app.dialog.FloorChooseDialog;
import com.evsania.hhkm.app.request.RequestController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences mPreferences;
    private static final String REQUEST_TAG = LoginFragment.class.getSimpleName();
    private EditText mEdtUserName;
    private EditText mEdtPassword;
    private Button mBtnLogin;
    private Button mBtnCancel;
    /**
     * Holds the password from the last login click so the response handler, which runs later, can
     * store it. Each click overwrites it.
     */
    private String mTempPassword;
    private NavigationView mNavigationView;
    /**
     * mTxtCurrUserName and mTxtCurrEnv live in the activity's drawer header, not in this
     * fragment's layout. onSharedPreferenceChanged updates them.
     */
    private TextView mTxtCurrUserName;
    private TextView mTxtCurrEnv;

    private View.OnClickListener btnLoginOnClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Util.hideSoftKeyboard(view);
            String userName = mEdtUserName.getText().toString();
            String password = mEdtPassword.getText().toString();
            mTempPassword = password;

            // Login sends an "xctl" command key rather than the "action" key used by the other
            // requests. Empty user names or passwords are sent as they are.
            Map<String, String> mParams = new HashMap<String, String>();
            mParams.put("xctl", "checkpwd");
            mParams.put("id", userName);
            mParams.put("pwd", password);
            mParams.put("macAddress", ControllerApplication.getInstance().getMacAddress());

            RequestController.getmInstance().makeStringRequest(
                    getContext(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The reply may come after the user has left this screen.
                            if (!isAdded()) return;
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                boolean success = jsonObject.getBoolean("success");
                                if (success) {
                                    // All eleven fields are read before any state changes. If one
                                    // is missing, JSONException leaves the previous user and
                                    // environment untouched and shows the JSON alert.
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

                                    Log.d(REQUEST_TAG, "Post success....");

                                    // User identity goes to setUserInfo and the environment to
                                    // setEnvironment as separate maps; the typed password is
                                    // stored under the key "permission".
                                    Map<String, String> userInfoMap = new HashMap<String, String>();
                                    userInfoMap.put("login", loginId);
                                    userInfoMap.put("permission", mTempPassword);
                                    userInfoMap.put("userName", userName);
                                    userInfoMap.put("company", company);
                                    userInfoMap.put("department", department);
                                    userInfoMap.put("division", division);
                                    userInfoMap.put("section1", section1);
                                    userInfoMap.put("section2", section2);
                                    ControllerApplication.getInstance().setUserInfo(userInfoMap);

                                    Map<String, String> environmentMap = new HashMap<String, String>();
                                    environmentMap.put("country", country);
                                    environmentMap.put("location", location);
                                    environmentMap.put("carrier", carrier);
                                    environmentMap.put("compCode", compCode);
                                    ControllerApplication.getInstance().setEnvironment(environmentMap);


                                    // The input fields are cleared only after a successful login,
                                    // so after a refusal the typed values stay in place for a
                                    // retry.
                                    mEdtUserName.setText("");
                                    mEdtPassword.setText("");
                                    // Resets the tab key to empty and the activity's current
                                    // program index to 0 before the new session's requests start.
                                    // The cast requires the host to be MainActivity.
                                    ControllerApplication.getInstance().setTabkey("");
                                    ((MainActivity) getContext()).setCurrPgmIndex(0);
                                    // The four RequestController calls are issued in this order
                                    // with this context. The floor dialog opens straight
                                    // afterwards, and nothing in this method waits for those
                                    // calls.
                                    RequestController.getmInstance().createFormSession(getContext());
                                    RequestController.getmInstance().setMacAddress(getContext());
                                    RequestController.getmInstance().getAuthorizedPgm(getContext());
                                    RequestController.getmInstance().getAuthorizedAction(getContext());

                                    FloorChooseDialog floorChooseDialog = new FloorChooseDialog(getContext());
                                    floorChooseDialog.show();

                                } else {
                                    // A refusal shows the server's "msg" after the localized
                                    // failure text.
                                    String msg = jsonObject.getString("msg");
                                    new GenericAlertDialog().showAlert(getContext(),
                                            getResources().getString(R.string.title_fragment_login),
                                            getResources().getString(R.string.msg_login_failed) + " " + msg);
                                }
                            } catch (JSONException e) {
                                new GenericAlertDialog().showAlert(getContext(),
                                        getResources().getString(R.string.title_fragment_login),
                                        getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isAdded()) return;
                            Log.e(REQUEST_TAG, error.getMessage(), error);

                            new GenericAlertDialog().showAlert(getContext(),
                                    getResources().getString(R.string.title_fragment_login),
                                    getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    },
                    mParams, REQUEST_TAG);
        }
    };

    private View.OnClickListener btnCancelOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mEdtUserName.setText("");
            mEdtPassword.setText("");

            // Any login id other than the literal "?" lets cancel load the main menu fragment.
            // With "?" the user stays on this screen and sees the must-login-first alert.
            if (!"?".equals(ControllerApplication.getInstance().getLoginId())) {
                ((MainActivity) getContext()).loadFragment(Configuration.INDEX_MENU_ITEM_MAIN, "main");
            } else {
                new GenericAlertDialog().showAlert(getContext(),
                        getResources().getString(R.string.title_fragment_login),
                        getResources().getString(R.string.msg_must_login_first));
            }

        }
    };

    /**
     * Creates a new fragment on every call, unlike ChgEnvFragment's shared instance.
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // This registration is what makes onSharedPreferenceChanged run when preference keys
        // change.
        mPreferences.registerOnSharedPreferenceChangeListener(this);
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // The drawer belongs to the activity, so it is found through getActivity().
        // getHeaderView(0) needs the drawer to have at least one header view.
        mNavigationView = (NavigationView) ((AppCompatActivity) getActivity()).findViewById(R.id.nav_view);
        mTxtCurrUserName = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.txt_curr_user_name);
        mTxtCurrEnv = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.txt_curr_env);

        findViewsById(view);

        // Touching the screen's root layout hides the keyboard. Returning false leaves the touch
        // unconsumed.
        view.findViewById(R.id.line_login).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideSoftKeyboard(v);
                return false;
            }
        });

        return view;
    }

    /**
     * Binds the two input fields and two buttons and attaches the click listeners defined above.
     * It runs from onCreateView after inflation.
     */
    private void findViewsById(View view) {
        mEdtUserName = (EditText) view.findViewById(R.id.edt_user_name);
        mEdtPassword = (EditText) view.findViewById(R.id.edt_password);
        mBtnLogin = (Button) view.findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(btnLoginOnClick);

        mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(btnCancelOnClick);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Get login User Name
        if ( key.equals("userName") ) {
            mTxtCurrUserName.setText(sharedPreferences.getString(key, "xxxxxx"));
        }

        // The environment line is rebuilt only when compCode changes, from whatever country,
        // location and carrier hold at that moment. For example, A, B and C give "A-B-C".
        if ( key.equals("compCode") ) {
            mTxtCurrEnv.setText(sharedPreferences.getString("country", "xxxxxx") + "-"
                            + sharedPreferences.getString("location", "xxxxxx") + "-"
                            + sharedPreferences.getString("carrier", "xxxxxx"));
        }
    }
}
