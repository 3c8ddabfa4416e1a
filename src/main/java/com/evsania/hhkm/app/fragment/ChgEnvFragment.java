/*
 * Each time the fragment's view is created, it requests from the server the list of environments
 * open to the user and shows that list in a RecyclerView. The request is sent from onCreateView
 * and the reply is handled later. Each returned row becomes a map with country, location, carrier
 * and compCode, and the list is handed to ChgEnvRecycleViewAdapter. A server refusal, a malformed
 * reply or a network error shows an alert instead of the list.
 */
package com.evsania.hhkm.app.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hhkm.app.R;
import com.evsania.hhkm.app.adapter.ChgEnvRecycleViewAdapter;
import com.evsania.hhkm.app.alert.GenericAlertDialog;
import com.evsania.hhkm.app.request.RequestController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChgEnvFragment extends Fragment {
    private static final String REQUEST_TAG = ChgEnvFragment.class.getSimpleName();
    /**
     * Shared by newInstance, so every call returns the same fragment object. The field is public
     * and this class never clears it.
     */
    public static ChgEnvFragment mInstance;

    private View mView;
    private SharedPreferences mPreferences;
    private ArrayList<Map<String, String>> mEnvList;

    public static ChgEnvFragment newInstance() {
        if (mInstance == null) {
            mInstance = new ChgEnvFragment();
        }

        return mInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mView = inflater.inflate(R.layout.fragment_chg_env, container, false);

        // Request action
        Map<String, String> mParams = new HashMap<String, String>();
        // Only the action name is sent; no other parameters go with it.
        mParams.put("action", "HUIMD010_GetUserEnvr");

        RequestController.getmInstance().makeStringRequest(
                getContext(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The reply may come after the user has left this screen.
                        if (!isAdded()) return;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing or non-boolean "success" field throws JSONException and
                            // lands in the catch below.
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                Log.d(REQUEST_TAG, "length : " + String.valueOf(jsonArray.length()));
                                // Rebuilt on every reply, so a new load replaces earlier rows
                                // rather than adding to them.
                                mEnvList = new ArrayList<Map<String, String>>();

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObjectEnv = jsonArray.getJSONObject(i);
                                    Map<String, String> userEnv = new HashMap<String, String>();
                                    // getString throws if any of the four keys is missing from a
                                    // row. That abandons the whole list and shows the JSON alert,
                                    // and rows already read are not displayed.
                                    userEnv.put("country", jsonObjectEnv.getString("country"));
                                    userEnv.put("location", jsonObjectEnv.getString("location"));
                                    userEnv.put("carrier", jsonObjectEnv.getString("carrier"));
                                    userEnv.put("compCode", jsonObjectEnv.getString("compCode"));

                                    mEnvList.add(userEnv);
                                    Log.d(REQUEST_TAG, jsonObjectEnv.getString("location"));
                                }
                                // Looked up through mView because this handler may run after
                                // onCreateView has returned.
                                RecyclerView recyclerViewChgEnv = (RecyclerView) mView.findViewById(R.id.recycle_view_chg_env);
                                recyclerViewChgEnv.setLayoutManager(new LinearLayoutManager(getContext()));
                                // With zero rows no adapter is set, so the RecyclerView stays
                                // empty and no message is shown.
                                if (mEnvList != null && mEnvList.size() > 0) {
                                    Log.d(REQUEST_TAG, "mEnvList > 0, go adapter");
                                    ChgEnvRecycleViewAdapter chgEnvRecycleViewAdapter = new ChgEnvRecycleViewAdapter(mEnvList);
                                    recyclerViewChgEnv.setAdapter(chgEnvRecycleViewAdapter);
                                }

                            } else {
                                // A refusal is expected to carry "msg", whose text is appended
                                // after the localized failure message.
                                String msg = jsonObject.getString("msg");
                                new GenericAlertDialog().showAlert(getContext(),
                                        getResources().getString(R.string.title_fragment_chg_env),
                                        getResources().getString(R.string.msg_chg_env_failed) + " " + msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            new GenericAlertDialog().showAlert(getContext(),
                                    getResources().getString(R.string.title_fragment_chg_env),
                                    getResources().getString(R.string.msg_json_exception));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same attachment guard as in onResponse, because getResources() and
                        // getContext() need the fragment attached.
                        if (!isAdded()) return;
                        // error
                        Log.e(REQUEST_TAG, error.getMessage(), error);
                        new GenericAlertDialog().showAlert(getContext(),
                                getResources().getString(R.string.title_fragment_chg_env),
                                getResources().getString(R.string.msg_response_error) + error.getMessage());
                    }
                },
                mParams, REQUEST_TAG);

        // Returned without waiting for the reply; the list is filled in when the response handler
        // runs.
        return mView;
    }

}
