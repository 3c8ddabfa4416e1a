/*
 * Shows one room's housekeeping details and lets the user change its clean state. The room number
 * comes from the fragment arguments. onCreateView builds read-only spinners: the room status and
 * clean code lists are fetched through RequestController, and the inspect list is fixed. loadData
 * then fetches the room details and moves each spinner onto the server's value. Each action button
 * posts the company code, room number and action data, and a successful reply calls loadData again
 * to refresh the screen. Two image buttons open activities of another installed package for the
 * same room.
 */
package com.evsania.hhkm.app.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hhkm.app.ControllerApplication;
import com.evsania.hhkm.app.R;
import com.evsania.hhkm.app.Util;
import com.evsania.hhkm.app.alert.GenericAlertDialog;
import com.evsania.hhkm.app.request.RequestController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomStatusFragment extends Fragment {
    /**
     * Passed with every request in this fragment and used as the log tag, so all of the fragment's
     * requests share one tag in RequestController.
     */
    private static final String REQUEST_TAG = RoomStatusFragment.class.getSimpleName();

    /**
     * Root view inflated in onCreateView. The reply handlers use it for their context and
     * resources, and the action handlers pass it to loadData when they refresh.
     */
    private View mView;

    private TextView mTextViewRoomNo;
    private TextView mTextViewRoomType;
    private Spinner mSpinnerRoomStatus;
    private Spinner mSpinnerCleanCode;
    private Spinner mSpinnerInspect;
    private EditText mEditTextRemark;
    /**
     * Each list holds one map per code, with keys "code" and "codeName". The status and clean
     * lists are replaced with new instances when their code reply arrives, and a new adapter is
     * set each time. The inspect list is built once and never replaced.
     */
    private List<Map<String, String>> mRoomStatusList;
    private List<Map<String, String>> mCleanCodeList;
    private List<Map<String, String>> mInspectList;

    private Button mButtonInspect;
    private Button mButtonClean;
    private Button mButtonDirty;

    private ImageButton mImgEng;
    private TextView mTxtEngNoCnt;
    private ImageView mImgCall;

    private ImageButton mImgDocument;

    private Button mButtonCleaning1;
    private Button mButtonCleaning2;
    private Button mButtonCleaning3;
    private Button mButtonCleaning4;
    private Button mButtonCleaning5;

    /**
     * Room status and clean code from the last room-details reply; both are null until that reply
     * first arrives. The spinner listeners always accept these values, so a room can show a code
     * outside the freely selectable ones.
     */
    private String mRoomStatusDatabase;
    private String mCleanCodeDatabase;
    private String mInspectSelected;

    /**
     * Room shown on this screen and sent with every request. onCreate reads it from the arguments.
     */
    private String mRoomNo;
    /**
     * Last code each spinner listener accepted, or the list's first code right after the list
     * loads. A rejected pick moves the spinner back to this code.
     */
    private String mRoomStatusSelected;
    private String mCleanCodeSelected;

    public RoomStatusFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment for the given room.
     *
     * @param roomNo Room number.
     * @return A new instance of fragment RoomStatusFragment.
     */
    public static RoomStatusFragment newInstance(String roomNo) {
        RoomStatusFragment fragment = new RoomStatusFragment();
        // Storing the room number in the arguments, rather than only in a field, lets the
        // framework hand it back when it recreates the fragment through the empty constructor.
        Bundle args = new Bundle();
        args.putString("roomNo", roomNo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // When arguments exist but lack "roomNo", the room becomes "0000". When there are no
            // arguments at all, mRoomNo stays null and is sent that way.
            mRoomNo = getArguments().getString("roomNo", "0000");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_room_status, container, false);

        // Touching this view hides the soft keyboard. Returning false leaves the touch unconsumed,
        // so the view's normal touch handling still runs afterwards.
        mView.findViewById(R.id.line_room_status).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Util.hideSoftKeyboard(view);

                return false;
            }
        });

        mTextViewRoomNo = (TextView) mView.findViewById(R.id.txt_room_no);
        mTextViewRoomType = (TextView) mView.findViewById(R.id.txt_room_type);
        // Each call for the first two spinners starts an asynchronous code request and returns at
        // once. Their lists may therefore still be empty when loadData's reply tries to select the
        // room's values. The inspect call builds its list on the spot.
        initSpinner(mView, R.id.spn_details_room_status);
        initSpinner(mView, R.id.spn_details_clean_code);
        initSpinner(mView, R.id.spn_details_inspect);
        mEditTextRemark = (EditText) mView.findViewById(R.id.edt_remark);

        // The spinners and the remark only display the room's state. Changes go through the
        // buttons below, which post to the server and then reload the details.
        mSpinnerRoomStatus.setEnabled(false);
        mSpinnerCleanCode.setEnabled(false);
        mSpinnerInspect.setEnabled(false);
        mEditTextRemark.setEnabled(false);

        mButtonInspect = (Button) mView.findViewById(R.id.btn_inspect);
        mButtonInspect.setOnClickListener(btnInspectOnClick);
        // The permission check uses the same action name the inspect request posts. Without that
        // permission, the button keeps the visibility set by the layout.
        if (ControllerApplication.getInstance().checkAuthorizedAction("HHKMD010_Inspect"))
            mButtonInspect.setVisibility(View.VISIBLE);

        mButtonClean = (Button) mView.findViewById(R.id.btn_clean);
        mButtonClean.setOnClickListener(btnCleanOnClick);
        mButtonDirty = (Button) mView.findViewById(R.id.btn_dirty);
        mButtonDirty.setOnClickListener(btnDirtyOnClick);

        mImgEng = (ImageButton) mView.findViewById(R.id.img_eng);
        mImgEng.setOnClickListener(btnEngOnClick);
        mTxtEngNoCnt = (TextView) mView.findViewById(R.id.txt_eng_no_cnt);
        mImgCall = (ImageView) mView.findViewById(R.id.img_call);
        mImgDocument = (ImageButton) mView.findViewById(R.id.img_document);
        mImgDocument.setOnClickListener(btnDocumentOnClick);

        // The five cleaning buttons differ only in the mode string they pass to setCleaning. Mode
        // "5" asks for a remark first; the others ask for confirmation.
        mButtonCleaning1 = (Button) mView.findViewById(R.id.btn_cleaning_1);
        mButtonCleaning1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCleaning("1");
            }
        });
        mButtonCleaning2 = (Button) mView.findViewById(R.id.btn_cleaning_2);
        mButtonCleaning2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCleaning("2");
            }
        });
        mButtonCleaning3 = (Button) mView.findViewById(R.id.btn_cleaning_3);
        mButtonCleaning3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCleaning("3");
            }
        });
        mButtonCleaning4 = (Button) mView.findViewById(R.id.btn_cleaning_4);
        mButtonCleaning4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCleaning("4");
            }
        });

        mButtonCleaning5 = (Button) mView.findViewById(R.id.btn_cleaning_5);
        mButtonCleaning5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCleaning("5");
            }
        });

        // The fourth button's label changes only when getCompCode returns ELHT1. The mode it sends
        // stays "4".
        if ("ELHT1".equals(ControllerApplication.getInstance().getCompCode())) {
            mButtonCleaning4.setText(getResources().getString(R.string.btn_wait_for_mini_bar_beverage));
        }

        // The cleaning buttons are shown under the same permission check as the inspect button,
        // and otherwise keep the layout's visibility.
        if (ControllerApplication.getInstance().checkAuthorizedAction("HHKMD010_Inspect")) {
            mButtonCleaning1.setVisibility(View.VISIBLE);
            mButtonCleaning2.setVisibility(View.VISIBLE);
            mButtonCleaning3.setVisibility(View.VISIBLE);
            mButtonCleaning4.setVisibility(View.VISIBLE);
            mButtonCleaning5.setVisibility(View.VISIBLE);
        }

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // onResume also calls loadData, so on first display the details are requested twice. Each
        // later resume requests them once.
        loadData(view);
    }

    /**
     * Builds the spinner chosen by its id. For room status and clean code, it attaches the
     * acceptance listener, posts HHKMD010_GetCode with that spinner's codeType, and fills its list
     * from the reply's rows. Any other id gets the fixed inspect list. Every call, whatever the
     * id, first resets the room status and clean code lists to new empty lists.
     */
    private void initSpinner(View view, final int spinnerId) {
        mRoomStatusList = new ArrayList<>();
        mCleanCodeList = new ArrayList<>();
        // Every request in this fragment has this shape: "action" names the server operation, and
        // "params" holds a JSON string that always includes compCode.
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HHKMD010_GetCode");
        JSONObject jsonObject = new JSONObject();

        if (spinnerId == R.id.spn_details_room_status) {
            mSpinnerRoomStatus = (Spinner) view.findViewById(spinnerId);
            mSpinnerRoomStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Only codes "1" and "4", or the status the server last reported for this
                    // room, are accepted; before the room is loaded, so is the first code selected.
                    // Any other pick shows an error and puts the spinner back on the last accepted
                    // code. The list index matches the spinner position only because the adapter
                    // wraps this same list instance.
                    if ("1".equals(mRoomStatusList.get(i).get("code")) || "4".equals(mRoomStatusList.get(i).get("code")) || mRoomStatusDatabase == null || mRoomStatusDatabase.equals(mRoomStatusList.get(i).get("code"))) {
                        mRoomStatusSelected = mRoomStatusList.get(i).get("code");
                    } else {
                        new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_error), mView.getResources().getString(R.string.msg_not_allowed_to_change_this) + " " + mRoomStatusList.get(i).get("codeName"));
                        setSpinnerSelection(mSpinnerRoomStatus, mRoomStatusList, mRoomStatusSelected, mRoomStatusSelected);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            try {
                jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
                jsonObject.put("codeType", "RMSTUS");
                mParams.put("params", jsonObject.toString());
                // The request is queued and this call returns at once. The listeners below run
                // later, with the reply or the error.
                RequestController.getmInstance().makeStringRequest(view.getContext(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The reply may come after the user has left this screen.
                        if (!isAdded()) return;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // If "success" is missing, or any other read below fails, the code
                            // jumps to the JSON alert, and the spinner keeps whatever adapter it
                            // had.
                            boolean success = jsonObject.getBoolean("success");

                            if (success) {
                                JSONArray jsonArray = jsonObject.getJSONArray("rows");

                                // A new list instance is built instead of clearing the old one,
                                // because the adapter already on the spinner wraps the old list.
                                mRoomStatusList = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObjectRoomStatus = jsonArray.getJSONObject(i);
                                    // creating new HashMap
                                    Map<String, String> roomStatusMap = new HashMap<String, String>();

                                    // adding each child node to HashMap key => value
                                    roomStatusMap.put("code", jsonObjectRoomStatus.getString("code"));
                                    // Each row must carry both keys. A missing key throws before
                                    // any new adapter is set, so the spinner still shows the
                                    // previous list.
                                    roomStatusMap.put("codeName", jsonObjectRoomStatus.getString("codeName"));

                                    // adding code to room status list
                                    mRoomStatusList.add(roomStatusMap);
                                }
                                // A new adapter is needed because the field now points to the
                                // newly built list.
                                CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(mView.getContext(), mRoomStatusList);
                                mSpinnerRoomStatus.setAdapter(customSpinnerAdapter);
                                // With false, the spinner selects without animation. The first
                                // code then becomes the accepted value, so rows must hold at least
                                // one entry. For example, rows with codes "1" and "4" give
                                // position 0 and mRoomStatusSelected "1".
                                mSpinnerRoomStatus.setSelection(0, false);
                                mRoomStatusSelected = mRoomStatusList.get(0).get("code");
                            } else {
                                // When success is false, the server's msg is appended to the
                                // failure text. If msg is also missing, getString throws and the
                                // JSON alert is shown instead.
                                String msg = jsonObject.getString("msg");
                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_code), mView.getResources().getString(R.string.msg_get_code_failed) + " " + msg);
                            }
                        } catch (JSONException e) {
                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_code), mView.getResources().getString(R.string.msg_json_exception));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded()) return;
                        // Network and server errors arrive here rather than in onResponse. The
                        // alert appends the error's message to the resource text.
                        Log.e(REQUEST_TAG, error.getMessage(), error);
                        new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_code), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                    }
                }, mParams, REQUEST_TAG);

                // This runs right after the request is queued, before any reply. The spinner
                // therefore first gets an adapter over the empty list from this call, and the
                // reply handler swaps in a filled one later.
                CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(mView.getContext(), mRoomStatusList);
                mSpinnerRoomStatus.setAdapter(customSpinnerAdapter);
            } catch (JSONException e) {
                // Thrown only while the request parameters are built, in which case no request is
                // sent.
                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_code), mView.getResources().getString(R.string.msg_json_exception));
            }
        } else if (spinnerId == R.id.spn_details_clean_code) {
            mSpinnerCleanCode = (Spinner) view.findViewById(spinnerId);
            mSpinnerCleanCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Same rule as the room status spinner: clean codes "1" and "2", or the code
                    // the server last reported (or, before that, the first code), are accepted. Any
                    // other pick shows an error and reverts to the last accepted code.
                    if ("1".equals(mCleanCodeList.get(i).get("code")) || "2".equals(mCleanCodeList.get(i).get("code")) || mCleanCodeDatabase == null || mCleanCodeDatabase.equals(mCleanCodeList.get(i).get("code"))) {
                        // Accepting a code only records it here; nothing is posted to the server
                        // from the spinner.
                        mCleanCodeSelected = mCleanCodeList.get(i).get("code");
                    } else {
                        new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_error), mView.getResources().getString(R.string.msg_not_allowed_to_change_this) + " " + mCleanCodeList.get(i).get("codeName"));
                        setSpinnerSelection(mSpinnerCleanCode, mCleanCodeList, mCleanCodeSelected, mCleanCodeSelected);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // codeType CLEAN selects the clean code list. The reply handling below follows the
            // same steps as the room status branch, but uses the clean code fields.
            try {
                jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
                jsonObject.put("codeType", "CLEAN");
                mParams.put("params", jsonObject.toString());
                RequestController.getmInstance().makeStringRequest(view.getContext(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!isAdded()) return;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean("success");

                            if (success) {
                                JSONArray jsonArray = jsonObject.getJSONArray("rows");

                                mCleanCodeList = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObjectCleanCode = jsonArray.getJSONObject(i);
                                    // creating new HashMap
                                    Map<String, String> cleanCodeMap = new HashMap<String, String>();

                                    // adding each child node to HashMap key => value
                                    cleanCodeMap.put("code", jsonObjectCleanCode.getString("code"));
                                    cleanCodeMap.put("codeName", jsonObjectCleanCode.getString("codeName"));

                                    // adding code to clean code list
                                    mCleanCodeList.add(cleanCodeMap);
                                }
                                CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(mView.getContext(), mCleanCodeList);
                                mSpinnerCleanCode.setAdapter(customSpinnerAdapter);
                                mSpinnerCleanCode.setSelection(0, false);
                                // The first code stays the accepted value until a room-details
                                // reply moves the spinner onto the room's clean code.
                                mCleanCodeSelected = mCleanCodeList.get(0).get("code");
                            } else {
                                String msg = jsonObject.getString("msg");
                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_code), mView.getResources().getString(R.string.msg_get_code_failed) + " " + msg);
                            }
                        } catch (JSONException e) {
                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_code), mView.getResources().getString(R.string.msg_json_exception));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded()) return;
                        Log.e(REQUEST_TAG, error.getMessage(), error);
                        new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_code), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                    }
                }, mParams, REQUEST_TAG);

                // As in the status branch, an adapter over the still-empty list is set at once and
                // replaced when the reply arrives.
                CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(mView.getContext(), mCleanCodeList);
                mSpinnerCleanCode.setAdapter(customSpinnerAdapter);
            } catch (JSONException e) {
                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_code), mView.getResources().getString(R.string.msg_json_exception));
            }
        } else {
            // The inspect codes are fixed: "Y" and an empty code. Each code is also its display
            // name, so the second entry shows as a blank row. No listener is attached, so loadData
            // can select either entry freely.
            mSpinnerInspect = (Spinner) view.findViewById(spinnerId);
            mInspectList = new ArrayList<>();
            Map<String, String> inspectMap = new HashMap<String, String>();
            inspectMap.put("code", "Y");
            inspectMap.put("codeName", "Y");
            mInspectList.add(inspectMap);

            Map<String, String> inspectMap1 = new HashMap<String, String>();
            inspectMap1.put("code", "");
            inspectMap1.put("codeName", "");
            mInspectList.add(inspectMap1);

            // This adapter is created immediately because the list needs no request.
            CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(mView.getContext(), mInspectList);
            mSpinnerInspect.setAdapter(customSpinnerAdapter);
        }
    }

    /**
     * Posts HHKMD010_GetRoomDetails for mRoomNo. On success it fills the text views and the
     * remark, moves the three spinners onto the reported codes, and sets the indicator by the
     * engineering image. It is the refresh step after every successful action and on each resume.
     */
    private void loadData(View view) {
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HHKMD010_GetRoomDetails");
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
            jsonObject.put("roomNo", mRoomNo);
            mParams.put("params", jsonObject.toString());
            RequestController.getmInstance().makeStringRequest(view.getContext(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (!isAdded()) return;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean success = jsonObject.getBoolean("success");

                        if (success) {
                            // getString throws for any absent key. A reply missing one of these
                            // six fields therefore shows the JSON alert before any view is
                            // changed.
                            String roomNo = jsonObject.getString("roomNo");
                            String roomType = jsonObject.getString("roomType");
                            String roomStatus = jsonObject.getString("roomStatus");
                            String cleanCode = jsonObject.getString("cleanCode");
                            String inspect = jsonObject.getString("inspect");
                            String remark = jsonObject.getString("remark");

                            mTextViewRoomNo.setText(roomNo);
                            mTextViewRoomType.setText(roomType);

                            // The loaded status is stored as the value that may always be kept.
                            // This lets a room whose status is neither 1 nor 4 still show its own
                            // status without the listener rejecting it. It is stored first, as the
                            // listener may run within setSelection.
                            mRoomStatusDatabase = roomStatus;
                            // Matching reads the list that the code reply has filled by now. With
                            // an empty list nothing matches, and the spinner keeps its current
                            // item.
                            setSpinnerSelection(mSpinnerRoomStatus, mRoomStatusList, roomStatus, mRoomStatusSelected);
                            mCleanCodeDatabase = cleanCode;
                            setSpinnerSelection(mSpinnerCleanCode, mCleanCodeList, cleanCode, mCleanCodeSelected);
                            // The inspect spinner has no acceptance rule, so no reported value
                            // needs to be stored for it.
                            setSpinnerSelection(mSpinnerInspect, mInspectList, inspect, mInspectSelected);

                            mEditTextRemark.setText(remark);

                            // acceptCnt takes precedence: any positive count shows the
                            // call-already icon and hides the counter. A positive engNoCnt is
                            // shown only when acceptCnt is zero or less. For example, acceptCnt
                            // "0" and engNoCnt "3" show the red circle with "3", while acceptCnt
                            // "1" hides the counter whatever engNoCnt holds. Both strings must
                            // parse as integers.
                            String acceptCnt = jsonObject.getString("acceptCnt");
                            String engNoCnt = jsonObject.getString("engNoCnt");
                            if (Integer.parseInt(acceptCnt) > 0) {
                                mImgCall.setImageResource(R.drawable.ic_call_already);
                                mImgCall.setVisibility(View.VISIBLE);
                                mTxtEngNoCnt.setVisibility(View.GONE);
                            }
                            else if (Integer.parseInt(engNoCnt) > 0) {
                                mImgCall.setImageResource(R.drawable.ic_circle_red_32dp);
                                mImgCall.setVisibility(View.VISIBLE);
                                mTxtEngNoCnt.setText(engNoCnt);
                                mTxtEngNoCnt.setVisibility(View.VISIBLE);
                            }
                            else {
                                mImgCall.setVisibility(View.GONE);
                                mTxtEngNoCnt.setVisibility(View.GONE);
                            }
                        } else {
                            String msg = jsonObject.getString("msg");
                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_details), mView.getResources().getString(R.string.msg_get_room_details_failed) + " " + msg);
                        }
                    } catch (JSONException e) {
                        new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_details), mView.getResources().getString(R.string.msg_json_exception));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!isAdded()) return;
                    Log.e(REQUEST_TAG, error.getMessage(), error);
                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_details), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                }
            }, mParams, REQUEST_TAG);
        } catch (JSONException e) {
            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_details), mView.getResources().getString(R.string.msg_json_exception));
        }
    }

    /**
     * Moves the spinner to the entry whose code equals value. The loop does not stop at a match,
     * so with duplicate codes the last one wins. With no match, the selection is left unchanged.
     * value must not be null, since equals is called on it.
     */
    public void setSpinnerSelection(Spinner spinner, List<Map<String, String>> itemList, String value, String valueSelected) {
        for (int i = 0; i < itemList.size(); i++) {
            if (value.equals(itemList.get(i).get("code"))) {
                spinner.setSelection(i);
            }
        }
    }

    /**
     * Posts HHKMD010_SetCleanCode for the given room. The Clean button sends "1" and the Dirty
     * button sends "2". On success it shows a toast and reloads the details, which moves the clean
     * code spinner onto the new code.
     */
    private void setCleanCode(String roomNo, final String cleanCode) {
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HHKMD010_SetCleanCode");
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
            jsonObject.put("roomNo", roomNo);
            jsonObject.put("cleanCode", cleanCode);
            mParams.put("params", jsonObject.toString());
            // The handlers check isAdded first, so their later getContext calls run only while the
            // fragment is attached.
            RequestController.getmInstance().makeStringRequest(getContext(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (!isAdded()) return;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean success = jsonObject.getBoolean("success");

                        if (success) {
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.msg_set_clean_code_successfully), Toast.LENGTH_SHORT).show();
                            loadData(mView);
                        } else {
                            String msg = jsonObject.getString("msg");
                            new GenericAlertDialog().showAlert(getContext(), getContext().getResources().getString(R.string.title_set_clean_code), getContext().getResources().getString(R.string.msg_set_clean_code_failed) + " " + msg);
                        }
                    } catch (JSONException e) {
                        new GenericAlertDialog().showAlert(getContext(), getContext().getResources().getString(R.string.title_set_clean_code), getContext().getResources().getString(R.string.msg_json_exception));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!isAdded()) return;
                    Log.e(REQUEST_TAG, error.getMessage(), error);
                    new GenericAlertDialog().showAlert(getContext(), getContext().getResources().getString(R.string.title_set_clean_code), getContext().getResources().getString(R.string.msg_response_error) + error.getMessage());
                }
            }, mParams, REQUEST_TAG);
        } catch (JSONException e) {
            new GenericAlertDialog().showAlert(getContext(), getContext().getResources().getString(R.string.title_set_clean_code), getContext().getResources().getString(R.string.msg_json_exception));
        }
    }

    /**
     * Spinner adapter over one list of code maps. Both the closed view and the drop-down rows show
     * each entry's codeName. As an inner class, it takes its context from the fragment's
     * getContext.
     */
    public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private List<Map<String, String>> itemList;
        private final Context activity;

        public CustomSpinnerAdapter(Context context, List<Map<String, String>> itemList) {
            this.itemList = itemList;
            activity = context;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int i) {
            return itemList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are simply positions; nothing here depends on stable ids.
            return i;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built for every row, and convertView is ignored. The 16-pixel
            // padding makes drop-down rows taller than the closed view, which has none.
            TextView txt = new TextView(getContext());
            txt.setPadding(16, 16, 16, 16);
            txt.setTextSize(18);
            txt.setGravity(Gravity.CENTER);
            txt.setText(itemList.get(position).get("codeName"));
            txt.setTextColor(Color.parseColor("#000000"));
            return txt;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // The closed spinner shows the same centred black codeName text as the drop-down,
            // without padding.
            TextView txt = new TextView(getContext());
            txt.setGravity(Gravity.CENTER);
            txt.setTextSize(18);
            txt.setText(itemList.get(i).get("codeName"));
            txt.setTextColor(Color.parseColor("#000000"));
            return txt;
        }
    }

    /**
     * Asks for confirmation, then posts HHKMD010_Inspect for the room. On success it shows a toast
     * and reloads the details, so the inspect spinner then shows whatever value the server
     * reports.
     */
    private View.OnClickListener btnInspectOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder altDlgBuilder = new AlertDialog.Builder(getContext());
            altDlgBuilder.setTitle(getResources().getString(R.string.title_alert));
            altDlgBuilder.setMessage(getResources().getString(R.string.msg_sure_to_do_this));
            altDlgBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
            altDlgBuilder.setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Map<String, String> mParams = new HashMap<String, String>();
                    mParams.put("action", "HHKMD010_Inspect");
                    JSONObject jsonObject = new JSONObject();

                    try {
                        jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
                        jsonObject.put("roomNo", mRoomNo);
                        mParams.put("params", jsonObject.toString());

                        // The request is queued from inside the dialog's Yes handler; the dialog
                        // closes itself while the reply is pending.
                        RequestController.getmInstance().makeStringRequest(getContext(), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (!isAdded()) return;
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    boolean success = jsonObject.getBoolean("success");

                                    if (success) {
                                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.msg_inspect_y_successfully), Toast.LENGTH_SHORT).show();
                                        loadData(mView);
                                    } else {
                                        String msg = jsonObject.getString("msg");
                                        new GenericAlertDialog().showAlert(getContext(), getContext().getResources().getString(R.string.title_inspect_y), getContext().getResources().getString(R.string.msg_inspect_y_failed) + " " + msg);
                                    }
                                } catch (JSONException e) {
                                    new GenericAlertDialog().showAlert(getContext(), getContext().getResources().getString(R.string.title_inspect_y), getContext().getResources().getString(R.string.msg_json_exception));
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (!isAdded()) return;
                                Log.e(REQUEST_TAG, error.getMessage(), error);
                                new GenericAlertDialog().showAlert(getContext(), getContext().getResources().getString(R.string.title_inspect_y), getContext().getResources().getString(R.string.msg_response_error) + error.getMessage());
                            }
                        }, mParams, REQUEST_TAG);
                    } catch (JSONException e) {
                        new GenericAlertDialog().showAlert(getContext(), getContext().getResources().getString(R.string.title_inspect_y), getContext().getResources().getString(R.string.msg_json_exception));
                    }
                }
            });
            // The No handler is empty because AlertDialog closes itself when any of its buttons is
            // pressed.
            altDlgBuilder.setNegativeButton(getResources().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            altDlgBuilder.show();
        }
    };

    private View.OnClickListener btnCleanOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clean sends clean code "1", one of the codes the clean code spinner accepts freely.
            setCleanCode(mRoomNo, "1");
        }
    };

    private View.OnClickListener btnDirtyOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dirty sends clean code "2", the other freely accepted clean code.
            setCleanCode(mRoomNo, "2");
        }
    };

    /**
     * getLaunchIntentForPackage serves only to test whether the other package is installed. Its
     * result is replaced by an explicit intent that names the target activity class and carries
     * the room number and login id. When the package is missing, a toast is shown instead.
     */
    private View.OnClickListener btnEngOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent sendIntent;
            sendIntent = mView.getContext().getPackageManager().getLaunchIntentForPackage("com.evsania.hemm.app");
            Bundle sendBundle = new Bundle();

            if (sendIntent != null) {
                sendIntent = new Intent();
                sendIntent.setClassName("com.evsania.hemm.app", "com.evsania.hemm.app.EngineeringApplicationApplyActivity");
                sendBundle.putString("roomNo", mRoomNo);
                sendBundle.putString("loginId", ControllerApplication.getInstance().getLoginId());
                sendIntent.putExtras(sendBundle);
                mView.getContext().startActivity(sendIntent);
            } else {
                Toast.makeText(mView.getContext(), mView.getContext().getResources().getString(R.string.msg_app_not_install_eng), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Works like the button above, with the same check, extras and not-installed message, but
     * opens the package's other activity class.
     */
    private View.OnClickListener btnDocumentOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent sendIntent;
            sendIntent = mView.getContext().getPackageManager().getLaunchIntentForPackage("com.evsania.hemm.app");
            Bundle sendBundle = new Bundle();

            if (sendIntent != null) {
                sendIntent = new Intent();
                sendIntent.setClassName("com.evsania.hemm.app", "com.evsania.hemm.app.EngineeringApplicationActivity");
                sendBundle.putString("roomNo", mRoomNo);
                sendBundle.putString("loginId", ControllerApplication.getInstance().getLoginId());
                sendIntent.putExtras(sendBundle);
                mView.getContext().startActivity(sendIntent);
            } else {
                Toast.makeText(mView.getContext(), mView.getContext().getResources().getString(R.string.msg_app_not_install_eng), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Mode "5" asks for a free-text remark and sends it along with the mode. Modes "1" to "4" only
     * ask for confirmation. Both paths post HHKMD010_SetCleaning for mRoomNo and reload the
     * details on success.
     */
    private void setCleaning(final String mode) {
        AlertDialog.Builder altDlgBuilder = new AlertDialog.Builder(getContext());
        if ("5".equals(mode)) {
            final EditText editTextRemark = new EditText(getContext());

            altDlgBuilder.setTitle(getResources().getString(R.string.title_set_cleaning));
            altDlgBuilder.setMessage(getResources().getString(R.string.msg_cleaning_self_defined));
            altDlgBuilder.setView(editTextRemark);
            altDlgBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
            // This empty handler only creates the button. After show, its listener is replaced,
            // which removes the default close-on-press, so invalid input keeps the dialog open.
            altDlgBuilder.setPositiveButton(getResources().getString(R.string.btn_submit), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            altDlgBuilder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

            // create is used instead of show on the builder, to keep a reference for the
            // soft-input mode, the button lookup and the final dismiss.
            final AlertDialog alertDlg = altDlgBuilder.create();

            // This is set before show, so the keyboard opens together with the dialog and the
            // remark field.
            alertDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alertDlg.show();
            // getButton returns the button only after show has been called, which is why this
            // lookup comes after alertDlg.show().
            Button btnSubmit = alertDlg.getButton(AlertDialog.BUTTON_POSITIVE);
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // There are two checks. An empty field gets the resource message, and a field
                    // of only spaces gets the fixed "Required!" text. For example, "   " passes
                    // the first check and fails the second.
                    if ("".equals(editTextRemark.getText().toString())) {
                        editTextRemark.setError(getContext().getResources().getString(R.string.msg_remark_must_keyin));
                    }
                    else {
                        if (editTextRemark.getText().toString().trim().equals(""))
                            editTextRemark.setError("Required!");
                        else {
                            // Builds the same request as the confirmation path, with the remark
                            // added.
                            Map<String, String> mParams = new HashMap<String, String>();
                            mParams.put("action", "HHKMD010_SetCleaning");
                            JSONObject jsonObject = new JSONObject();

                            try {
                                jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
                                jsonObject.put("roomNo", mRoomNo);
                                jsonObject.put("mode", mode);
                                // The untrimmed text is sent, so any leading or trailing spaces
                                // reach the server.
                                jsonObject.put("remark", editTextRemark.getText().toString());
                                mParams.put("params", jsonObject.toString());

                                RequestController.getmInstance().makeStringRequest(getContext(), new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        if (!isAdded()) return;
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            boolean success = jsonObject.getBoolean("success");

                                            if (success) {
                                                Toast.makeText(getContext(), getContext().getResources().getString(R.string.msg_set_cleaning_successfully), Toast.LENGTH_SHORT).show();

                                                loadData(mView);
                                            } else {
                                                String msg = jsonObject.getString("msg");
                                                new GenericAlertDialog().showAlert(getContext(), getContext().getResources().getString(R.string.title_set_cleaning), getContext().getResources().getString(R.string.msg_set_cleaning_failed) + " " + msg);
                                            }
                                        } catch (JSONException e) {
                                            new GenericAlertDialog().showAlert(getContext(), getContext().getResources().getString(R.string.title_set_cleaning), getContext().getResources().getString(R.string.msg_json_exception));
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (!isAdded()) return;
                                        Log.e(REQUEST_TAG, error.getMessage(), error);
                                        new GenericAlertDialog().showAlert(getContext(), getContext().getResources().getString(R.string.title_set_cleaning), getContext().getResources().getString(R.string.msg_response_error) + error.getMessage());
                                    }
                                }, mParams, REQUEST_TAG);
                            } catch (JSONException e) {
                                new GenericAlertDialog().showAlert(getContext(), getContext().getResources().getString(R.string.title_set_cleaning), getContext().getResources().getString(R.string.msg_json_exception));
                            }

                            // The dialog closes once the request is queued, or once building its
                            // parameters fails. The reply's outcome is reported afterwards by a
                            // toast or an alert.
                            alertDlg.dismiss();
                        }
                    }
                }
            });
        } else {
            // Modes "1" to "4" go through a yes/no confirmation only, and no remark is collected.
            altDlgBuilder.setTitle(getResources().getString(R.string.title_alert));
            altDlgBuilder.setMessage(getResources().getString(R.string.msg_sure_to_do_this));
            altDlgBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
            altDlgBuilder.setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Map<String, String> mParams = new HashMap<String, String>();
                    mParams.put("action", "HHKMD010_SetCleaning");
                    JSONObject jsonObject = new JSONObject();

                    try {
                        jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
                        jsonObject.put("roomNo", mRoomNo);
                        // Only the mode is sent here; the remark key is absent for these modes.
                        jsonObject.put("mode", mode);
                        mParams.put("params", jsonObject.toString());

                        RequestController.getmInstance().makeStringRequest(getContext(), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (!isAdded()) return;
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    boolean success = jsonObject.getBoolean("success");

                                    if (success) {
                                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.msg_set_cleaning_successfully), Toast.LENGTH_SHORT).show();
                                        // On success the details are reloaded so the screen
                                        // matches the server after the change.
                                        loadData(mView);
                                    } else {
                                        String msg = jsonObject.getString("msg");
                                        new GenericAlertDialog().showAlert(getContext(), getContext().getResources().getString(R.string.title_set_cleaning), getContext().getResources().getString(R.string.msg_set_cleaning_failed) + " " + msg);
                                    }
                                } catch (JSONException e) {
                                    new GenericAlertDialog().showAlert(getContext(), getContext().getResources().getString(R.string.title_set_cleaning), getContext().getResources().getString(R.string.msg_json_exception));
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (!isAdded()) return;
                                Log.e(REQUEST_TAG, error.getMessage(), error);
                                new GenericAlertDialog().showAlert(getContext(), getContext().getResources().getString(R.string.title_set_cleaning), getContext().getResources().getString(R.string.msg_response_error) + error.getMessage());
                            }
                        }, mParams, REQUEST_TAG);
                    } catch (JSONException e) {
                        new GenericAlertDialog().showAlert(getContext(), getContext().getResources().getString(R.string.title_set_cleaning), getContext().getResources().getString(R.string.msg_json_exception));
                    }
                }
            });
            altDlgBuilder.setNegativeButton(getResources().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            altDlgBuilder.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the details every time the fragment resumes, including on return from the
        // activities opened by the two image buttons.
        loadData(mView);
    }
}
