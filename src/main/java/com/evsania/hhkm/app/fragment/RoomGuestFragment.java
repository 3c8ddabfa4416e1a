/*
 * Shows the guest details for one room. The room number travels in the fragment's argument bundle,
 * onCreateView binds the text views, and onViewCreated calls loadData, which sends an
 * HHKMD010_GetRoomGuest request through RequestController. The success listener parses the JSON
 * reply, fills the text views, and merges the VIP, HWC, Muslim and VG flag groups into one
 * highlighted label. Server failures, JSON errors, date parse errors and network errors each end
 * in a GenericAlertDialog. Both listeners check isAdded first, so a reply that arrives after the
 * fragment is removed touches no view.
 */
package com.evsania.hhkm.app.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hhkm.app.ControllerApplication;
import com.evsania.hhkm.app.R;
import com.evsania.hhkm.app.Util;
import com.evsania.hhkm.app.alert.GenericAlertDialog;
import com.evsania.hhkm.app.request.RequestController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomGuestFragment extends Fragment {

    /**
     * Serves as the log tag and as the tag passed with the request to RequestController.
     */
    private static final String REQUEST_TAG = RoomGuestFragment.class.getSimpleName();

    private static final String ARG_ROOM_NO = "roomNo";

    /**
     * Set in onCreate from the arguments. It becomes "0000" when the bundle lacks the key and
     * stays null when there is no bundle at all.
     */
    private String mRoomNo;

    /**
     * Root view returned by onCreateView. The listeners take their context and string resources
     * from it, so they depend on onCreateView having run.
     */
    private View mView;

    private TextView mTextViewGuestStatus;

    private TextView mTextViewGuestNameEnglish;

    private TextView mTextViewGuestNameNative;

    private TextView mTextViewArrival;

    private TextView mTextViewDepature;

    private TextView mTextViewGuestComment;

    private TextView mTextViewGuestPreference;

    /**
     * Holds the combined alert label built from all four flag groups, not only VIP; onResponse
     * sets its text and colours.
     */
    private TextView mTextViewVip;

    private TextView mTextViewSetUp;

    public RoomGuestFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the room number in the arguments bundle, because Android rebuilds fragments through the
     * empty constructor and restores only the arguments.
     */
    public static RoomGuestFragment newInstance(String roomNo) {
        RoomGuestFragment fragment = new RoomGuestFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ROOM_NO, roomNo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRoomNo = getArguments().getString(ARG_ROOM_NO, "0000");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        mView = inflater.inflate(R.layout.fragment_room_guest, container, false);

        mTextViewGuestStatus = (TextView) mView.findViewById(R.id.txt_guest_status);
        mTextViewGuestNameEnglish = (TextView) mView.findViewById(R.id.txt_guest_name_english);
        mTextViewGuestNameNative = (TextView) mView.findViewById(R.id.txt_guest_name_native);
        mTextViewArrival = (TextView) mView.findViewById(R.id.txt_arrival);
        mTextViewDepature = (TextView) mView.findViewById(R.id.txt_depature);
        mTextViewGuestComment = (TextView) mView.findViewById(R.id.txt_guest_comment);
        mTextViewGuestPreference = (TextView) mView.findViewById(R.id.txt_guest_preference);
        mTextViewVip = (TextView) mView.findViewById(R.id.txt_vip);
        mTextViewSetUp = (TextView) mView.findViewById(R.id.txt_set_up);

        return mView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Runs after onCreateView has bound every text view, so no reply can reach an unbound
        // field.
        loadData(view);
    }

    private void loadData(final View view) {
        // The action names the server operation, and params carries the request JSON as one
        // string.
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HHKMD010_GetRoomGuest");

        JSONObject jsonObject = new JSONObject();
        try {
            // Each value is URL-encoded before it goes into the JSON, so a room number "12 A" is
            // sent as "12+A" inside params.
            jsonObject.put("compCode", URLEncoder.encode(ControllerApplication.getInstance().getCompCode(), "utf-8"));
            jsonObject.put("roomNo", URLEncoder.encode(mRoomNo, "utf-8"));

            mParams.put("params", jsonObject.toString());

            RequestController.getmInstance().makeStringRequest(
                    view.getContext(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The reply may come after the user has left this screen.
                            if (!isAdded()) return;
                             try {
                                JSONObject jsonObject = new JSONObject(response);

                                // getBoolean throws JSONException when success is missing or can't
                                // be read as a boolean, and the JSON alert below handles it.
                                boolean success = jsonObject.getBoolean("success");

                                if(success) {
                                    // A successful reply without guestStatus changes nothing, and
                                    // the layout keeps its initial text.
                                    if (jsonObject.has("guestStatus")) {
                                        // optString returns "" for an absent key, so a missing
                                        // text field shows as empty rather than failing.
                                        String arrival = jsonObject.optString("arrival");
                                        String depature = jsonObject.optString("depature");

                                        mTextViewGuestStatus.setText(jsonObject.optString("guestStatus"));
                                        mTextViewGuestNameEnglish.setText(jsonObject.optString("guestNameEnglish"));
                                        mTextViewGuestNameNative.setText(jsonObject.optString("guestNameNative"));
                                        // Util.getDateFormatStandard can throw ParseException.
                                        // Status and names are already set by then, so a bad
                                        // arrival date leaves the later fields untouched and shows
                                        // the parse alert.
                                        mTextViewArrival.setText(Util.getDateFormatStandard(arrival));
                                        mTextViewDepature.setText(Util.getDateFormatStandard(depature));
                                        mTextViewGuestComment.setText(jsonObject.optString("guestComment"));
                                        mTextViewGuestPreference.setText(jsonObject.optString("prefPreference"));
                                        mTextViewSetUp.setText(jsonObject.optString("setUp"));

                                        // Labels are appended in the fixed order VIP, HWC, Muslim,
                                        // VG, separated by commas. For example, vipMk2 = "Y" and
                                        // muslimGroup = "Y" give "VIP,Muslim".
                                        String strAlert = "";

                                        boolean isAlert = false;

                                        // A group counts when any one of its flags is exactly "Y".
                                        // A lowercase "y", an empty string or a missing key does
                                        // not count.
                                        if ("Y".equals(jsonObject.optString("vipMk1"))
                                                || "Y".equals(jsonObject.optString("vipMk2"))
                                                || "Y".equals(jsonObject.optString("vipMk3"))) {

                                            isAlert = true;

                                            if ("".equals(strAlert)) {
                                                strAlert = "VIP";
                                            } else {
                                                strAlert += ",VIP";
                                            }
                                        }

                                        if ("Y".equals(jsonObject.optString("hwc1"))
                                                || "Y".equals(jsonObject.optString("hwc2"))
                                                || "Y".equals(jsonObject.optString("hwc3"))
                                                || "Y".equals(jsonObject.optString("hwcGroup"))) {

                                            isAlert = true;

                                            if ("".equals(strAlert)) {
                                                strAlert = "HWC";
                                            } else {
                                                strAlert += ",HWC";
                                            }
                                        }

                                        if ("Y".equals(jsonObject.optString("muslim1"))
                                                || "Y".equals(jsonObject.optString("muslim2"))
                                                || "Y".equals(jsonObject.optString("muslim3"))
                                                || "Y".equals(jsonObject.optString("muslimGroup"))) {

                                            isAlert = true;

                                            if ("".equals(strAlert)) {
                                                strAlert = "Muslim";
                                            } else {
                                                strAlert += ",Muslim";
                                            }
                                        }

                                        if ("Y".equals(jsonObject.optString("vg1"))
                                                || "Y".equals(jsonObject.optString("vg2"))
                                                || "Y".equals(jsonObject.optString("vg3"))
                                                || "Y".equals(jsonObject.optString("vgGroup"))) {

                                            isAlert = true;

                                            if ("".equals(strAlert)) {
                                                strAlert = "VG";
                                            } else {
                                                strAlert += ",VG";
                                            }
                                        }

                                        // If any group was raised, the label shows white text on
                                        // red. Otherwise it shows a single space on light grey.
                                        if(isAlert) {
                                            mTextViewVip.setText(strAlert);
                                            mTextViewVip.setBackgroundColor(Color.RED);
                                            mTextViewVip.setTextColor(Color.WHITE);
                                        } else {
                                            mTextViewVip.setText(" ");
                                            mTextViewVip.setBackgroundColor(Color.LTGRAY);
                                            mTextViewVip.setTextColor(Color.BLACK);
                                        }
                                    }
                                } else {
                                    // getString throws when msg is absent, so a failed reply
                                    // without msg shows the JSON alert instead.
                                    String msg = jsonObject.getString("msg");

                                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_guest), mView.getResources().getString(R.string.msg_get_room_guest_failed) + " " + msg);
                                }
                            } catch (JSONException e) {
                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_guest), mView.getResources().getString(R.string.msg_json_exception));
                            } catch (ParseException e) {
                                 new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_guest), mView.getResources().getString(R.string.msg_parse_exception));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isAdded()) return;
                            // Logging with the throwable sends the stack trace to logcat along
                            // with the message.
                            Log.e(REQUEST_TAG, error.getMessage(), error);

                            // The Volley message is appended directly after the resource string,
                            // with no separator added here.
                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_guest), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    },
                    mParams,
                    REQUEST_TAG);
        } catch (UnsupportedEncodingException e) {

            // The platform always supports UTF-8, so this branch is not expected to run. If it
            // did, no request would be sent and nothing would be shown.
            e.printStackTrace();
        } catch (JSONException e) {

            // Reached if building the params JSON fails, in which case no request is sent.
            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_guest), mView.getResources().getString(R.string.msg_json_exception));
        }
    }
}
