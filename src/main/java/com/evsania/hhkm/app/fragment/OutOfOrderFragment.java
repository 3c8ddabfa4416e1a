/*
 * Lets a user pick a floor and then a room, shows that room's out-of-order blocks in a list, opens
 * a dialog to add one, and cancels the rows the user has marked. onViewCreated wires two spinners,
 * the list and two buttons, then calls initFloor. Choosing a floor runs loadRoomNo, and choosing a
 * room runs loadRoomBlock. Each request goes through RequestController as an "action" name plus a
 * JSON "params" string carrying compCode. Each reply handler checks "success" and rebuilds its
 * list fields on success; otherwise it shows an alert with the server's "msg" or an error text.
 * The selected floor and room are held in fields that the add, remove and reload paths read.
 */
package com.evsania.hhkm.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hhkm.app.ControllerApplication;
import com.evsania.hhkm.app.R;
import com.evsania.hhkm.app.adapter.RoomBlockRecycleViewAdapter;
import com.evsania.hhkm.app.adapter.StandardSpinnerAdapter;
import com.evsania.hhkm.app.alert.GenericAlertDialog;
import com.evsania.hhkm.app.dialog.OutOfOrderDialog;
import com.evsania.hhkm.app.request.RequestController;
import com.evsania.hhkm.app.to.RoomBlockTO;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutOfOrderFragment extends Fragment {
    /**
     * Serves as the log tag in every error handler and is passed as the tag argument with each
     * request sent through RequestController.
     */
    private static final String REQUEST_TAG = OutOfOrderFragment.class.getSimpleName();
    private View mView;
    /**
     * Last floor row built; each row map holds "floor", the value sent to the server, and
     * "floorName", the key handed to the floor spinner's adapter.
     */
    private Map<String, String> mFloorMap;
    /**
     * The floor listener indexes this list by spinner position, so it must be the same list the
     * current floor adapter was built from.
     */
    private List<Map<String, String>> mFloorList;
    private Map<String, String> mRoomNoMap;
    /**
     * Rows behind the room spinner, each holding only "roomNo"; the room listener indexes it by
     * position, like the floor list.
     */
    private List<Map<String, String>> mRoomNoList;
    private Spinner mSpinnerFloor;
    private Spinner mSpinnerRoomNo;
    private String mFloorSelected;
    /**
     * Read by the add button, the remove button and the reload after a successful cancel.
     */
    private String mRoomNoSelected;
    private RoomBlockRecycleViewAdapter mRoomBlockRecycleViewAdapter;
    private RecyclerView mRecyclerViewRoomBlock;
    /**
     * Rows of the last block load; the remove handler reads their click flags from this field.
     */
    private List<RoomBlockTO> mRoomBlockTOList;
    private ImageButton mImageButtonAdd;
    private ImageButton mImageButtonRemove;

    /**
     * Every call returns a new instance, so none outlives its activity.
     */
    public static OutOfOrderFragment newInstance() {
        return new OutOfOrderFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because the listeners and reply handlers take their context and
        // resources from it.
        mView = inflater.inflate(R.layout.fragment_out_of_order, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The floor spinner starts with one empty placeholder row, so it has an item before the
        // floor request returns; for that row get("floor") yields null.
        this.mFloorMap = new HashMap<String, String>();
        this.mFloorList = new ArrayList<Map<String, String>>();
        this.mFloorList.add(this.mFloorMap);
        this.mSpinnerFloor = (Spinner) mView.findViewById(R.id.spn_floor);
        StandardSpinnerAdapter standardSpinnerAdapterFloor = new StandardSpinnerAdapter(mView.getContext(), this.mFloorList,"floorName");
        this.mSpinnerFloor.setAdapter(standardSpinnerAdapterFloor);
        this.mSpinnerFloor.setSelection(0, false);
        // Picking a floor stores its "floor" value and requests that floor's rooms, which in turn
        // refill the room spinner.
        this.mSpinnerFloor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                mFloorSelected = mFloorList.get(position).get("floor");
                loadRoomNo(mView,mFloorSelected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Same placeholder pattern as the floor spinner; its empty row gives a null room number.
        this.mRoomNoMap = new HashMap<String, String>();
        this.mRoomNoList = new ArrayList<Map<String, String>>();
        this.mRoomNoList.add(this.mRoomNoMap);
        this.mSpinnerRoomNo = (Spinner) mView.findViewById(R.id.spn_room_no);
        StandardSpinnerAdapter standardSpinnerAdapterRoomNo = new StandardSpinnerAdapter(mView.getContext(), this.mRoomNoList,"roomNo");
        this.mSpinnerRoomNo.setAdapter(standardSpinnerAdapterRoomNo);
        this.mSpinnerRoomNo.setSelection(0, false);
        // Picking a room stores its number and loads that room's blocks into the list.
        this.mSpinnerRoomNo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                mRoomNoSelected = mRoomNoList.get(position).get("roomNo");
                loadRoomBlock(mRoomNoSelected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mRecyclerViewRoomBlock = (RecyclerView) view.findViewById(R.id.recycle_view_room_block);
        mRecyclerViewRoomBlock.setLayoutManager(new LinearLayoutManager(mView.getContext()));
        // Starts empty, so the list shows nothing and the remove button's empty check stops it
        // until a room's blocks arrive.
        mRoomBlockTOList = new ArrayList<RoomBlockTO>();
        mRoomBlockRecycleViewAdapter = new RoomBlockRecycleViewAdapter(mView.getContext(), mRoomBlockTOList);

        mRecyclerViewRoomBlock.setAdapter(mRoomBlockRecycleViewAdapter);

        mImageButtonAdd = (ImageButton) view.findViewById(R.id.img_add);
        mImageButtonAdd.setOnClickListener(this.btnAddOnClick);

        mImageButtonRemove = (ImageButton) view.findViewById(R.id.img_remove);
        mImageButtonRemove.setOnClickListener(this.btnRemoveOnClick);

        // Called last because its reply handler writes mFloorList and uses mSpinnerFloor, and both
        // must already be set up above.
        initFloor(view);
    }

    /**
     * Field initializers run when the fragment is constructed, before onViewCreated, so both
     * listeners exist by the time the buttons are wired.
     */
    private View.OnClickListener btnAddOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Passes this fragment and the current room with mode "O". mRoomNoSelected is null
            // until a room has been picked.
            OutOfOrderDialog outOfOrderDialog = new OutOfOrderDialog(OutOfOrderFragment.this, mView.getContext(), mRoomNoSelected, "O");
            outOfOrderDialog.show();
        }
    };

    /**
     * Cancels the marked blocks of the current room: it checks that rows are loaded, collects the
     * marked ones, and sends them all in one request.
     */
    private View.OnClickListener btnRemoveOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            // With no loaded rows, only an alert is shown and no request is built.
            if(mRoomBlockTOList == null || mRoomBlockTOList.size() ==0){
                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_cancel_out_of_order),
                        mView.getResources().getString(R.string.msg_no_data));
                return;
            }
            // Becomes true once any row is marked "Y"; if none are marked, an alert is shown
            // instead of a request being sent.
            boolean hasClicked = false;

            try {

                Map<String, String> mParams = new HashMap<String, String>();

                // The body carries compCode, mode "C", the room and a cancelList of day and
                // blockRmk pairs; for example, two marked rows give a two-element array.
                mParams.put("action", "HHKMD020_CancelOutOfOrder");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
                jsonObject.put("mode", "C");
                jsonObject.put("roomNo", mRoomNoSelected);
                JSONArray jsonArrayData = new JSONArray();

                for(RoomBlockTO roomBlockTO:mRoomBlockTOList){
                    // Only rows whose click value is exactly "Y" are sent; calling equals on the
                    // literal also makes a null click count as unmarked.
                    if("Y".equals(roomBlockTO.getClick())){
                        JSONObject cancelJsonObject = new JSONObject();
                        cancelJsonObject.put("day", roomBlockTO.getDay());
                        cancelJsonObject.put("blockRmk", roomBlockTO.getBlockRmk());
                        jsonArrayData.put(cancelJsonObject);
                        hasClicked = true;
                    }
                }

                jsonObject.put("cancelList",jsonArrayData);
                // The params string is built before the marked check but is only sent when
                // something was marked.
                mParams.put("params", jsonObject.toString());
                if(!hasClicked) {
                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_cancel_out_of_order),
                            mView.getResources().getString(R.string.msg_no_item_clicked));
                    return;
                }

                RequestController.getmInstance().makeStringRequest(v.getContext(),
                        new com.android.volley.Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {

                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // A missing or non-boolean "success" throws JSONException and
                                    // shows the JSON error alert.
                                    boolean success = jsonObject.getBoolean("success");
                                    if (success) {
                                        Toast.makeText(mView.getContext(),mView.getContext().getResources().getString(R.string.msg_submit_successfully),Toast.LENGTH_SHORT).show();
                                        // On success the room's blocks are fetched again, so the
                                        // list is rebuilt from the server's current rows.
                                        loadRoomBlock(mRoomNoSelected);
                                    } else {
                                        String msg = jsonObject.getString("msg");
                                        new GenericAlertDialog().showAlert(mView.getContext(), mView.getContext().getResources().getString(R.string.title_cancel_out_of_order),
                                                mView.getContext().getResources().getString(R.string.msg_cancel_out_of_order_failed) + " " + msg);
                                    }

                                } catch (JSONException e) {
                                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getContext().getResources().getString(R.string.title_cancel_out_of_order),
                                            mView.getContext().getResources().getString(R.string.msg_json_exception));
                                }
                            }
                        }, new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // The error's message is logged and also appended straight to the
                                // alert text, with no separating space.
                                Log.e(REQUEST_TAG, error.getMessage(), error);
                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getContext().getResources().getString(R.string.title_cancel_out_of_order),
                                        mView.getContext().getResources().getString(R.string.msg_response_error) + error.getMessage());
                            }
                        }, mParams, REQUEST_TAG);

            } catch (JSONException e) {
            // Reached if putting a value into the JSON fails; the alert reuses the JSON error
            // text.
            new GenericAlertDialog().showAlert(mView.getContext(),mView.getResources().getString(R.string.title_cancel_out_of_order),mView.getResources().getString(R.string.msg_json_exception));
            }
        }
    };

    /**
     * Requests the company's floors and, on success, rebuilds the floor spinner from the returned
     * rows.
     */
    private void initFloor(View view) {

        Map<String, String> mParams = new HashMap<String, String>();

        mParams.put("action", "HHKMD020_GetFloor");

        JSONObject jsonObject = new JSONObject();

        try {
            // compCode goes in as is here, while loadRoomNo and loadRoomBlock URL-encode it first.
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
            mParams.put("params", jsonObject.toString());

            RequestController.getmInstance().makeStringRequest(view.getContext(),
                    new com.android.volley.Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                boolean success = jsonObject.getBoolean("success");

                                if (success) {

                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");

                                    // A new list replaces the placeholder, and the spinner gets
                                    // it at once, so an empty "rows" leaves no stale rows to pick.
                                    mFloorList = new ArrayList<Map<String, String>>();
                                    mSpinnerFloor.setAdapter(new StandardSpinnerAdapter(mView.getContext(), mFloorList, "floorName"));

                                    // Each pass adds one floor and sets a fresh adapter over the
                                    // list so far, with position 0 selected, so after the last
                                    // pass the spinner shows every row. For example, rows with
                                    // floor "01" and "02" end up as labels 1F and 2F.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObjectFloor = jsonArray.getJSONObject(i);
                                        mFloorMap = new HashMap<String, String>();
                                        mFloorMap.put("floor", jsonObjectFloor.getString("floor"));
                                        // The label is the floor parsed as an int followed by "F",
                                        // so "03" becomes "3F"; the value must be a plain integer
                                        // string.
                                        mFloorMap.put("floorName", Integer.parseInt(jsonObjectFloor.getString("floor")) + "F");
                                        mFloorList.add(mFloorMap);

                                        mSpinnerFloor = (Spinner) mView.findViewById(R.id.spn_floor);
                                        StandardSpinnerAdapter standardSpinnerAdapterFloor = new StandardSpinnerAdapter(mView.getContext(), mFloorList, "floorName");
                                        mSpinnerFloor.setAdapter(standardSpinnerAdapterFloor);
                                        mSpinnerFloor.setSelection(0, false);
                                    }
                                } else {
                                    // A failure reply that has no "msg" throws JSONException and
                                    // ends in the JSON error alert instead.
                                    String msg = jsonObject.getString("msg");
                                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_floor),
                                            mView.getResources().getString(R.string.msg_get_floor_failed) + " " + msg);
                                }

                            } catch (JSONException e) {
                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_floor),
                                        mView.getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or server errors are logged under REQUEST_TAG, and the
                            // error's message is appended to the alert text.
                            Log.e(REQUEST_TAG, error.getMessage(), error);
                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_floor),
                                    mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    }, mParams, REQUEST_TAG);
        } catch (JSONException e) {
            // Only a failure while building the request lands here; it is printed, no alert is
            // shown and no request is sent.
            e.printStackTrace();
        }
    }



    /**
     * Requests the rooms on the given floor and rebuilds the room spinner from the reply; the view
     * argument supplies only the request context.
     */
    private void loadRoomNo(View view,
                            String floor) {

        Map<String, String> mParams = new HashMap<String, String>();

        mParams.put("action", "HHKMD020_GetRoomNo");

        JSONObject jsonObject = new JSONObject();

        try {
            // Both values are URL-encoded before going into the JSON, so a space becomes "+" and
            // non-ASCII characters become %XX escapes.
            jsonObject.put("compCode", URLEncoder.encode(ControllerApplication.getInstance().getCompCode(), "utf-8"));
            jsonObject.put("floor", URLEncoder.encode(floor, "utf-8"));
            mParams.put("params", jsonObject.toString());

            RequestController.getmInstance().makeStringRequest(view.getContext(),
                    new com.android.volley.Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                boolean success = jsonObject.getBoolean("success");

                                if (success) {

                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");

                                    // Replaced together with the room adapter, so an empty
                                    // "rows" leaves no stale rooms to pick.
                                    mRoomNoList = new ArrayList<Map<String, String>>();
                                    mSpinnerRoomNo.setAdapter(new StandardSpinnerAdapter(mView.getContext(), mRoomNoList, "roomNo"));

                                    // As with floors, the adapter is rebuilt on each pass with
                                    // position 0 selected; each row stores only "roomNo", which is
                                    // also the label key.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObjectRoomNo = jsonArray.getJSONObject(i);
                                        mRoomNoMap = new HashMap<String, String>();
                                        mRoomNoMap.put("roomNo", jsonObjectRoomNo.getString("roomNo"));
                                        mRoomNoList.add(mRoomNoMap);

                                        mSpinnerRoomNo = (Spinner) mView.findViewById(R.id.spn_room_no);
                                        StandardSpinnerAdapter standardSpinnerAdapterRoomNo = new StandardSpinnerAdapter(mView.getContext(), mRoomNoList, "roomNo");
                                        mSpinnerRoomNo.setAdapter(standardSpinnerAdapterRoomNo);
                                        mSpinnerRoomNo.setSelection(0, false);
                                    }
                                } else {
                                    String msg = jsonObject.getString("msg");
                                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_no),
                                            mView.getResources().getString(R.string.msg_get_room_no_failed) + " " + msg);
                                }

                            } catch (JSONException e) {
                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_no),
                                        mView.getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(REQUEST_TAG, error.getMessage(), error);
                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_no),
                                    mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    }, mParams, REQUEST_TAG);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support the UTF-8 charset, so this branch is not expected
            // to run.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the block rows for one room and passes them to the list adapter; it is public and
     * also runs after a successful cancel.
     */
    public void loadRoomBlock(String roomNo) {

        Map<String, String> mParams = new HashMap<String, String>();

        mParams.put("action", "HHKMD020_GetRoomBlock");

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("compCode", URLEncoder.encode(ControllerApplication.getInstance().getCompCode(), "utf-8"));
            // The room number is URL-encoded in the same way as in loadRoomNo.
            jsonObject.put("roomNo", URLEncoder.encode(roomNo, "utf-8"));
            mParams.put("params", jsonObject.toString());

            RequestController.getmInstance().makeStringRequest(mView.getContext(),
                    new com.android.volley.Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                boolean success = jsonObject.getBoolean("success");

                                if (success) {

                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");

                                    // A fresh list replaces the field, so afterwards the remove
                                    // handler reads only these rows.
                                    mRoomBlockTOList = new ArrayList<RoomBlockTO>();

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObjectRoomBlock = jsonArray.getJSONObject(i);
                                        RoomBlockTO roomBlockTO =  new RoomBlockTO();
                                        // All seven keys are read with getString, so a row missing
                                        // any of them throws, the reply ends in the JSON error
                                        // alert, and updateView is not reached.
                                        roomBlockTO.setDay(jsonObjectRoomBlock.getString("day"));
                                        roomBlockTO.setRoomNo(jsonObjectRoomBlock.getString("roomNo"));
                                        roomBlockTO.setRoomType(jsonObjectRoomBlock.getString("roomType"));
                                        roomBlockTO.setBlockType(jsonObjectRoomBlock.getString("blockType"));
                                        roomBlockTO.setBlockTypeName(jsonObjectRoomBlock.getString("blockTypeName"));
                                        roomBlockTO.setBlockRmk(jsonObjectRoomBlock.getString("blockRmk"));
                                        roomBlockTO.setRvNo(jsonObjectRoomBlock.getString("rvNo"));

                                        mRoomBlockTOList.add(roomBlockTO);
                                    }
                                    // An empty reply only adds a short toast; the empty list is
                                    // still passed to the adapter below.
                                    if(jsonArray.length() == 0){
                                        Toast.makeText(mView.getContext(), mView.getResources().getString(R.string.msg_no_data), Toast.LENGTH_SHORT).show();
                                    }
                                    mRoomBlockRecycleViewAdapter.updateView(mRoomBlockTOList);

                                } else {
                                    String msg = jsonObject.getString("msg");
                                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_block),
                                            mView.getResources().getString(R.string.msg_get_room_block_failed) + " " + msg);
                                }

                            } catch (JSONException e) {
                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_block),
                                        mView.getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(REQUEST_TAG, error.getMessage(), error);
                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_block),
                                    mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    }, mParams, REQUEST_TAG);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            // Unlike initFloor, a failure while building the JSON here shows an alert.
            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_block),
                    mView.getResources().getString(R.string.msg_json_exception));
        }
    }

}
