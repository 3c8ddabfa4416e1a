/*
 * Shows the rooms of one floor in a five-span staggered grid, filtered by the room-status and
 * clean-code values from the arguments. onCreateView creates an empty list and adapter, then calls
 * loadData, which sends HHKMD010_GetRoomStatus through RequestController. The success listener
 * turns each row into a RoomStatusTO and hands the new list to the adapter's updateView. loadData
 * is public and also runs on a swipe-to-refresh gesture. It reads mView, so it must not run before
 * onCreateView. Server failures, JSON errors and network errors each end in a GenericAlertDialog.
 */
package com.evsania.hhkm.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hhkm.app.ControllerApplication;
import com.evsania.hhkm.app.R;
import com.evsania.hhkm.app.adapter.RoomRecycleViewAdapter;
import com.evsania.hhkm.app.alert.GenericAlertDialog;
import com.evsania.hhkm.app.request.RequestController;
import com.evsania.hhkm.app.to.RoomStatusTO;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomRecycleFragment extends Fragment {

    private static final String REQUEST_TAG = RoomRecycleFragment.class.getSimpleName();

    private static final String ARG_FLOOR = "floor";
    private static final String ARG_ROOM_STATUS_SELECTED = "roomStatusSelected";
    private static final String ARG_CLEAN_CODE_SELECTED = "cleanCodeSelected";

    private String mFloor;
    private String mRoomStatusSelected;
    private String mCleanCodeSelected;

    private RoomRecycleViewAdapter mRoomRecycleViewAdapter;
    private RecyclerView mRecyclerViewRoom;
    private List<RoomStatusTO> mRoomStatusTOList;
    private SwipeRefreshLayout mSwipeRefreshLayoutRoom;
    private View mView;

    public RoomRecycleFragment() {
        // Required empty public constructor
    }

    public static RoomRecycleFragment newInstance(String floor,
                                                  String roomStatusSelected,
                                                  String cleanCodeSelected) {
        RoomRecycleFragment fragment = new RoomRecycleFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FLOOR, floor);
        args.putString(ARG_ROOM_STATUS_SELECTED, roomStatusSelected);
        args.putString(ARG_CLEAN_CODE_SELECTED, cleanCodeSelected);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments fall back to floor "00" and "*" for both filters. The same defaults
        // apply whether the whole bundle or only the key is absent.
        mFloor = getArguments() != null ? getArguments().getString(ARG_FLOOR, "00") : "00";
        mRoomStatusSelected = getArguments() != null ? getArguments().getString(ARG_ROOM_STATUS_SELECTED, "*") : "*";
        mCleanCodeSelected = getArguments() != null ? getArguments().getString(ARG_CLEAN_CODE_SELECTED, "*") : "*";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_room_recycle, container, false);
        mRecyclerViewRoom = (RecyclerView) mView.findViewById(R.id.recycle_view_room);

        // Five spans side by side, scrolling vertically.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerViewRoom.setLayoutManager(staggeredGridLayoutManager);

        mRoomStatusTOList = new ArrayList<>();

        // The adapter starts with this empty list. Replies don't add to it; each one passes a
        // fresh list through updateView.
        mRoomRecycleViewAdapter = new RoomRecycleViewAdapter(this, getContext(), mRoomStatusTOList);

        mRecyclerViewRoom.setAdapter(mRoomRecycleViewAdapter);

        // This call must come after mView is assigned, because loadData takes its context from it.
        // The grid fills only later, when the success listener runs.
        loadData();

        // The root view carries its floor string as its tag.
        mView.setTag(mFloor);

        mSwipeRefreshLayoutRoom = (SwipeRefreshLayout)mView.findViewById(R.id.swr_room);
        mSwipeRefreshLayoutRoom.setOnRefreshListener(onSwipeToRefresh);

        return mView;
    }

    public void loadData() {
        // The action selects the server operation, and params holds the floor and filter JSON as
        // one string, each value URL-encoded.
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HHKMD010_GetRoomStatus");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("compCode", URLEncoder.encode(ControllerApplication.getInstance().getCompCode(), "utf-8"));
            jsonObject.put("floor", URLEncoder.encode(mFloor,"utf-8"));
            jsonObject.put("roomStatus", URLEncoder.encode(mRoomStatusSelected,"utf-8"));
            jsonObject.put("cleanCode", URLEncoder.encode(mCleanCodeSelected,"utf-8"));

            mParams.put("params", jsonObject.toString());

            RequestController.getmInstance().makeStringRequest(
                    mView.getContext(),
                    new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            boolean success = jsonObject.getBoolean("success");

                            if(success) {
                                // getJSONArray throws if rows is missing. An empty array yields an
                                // empty list, which is still passed to the adapter.
                                JSONArray jsonArray = jsonObject.getJSONArray("rows");

                                // The field is replaced rather than cleared, so the adapter
                                // receives one complete result and never a mix with the previous
                                // rows.
                                mRoomStatusTOList = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObjectRoom = jsonArray.getJSONObject(i);
                                    RoomStatusTO roomStatusTO = new RoomStatusTO();

                                    // Each key is read with getString. One row missing any of
                                    // these keys throws JSONException, abandons the whole batch
                                    // before updateView is called, and shows the JSON alert.
                                    roomStatusTO.setRoomNo(jsonObjectRoom.getString("roomNo"));
                                    roomStatusTO.setRoomType(jsonObjectRoom.getString("roomType"));
                                    roomStatusTO.setRemark(jsonObjectRoom.getString("remark"));
                                    roomStatusTO.setRoomStatus(jsonObjectRoom.getString("roomStatus"));
                                    roomStatusTO.setCleanCode(jsonObjectRoom.getString("cleanCode"));
                                    roomStatusTO.setDepDate(jsonObjectRoom.getString("depDate"));
                                    roomStatusTO.setInspect(jsonObjectRoom.getString("inspect"));
                                    roomStatusTO.setBedMk(jsonObjectRoom.getString("bedMk"));
                                    roomStatusTO.setAcceptCnt(jsonObjectRoom.getString("acceptCnt"));
                                    roomStatusTO.setEngNoCnt(jsonObjectRoom.getString("engNoCnt"));

                                    mRoomStatusTOList.add(roomStatusTO);
                                }

                                mRoomRecycleViewAdapter.updateView(mRoomStatusTOList);
                            } else {
                                // getString throws when msg is absent, which ends in the JSON
                                // alert instead.
                                String msg = jsonObject.getString("msg");

                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_status), mView.getResources().getString(R.string.msg_get_room_status_failed) + " " + msg);
                            }
                        } catch (JSONException e) {

                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_status), mView.getResources().getString(R.string.msg_json_exception));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Logging with the throwable sends the stack trace to logcat along with
                        // the message.
                        Log.e(REQUEST_TAG, error.getMessage(), error);

                        new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_status), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                    }
                },
                    mParams,
                    REQUEST_TAG);
        } catch (UnsupportedEncodingException e) {
            // The platform always supports UTF-8, so this branch is not expected to run. If it
            // did, no request would be sent.
            e.printStackTrace();
        } catch (JSONException e) {

            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_room_status), mView.getResources().getString(R.string.msg_json_exception));
        }
    }

    /**
     * The indicator is turned on and off within this one call. The grid itself changes only when
     * the success listener later calls updateView.
     */
    private final SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mSwipeRefreshLayoutRoom.setRefreshing(true);
            loadData();
            mSwipeRefreshLayoutRoom.setRefreshing(false);
        }
    };

    @Override
    public void onPause(){
        super.onPause();
        // mSwipeRefreshLayoutRoom is assigned only in onCreateView, so it is null if no view was
        // ever created.
        if(mSwipeRefreshLayoutRoom!= null) {
            // Stops any visible refresh spinner, then drops the layout's drawing cache and pending
            // animation while the fragment is paused.
            mSwipeRefreshLayoutRoom.setRefreshing(false);
            mSwipeRefreshLayoutRoom.destroyDrawingCache();
            mSwipeRefreshLayoutRoom.clearAnimation();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // This depends on the support Fragment class declaring a field named
        // mChildFragmentManager. If that field is absent or can't be written, the checked
        // exception is rethrown as a RuntimeException, so detaching fails.
        try {
            // Reset the private child fragment manager via reflection.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            // setAccessible lifts the private access check so that set can write the field.
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
