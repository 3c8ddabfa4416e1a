/*
 * Shows one button per work environment row and, when a button is tapped, posts a changeWorkEnvr
 * request for that row. A successful reply stores the row as the application's environment,
 * replaces the stored tabkey with the reply's msg value and opens the floor chooser. A failed or
 * unreadable reply, or a network error, shows an alert instead. Every dialog takes its context and
 * strings from the RecyclerView captured on attach, so the adapter must be attached before any
 * reply arrives.
 */
package com.evsania.hhkm.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hhkm.app.ControllerApplication;
import com.evsania.hhkm.app.R;
import com.evsania.hhkm.app.alert.GenericAlertDialog;
import com.evsania.hhkm.app.dialog.FloorChooseDialog;
import com.evsania.hhkm.app.request.RequestController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChgEnvRecycleViewAdapter extends RecyclerView.Adapter<ChgEnvRecycleViewAdapter.ViewHolder> {

    /**
     * Serves both as the log tag and as the request tag passed to RequestController, so every
     * request from this adapter carries the same tag.
     */
    private static final String REQUEST_TAG = ChgEnvRecycleViewAdapter.class.getSimpleName();

    /**
     * Set only in onAttachedToRecyclerView; the reply and error callbacks read it for dialog
     * context and resource strings.
     */
    private RecyclerView mRecyclerView;
    /**
     * Each row is read by the keys country, location, carrier and, on success, compCode; a missing
     * key yields null.
     */
    private List<Map<String, String>> mEnvList;

    private String mCountry;
    private String mLocation;
    private String mCarrier;
    private String mTabkey;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Button mBtnLocation;

        /**
         * The tap handler is wired once per holder; onClick resolves the row through
         * getAdapterPosition at tap time, so a reused holder sends the row it currently shows.
         */
        public ViewHolder(View chgEnvRecycleView) {
            super(chgEnvRecycleView);
            mBtnLocation = (Button) chgEnvRecycleView.findViewById(R.id.btn_location);
            mBtnLocation.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // The chosen row is copied into adapter fields for the request. The response callback
            // stores the row itself, so a second tap before the reply cannot change what it stores.
            final Map<String, String> envSent = mEnvList.get(getAdapterPosition());
            mCountry = mEnvList.get(getAdapterPosition()).get("country");
            mLocation = mEnvList.get(getAdapterPosition()).get("location");
            mCarrier = mEnvList.get(getAdapterPosition()).get("carrier");
            // A null tabkey becomes an empty string, so the encode call below always gets a value
            // for it.
            mTabkey = (ControllerApplication.getInstance().getTabkey() == null) ? "" : ControllerApplication.getInstance().getTabkey();

            Map<String, String> mParams = new HashMap<>();
            // xctl names the server action; every other value is URL-encoded as UTF-8 before it
            // goes into the parameter map.
            mParams.put("xctl", "changeWorkEnvr");
            // Java always supports UTF-8, so the catch is not expected to run; if it did, the
            // request would still go out with whichever parameters were already added.
            try {
                mParams.put("country", URLEncoder.encode(mCountry, "utf-8"));
                mParams.put("location", URLEncoder.encode(mLocation, "utf-8"));
                mParams.put("carrier", URLEncoder.encode(mCarrier, "utf-8"));
                mParams.put("tabkey", URLEncoder.encode(mTabkey, "utf-8"));
            } catch (UnsupportedEncodingException e) {e.printStackTrace();}

            RequestController.getmInstance().makeStringRequest(
                    view.getContext(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // The reply must be a JSON object whose boolean success picks the
                                // branch; a missing field or malformed JSON ends in the
                                // JSONException alert.
                                boolean success = jsonObject.getBoolean("success");
                                if (success) {
                                    Log.d(REQUEST_TAG, "Post success....");

                                    // environment 변수 부여
                                    Map<String, String> environmentMap = new HashMap<String, String>();
                                    // compCode is stored even though it is not sent, so it has to
                                    // be present in the list row for the environment to carry it.
                                    environmentMap.put("country", envSent.get("country"));
                                    environmentMap.put("location", envSent.get("location"));
                                    environmentMap.put("carrier", envSent.get("carrier"));
                                    environmentMap.put("compCode", envSent.get("compCode"));
                                    ControllerApplication.getInstance().setEnvironment(environmentMap);

                                    // On success msg carries the new tabkey, which later taps send
                                    // back as the tabkey parameter.
                                    String newTabkey = jsonObject.getString("msg");
                                    ControllerApplication.getInstance().setTabkey(newTabkey);

                                    // Floor 선택 다이얼로그 호출
                                    FloorChooseDialog floorChooseDialog = new FloorChooseDialog(mRecyclerView.getContext());
                                    floorChooseDialog.show();
                                }
                                else {
                                    String msg = jsonObject.getString("msg");
                                    new GenericAlertDialog().showAlert(
                                            mRecyclerView.getContext(),
                                            mRecyclerView.getResources().getString(R.string.title_fragment_login),
                                            mRecyclerView.getResources().getString(R.string.msg_login_failed) + " " + msg
                                    );
                                }
                            } catch (JSONException e) {
                                new GenericAlertDialog().showAlert(
                                        mRecyclerView.getContext(),
                                        mRecyclerView.getResources().getString(R.string.title_fragment_login),
                                        mRecyclerView.getResources().getString(R.string.msg_json_exception)
                                );
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(REQUEST_TAG, error.getMessage(), error);
                            // The error message is appended directly to the response-error string,
                            // with no separator.
                            new GenericAlertDialog().showAlert(
                                    mRecyclerView.getContext(),
                                    mRecyclerView.getResources().getString(R.string.title_fragment_login),
                                    mRecyclerView.getResources().getString(R.string.msg_response_error) + error.getMessage()
                            );
                        }
                    },
                    mParams,
                    REQUEST_TAG
            );
        }
    }

    public ChgEnvRecycleViewAdapter(ArrayList<Map<String, String>> envList) {
        this.mEnvList = envList;
    }

    @Override
    public ChgEnvRecycleViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row inflates recycle_view_chg_env, which must contain the btn_location button the
        // holder looks up.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_view_chg_env, parent, false);
        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final ChgEnvRecycleViewAdapter.ViewHolder holder, int position) {
        // The label joins country, location and carrier with hyphens; a row of A, B and C reads
        // A-B-C.
        holder.mBtnLocation.setText(mEnvList.get(position).get("country") + "-" + mEnvList.get(position).get("location") + "-" + mEnvList.get(position).get("carrier"));
    }

    @Override
    public int getItemCount() {
        return mEnvList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The reply callbacks run after onClick has returned and need a context and resources, so
        // the RecyclerView is kept here for them.
        mRecyclerView = recyclerView;
    }
}
