/*
 * Shows a non-cancelable dialog where the user picks work floors, then sends the picks to the
 * server. show builds the dialog with an empty floor list and asks the server for floors. The
 * response replaces mFloorTOList and the adapter. The select-all box and the submit handler both
 * read that shared list. Submit collects the floors marked "Y" into a JSON request and, only when
 * the server reports success, stores those floor codes globally and sends MainActivity to the main
 * page; cancel goes to the main page without saving. The context must be a MainActivity, since
 * both exits cast it.
 */
package com.evsania.hhkm.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hhkm.app.Configuration;
import com.evsania.hhkm.app.ControllerApplication;
import com.evsania.hhkm.app.MainActivity;
import com.evsania.hhkm.app.R;
import com.evsania.hhkm.app.adapter.FloorRecycleViewAdapter;
import com.evsania.hhkm.app.alert.GenericAlertDialog;
import com.evsania.hhkm.app.request.RequestController;
import com.evsania.hhkm.app.to.FloorTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloorChooseDialog {
    /**
     * Also cast to MainActivity when the dialog closes, so a different Context type fails at that
     * cast.
     */
    private final Context mContext;
    private Dialog mDialog;
    private static final String REQUEST_TAG = FloorChooseDialog.class.getSimpleName();
    private FloorRecycleViewAdapter mFloorRecycleViewAdapter;
    /**
     * Replaced wholesale when the floor response arrives; listeners always read this field, so
     * they see the newest list.
     */
    private List<FloorTO> mFloorTOList;
    private RecyclerView mRecyclerViewFloor;
    private Button mButtonSubmit, mButtonCancel;
    private CheckBox mCheckBoxSelectAll;
    /**
     * Filled during submit but handed to ControllerApplication only in the success callback, so a
     * failed request leaves the stored work floors unchanged.
     */
    private Set<String> mFloorSelectedSet;

    public FloorChooseDialog(Context context){
        mContext = context;
    }

    public FloorChooseDialog show(){
        mDialog = new Dialog(this.mContext, R.style.DialogStandard);
        mDialog.setContentView(R.layout.dialog_floor_choose);
        mDialog.setTitle(R.string.title_choose_work_floor);
        // Neither back nor an outside touch closes the dialog, so the submit and cancel buttons
        // are the only ways out.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        mRecyclerViewFloor = (RecyclerView) mDialog.findViewById(R.id.recycle_view_floor);
        // Two vertical columns of floor tiles.
        mRecyclerViewFloor.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mFloorTOList = new ArrayList<>();
        // The empty list keeps the RecyclerView valid until loadFloor's response installs the real
        // data.
        mFloorRecycleViewAdapter = new FloorRecycleViewAdapter(mContext, mFloorTOList);
        mRecyclerViewFloor.setAdapter(mFloorRecycleViewAdapter);
        // The request is asynchronous, so the listeners below are wired before any floors arrive.
        loadFloor(mDialog);

        mCheckBoxSelectAll = (CheckBox) mDialog.findViewById(R.id.chk_select_all);
        mCheckBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking marks every floor "Y" and unchecking clears every mark, including
                // floors the user picked one by one.
                if(isChecked) {
                    for (FloorTO floorTO : mFloorTOList) {
                        floorTO.setClick("Y");
                    }
                }else{
                    for (FloorTO floorTO : mFloorTOList) {
                        floorTO.setClick("");
                    }
                }
                // Rebinds the tiles so they show the marks just changed in the list.
                mFloorRecycleViewAdapter.updateView(mFloorTOList);
            }
        });

        mButtonSubmit = (Button) mDialog.findViewById(R.id.btn_submit);
        mButtonSubmit.setOnClickListener(btnSubmitOnClick);

        mButtonCancel = (Button) mDialog.findViewById(R.id.btn_cancel);
        mButtonCancel.setOnClickListener(btnCancelOnClick);

        mDialog.show();

        return this;
    }

    private final View.OnClickListener btnCancelOnClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // The dialog is dismissed before navigation so it does not stay over the main page.
            mDialog.dismiss();
            // If cancel, force redirect to main page
            ((MainActivity)mContext).loadFragment(Configuration.INDEX_MENU_ITEM_MAIN, "main");
        }
    };

    private final View.OnClickListener btnSubmitOnClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Guards against submitting before the floor list has loaded or when the server
            // returned no floors.
            if(mFloorTOList == null || mFloorTOList.size() == 0){
                new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_set_work_floor), mContext.getResources().getString(R.string.msg_no_data));
                return;
            }
            try {
                boolean hasClicked = false;
                Map<String, String> mParams = new HashMap<>();
                // The server operation goes in the "action" field; all other values travel as one
                // JSON string under "params".
                mParams.put("action", "HUIMD010_SetMacFloor");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
                jsonObject.put("appCode", "com.evsania.hhkm.app");
                jsonObject.put("macAddress", ControllerApplication.getInstance().getMacAddress());
                jsonObject.put("loginId", ControllerApplication.getInstance().getLoginId());
                JSONArray jsonArrayData = new JSONArray();
                // A set, so duplicate floor codes from the server are stored only once, while the
                // JSON array still lists each marked entry.
                mFloorSelectedSet = new HashSet<>();
                for (FloorTO floorTO : mFloorTOList) {
                    // Only the exact value "Y" counts as selected, matching what select-all and
                    // the tile marks write.
                    if("Y".equals(floorTO.getClick())){
                        JSONObject workJsonObject = new JSONObject();
                        workJsonObject.put("floor", floorTO.getFloorCode());
                        jsonArrayData.put(workJsonObject);
                        hasClicked = true;
                        mFloorSelectedSet.add(floorTO.getFloorCode());
                    }
                }
                jsonObject.put("floorList", jsonArrayData);
                mParams.put("params", jsonObject.toString());

                // The params are built before this check, but no request is sent when nothing is
                // marked.
                if(!hasClicked){
                    new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_set_work_floor), mContext.getResources().getString(R.string.msg_no_item_clicked));
                }else {
                    // Async post
                    RequestController.getmInstance().makeStringRequest(mContext,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        boolean success = jsonObject.getBoolean("success");
                                        if (success) {
                                            // Set Global Preference
                                            ControllerApplication.getInstance().setWorkFloor(mFloorSelectedSet);

                                            Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_submit_successfully), Toast.LENGTH_SHORT).show();

                                            mDialog.dismiss();
                                            // Force redirect to main page
                                            ((MainActivity)mContext).loadFragment(Configuration.INDEX_MENU_ITEM_MAIN, "main");
                                        } else {
                                            // The server's "msg" is appended to the localised
                                            // failure text.
                                            String msg = jsonObject.getString("msg");
                                            new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_set_work_floor), mContext.getResources().getString(R.string.msg_set_work_floor_failed) + " " + msg);
                                        }
                                    } catch (JSONException e) {
                                        // Covers a response that is not JSON or lacks "success",
                                        // or lacks "msg" on failure.
                                        new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_set_work_floor), mContext.getResources().getString(R.string.msg_json_exception));
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e(REQUEST_TAG, error.getMessage(), error);
                                    new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_set_work_floor), mContext.getResources().getString(R.string.msg_response_error) + error.getMessage());
                                }
                            }, mParams, REQUEST_TAG);
                }
            } catch (JSONException e) {
                new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_set_work_floor), mContext.getResources().getString(R.string.msg_json_exception));
            }
        }
    };

    /**
     * Callbacks take the context from the dialog argument, while the new list and adapter go into
     * the shared fields that select-all and submit read.
     */
    private void loadFloor(final Dialog dialog){
        Map<String, String> mParams = new HashMap<>();
        // Only the company code is sent; the response's "rows" array carries one object per floor.
        mParams.put("action", "HUIMD010_GetFloor");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
            mParams.put("params", jsonObject.toString());

            // Async post
            RequestController.getmInstance().makeStringRequest(dialog.getContext(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                boolean success = jsonObject.getBoolean("success");
                                if (success) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                    // A fresh list replaces the placeholder, so the adapter built
                                    // in show no longer sees the shown data.
                                    mFloorTOList = new ArrayList<FloorTO>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObjectFloor = jsonArray.getJSONObject(i);
                                        FloorTO floorTO = new FloorTO();
                                        floorTO.setFloorCode(jsonObjectFloor.getString("floor"));
                                        // The name is the floor code read as an integer plus "F":
                                        // for example, code "03" becomes 3 and then "3F", while
                                        // the code itself stays "03" for submit. Codes must be
                                        // integer text for Integer.valueOf.
                                        floorTO.setFloorName(Integer.valueOf(jsonObjectFloor.getString("floor")) + "F");
                                        mFloorTOList.add(floorTO);
                                        mRecyclerViewFloor = (RecyclerView) dialog.findViewById(R.id.recycle_view_floor);
                                        mFloorRecycleViewAdapter = new FloorRecycleViewAdapter(dialog.getContext(), mFloorTOList);
                                        // The adapter is rebuilt over the new list so the tiles
                                        // show the loaded floors.
                                        mRecyclerViewFloor.setAdapter(mFloorRecycleViewAdapter);
                                    }

                                } else {
                                    // A reported failure leaves the list empty, so submit shows
                                    // the no-data alert.
                                    String msg = jsonObject.getString("msg");
                                    new GenericAlertDialog().showAlert(dialog.getContext(), dialog.getContext().getResources().getString(R.string.title_get_floor)
                                            , dialog.getContext().getResources().getString(R.string.msg_get_floor_failed) + " " + msg);
                                }
                            } catch (JSONException e) {
                                new GenericAlertDialog().showAlert(dialog.getContext(), dialog.getContext().getResources().getString(R.string.title_get_floor)
                                        , dialog.getContext().getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(REQUEST_TAG, error.getMessage(), error);
                            new GenericAlertDialog().showAlert(dialog.getContext(), dialog.getContext().getResources().getString(R.string.title_get_floor)
                                    , dialog.getContext().getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    }, mParams, REQUEST_TAG);
        } catch (JSONException e) {
            // A failure here only prints the stack trace; no request is sent and the list stays
            // empty.
            e.printStackTrace();
        }
    }
}
