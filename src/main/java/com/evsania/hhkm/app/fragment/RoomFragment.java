/*
 * Shows hotel rooms floor by floor in a tabbed pager, filtered by a room-status spinner and a
 * cleaning-status spinner. Three server requests fill the screen: two fetch the code lists for the
 * spinners, and one fetches the floors. The floors are then narrowed to the application's work
 * floors. Whenever a floor reply or a spinner selection arrives, a new
 * RoomFragmentStatePagerAdapter is built from the current floor list and both selected codes. It
 * is installed on the ViewPager and re-linked to the TabLayout. The last selected page index is
 * kept in a field so the pager can return to it after each rebuild.
 */
package com.evsania.hhkm.app.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hhkm.app.ControllerApplication;
import com.evsania.hhkm.app.R;
import com.evsania.hhkm.app.adapter.RoomFragmentStatePagerAdapter;
import com.evsania.hhkm.app.alert.GenericAlertDialog;
import com.evsania.hhkm.app.request.RequestController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the view, spinner, pager and selection state that the network and spinner callbacks read
 * and replace after onViewCreated has run.
 */
public class RoomFragment extends Fragment {
    /**
     * 로그 및 요청에 사용되는 태그.
     */
    private static final String REQUEST_TAG = RoomFragment.class.getSimpleName();

    /**
     * Kept so that asynchronous callbacks can reach a Context and Resources without depending on
     * the view argument passed to onViewCreated.
     */
    private View mView;

    /**
     * 객실상태 관련 리스트.
     */
    private List<Map<String, String>> mRoomStatusList;

    /**
     * 청소상태 관련 리스트.
     */
    private List<Map<String, String>> mCleanCodeList;

    /**
     * 각 스피너에서 선택된 객실상태 정보를 담는 변수.
     */
    private String mRoomStatusSelected;

    /**
     * 각 스피너에서 선택된 청소상태 정보를 담는 변수.
     */
    private String mCleanCodeSelected;

    /**
     * 객실상태 관련 뷰.
     */
    private Spinner mSpinnerRoomStatus;

    /**
     * 청소상태 관련 뷰.
     */
    private Spinner mSpinnerCleanCode;

    /**
     * ViewPager 관련.
     */
    private TabLayout mTabLayout; // 탭 레이아웃.
    private ViewPager mViewPager; // 뷰페이저.
    /**
     * Starts empty and is replaced by a new list when the floor reply succeeds; each pager adapter
     * receives whatever list this field holds when that adapter is built.
     */
    private List<String> mFloorList; // 이 리스트에 각 탭(층)정보가 들어감.
    /**
     * RoomFragment의 FragmentStatePagerAdapter.
     */
    private RoomFragmentStatePagerAdapter mRoomFragmentStatePagerAdapter;

    /**
     * 페이지 선택에 따른 위치 변수.
     */
    private int mPageSelectedPosition;

    /**
     * Adds nothing beyond the default; all setup happens once the view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_room, container, false);
        return mView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 스피너 생성.
        initSpinner(view, R.id.spn_room_status);
        // Each call recreates both mRoomStatusList and mCleanCodeList, so after this second call
        // both fields point to fresh lists holding only their leading "*" entry. The room-status
        // reply appends to whichever list the field holds when it arrives.
        initSpinner(view, R.id.spn_clean_code);

        // 탭, 뷰페이저 생성.
        initTabLayoutAndViewPager(view);
    }

    /**
     * 객실상태, 청소상태 리스트 조회하기 위한 스피너 생성 메서드.
     *
     * @param view Layout에 접근하기 위한 View 클래스 변수.
     * @param spinnerId 객실상태, 청소상태 정보 판별하기 위한 스피너 고유 id.
     */
    private void initSpinner(final View view, final int spinnerId) {

        // 리스트의 첫 번째 데이터(전체 정보)를 추가해 놓음.
        Map<String, String> roomStatusMap = new HashMap<>();
        // The "*" entry always sits at index 0 and is labelled with a string resource; selecting
        // it passes "*" as the code, the entry that stands for every status.
        roomStatusMap.put("code", "*");
        roomStatusMap.put("codeName", getResources().getString(R.string.lab_spn_room_status));
        // A new list is created on every call, so any earlier entries and any adapter still
        // holding the old list no longer follow this field.
        mRoomStatusList = new ArrayList<>();
        mRoomStatusList.add(roomStatusMap);

        Map<String, String> cleanCodeMap = new HashMap<>();
        cleanCodeMap.put("code", "*");
        cleanCodeMap.put("codeName", getResources().getString(R.string.lab_spn_clean_code));
        mCleanCodeList = new ArrayList<>();
        mCleanCodeList.add(cleanCodeMap);

        // 공통코드 조회를 위한 Map.
        Map<String, String> mParams = new HashMap<>();
        // The server action name picks the common-code lookup; the JSON in "params" picks which
        // code group is returned.
        mParams.put("action", "HHKMD010_GetCode");

        // JSON 객체.
        JSONObject jsonObject = new JSONObject();

        // Only the room-status id is checked; any other spinner id takes the cleaning-status
        // branch.
        if (spinnerId == R.id.spn_room_status) {
            mSpinnerRoomStatus = (Spinner) view.findViewById(spinnerId);

            try {
                // JSON 객체 생성.
                jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode()); // 회사코드.
                // This code type requests the room-status group; the clean branch sends a
                // different type to the same action.
                jsonObject.put("codeType", "RMSTUS"); // 객실상태 코드구분.

                // JSON 객체를 Map에 담음.
                mParams.put("params", jsonObject.toString());

                // 공통코드 조회.
                RequestController.getmInstance().makeStringRequest(view.getContext(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The reply may come after the user has left this screen.
                                if (!isAdded()) return;
                                // getBoolean, getJSONArray and getString throw JSONException when
                                // a key is missing or has the wrong type, so a malformed reply
                                // ends in the JSON error dialog below.
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    boolean success = jsonObject.getBoolean("success");

                                    if (success) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                        
                                        // Rows are appended after the "*" entry, so three rows
                                        // give a four-item list in which server row i sits at
                                        // spinner position i + 1.
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObjectRoomStatus = jsonArray.getJSONObject(i);
                                            Map<String, String> roomStatusMap = new HashMap<>();
                                            roomStatusMap.put("code", jsonObjectRoomStatus.getString("code"));
                                            roomStatusMap.put("codeName", jsonObjectRoomStatus.getString("codeName"));

                                            mRoomStatusList.add(roomStatusMap);
                                        }

                                        // Custom CustomSpinnerAdapter.
                                        CustomSpinnerAdapter customSpinnerAdapter =
                                                new CustomSpinnerAdapter(mView.getContext(), mRoomStatusList);
                                        // A new adapter replaces the placeholder set right after
                                        // the request was sent, so the spinner now shows the "*"
                                        // entry plus every returned row.
                                        mSpinnerRoomStatus.setAdapter(customSpinnerAdapter);

                                        // 스피너에 객실상태 셋팅 후 선택된 값 변경 시 동작을 셋팅.
                                        mSpinnerRoomStatus.setSelection(0, false); // 최초에 선택 되었던 값 표시.
                                        // The listener is attached after the adapter and selection
                                        // are set; each later choice rebuilds the whole pager with
                                        // the new filter.
                                        mSpinnerRoomStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                // position indexes the list directly because the
                                                // adapter reports the same list; for example,
                                                // position 2 yields the code of the second server
                                                // row, and position 0 yields "*".
                                                mRoomStatusSelected = mRoomStatusList.get(position).get("code");

                                                /*
                                                    새로운 값으로 RoomFragmentStatePagerAdapter를 초기화.
                                                    - 새로운 값(객실상태)을 Adapter에 전달.
                                                 */
                                                mRoomFragmentStatePagerAdapter =
                                                        new RoomFragmentStatePagerAdapter(mView.getContext(),
                                                                getActivity().getSupportFragmentManager(),
                                                                mFloorList,
                                                                mRoomStatusSelected,
                                                                mCleanCodeSelected);
                                                // A fresh adapter is built rather than updated,
                                                // because the selected codes are passed only through
                                                // the constructor. Installing it and calling
                                                // setupWithViewPager again regenerates the tabs.
                                                // setCurrentItem then moves back to the page stored
                                                // by the page-change listener. Until the other
                                                // spinner reports a choice, its code passed here is
                                                // null.
                                                mRoomFragmentStatePagerAdapter.notifyDataSetChanged();

                                                // Fragment에 Adapter 셋팅.
                                                mViewPager.setAdapter(mRoomFragmentStatePagerAdapter);

                                                // Adapter와 탭을 연동.
                                                mTabLayout.setupWithViewPager(mViewPager);

                                                // 이전 페이지로 이동.
                                                mViewPager.setCurrentItem(mPageSelectedPosition);
                                            }

                                            @Override
                                            public void onNothingSelected(AdapterView<?> parent) {
                                            }
                                        });
                                    } else {
                                        // 실패시 처리.
                                        String msg = jsonObject.getString("msg");
                                        // success false carries a server "msg", which is appended
                                        // after the generic failure text in the alert.
                                        new GenericAlertDialog().showAlert(mView.getContext(),
                                                mView.getResources().getString(R.string.title_get_code),
                                                mView.getResources().getString(R.string.msg_get_code_failed) + " " + msg);
                                    }
                                } catch (JSONException e) {
                                    // 실패시 처리.
                                    new GenericAlertDialog().showAlert(mView.getContext(),
                                            mView.getResources().getString(R.string.title_get_code),
                                            mView.getResources().getString(R.string.msg_json_exception));
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // The fragment may have been detached before the error arrives,
                                // and mView's context and resources would no longer belong to a
                                // shown screen.
                                if (!isAdded()) return;
                                // 실패시 처리.
                                Log.e(REQUEST_TAG, error.getMessage(), error);
                                // The Volley error message is concatenated directly after the
                                // response-error text, without a separating space.
                                new GenericAlertDialog().showAlert(mView.getContext(),
                                        mView.getResources().getString(R.string.title_get_code),
                                        mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                            }
                        }, mParams, REQUEST_TAG);

                // Custom CustomSpinnerAdapter.
                CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(mView.getContext(), mRoomStatusList);
                // Runs right after the request is queued and before any reply, so the spinner
                // shows only the "*" entry at first.
                mSpinnerRoomStatus.setAdapter(customSpinnerAdapter);
            } catch (JSONException e) {
                // 실패시 처리.
                new GenericAlertDialog().showAlert(mView.getContext(),
                        mView.getResources().getString(R.string.title_get_code),
                        mView.getResources().getString(R.string.msg_json_exception));
            }
        } else {
            // Mirrors the room-status branch with the cleaning code group and the clean-code list
            // and fields.
            mSpinnerCleanCode = (Spinner) view.findViewById(spinnerId);

            try {
                jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode()); // 회사코드.
                // Requests the cleaning-status group from the same common-code action.
                jsonObject.put("codeType", "CLEAN"); // 청소상태 코드구분.
                mParams.put("params", jsonObject.toString());

                // 공통코드 조회.
                RequestController.getmInstance().makeStringRequest(view.getContext(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Same detached-fragment guard as the room-status reply.
                                if (!isAdded()) return;
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    boolean success = jsonObject.getBoolean("success");

                                    if (success) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("rows");

                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObjectCleanCode = jsonArray.getJSONObject(i);
                                            Map<String, String> cleanCodeMap = new HashMap<>();
                                            cleanCodeMap.put("code", jsonObjectCleanCode.getString("code"));
                                            cleanCodeMap.put("codeName", jsonObjectCleanCode.getString("codeName"));

                                            // Appends after the leading "*" entry, so spinner
                                            // position i + 1 maps to server row i.
                                            mCleanCodeList.add(cleanCodeMap);
                                        }

                                        // Custom CustomSpinnerAdapter.
                                        CustomSpinnerAdapter customSpinnerAdapter =
                                                new CustomSpinnerAdapter(mView.getContext(), mCleanCodeList);
                                        // Replaces the placeholder adapter that held only the "*"
                                        // entry.
                                        mSpinnerCleanCode.setAdapter(customSpinnerAdapter);

                                        // 스피너에 청소상태 셋팅 후 선택된 값 변경 시 동작을 셋팅.
                                        mSpinnerCleanCode.setSelection(0, false); // 최초에 선택 되었던 값 표시.
                                        mSpinnerCleanCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                // Stores the cleaning code that every later pager
                                                // rebuild passes, together with the current
                                                // room-status code.
                                                mCleanCodeSelected = mCleanCodeList.get(position).get("code");

                                                /*
                                                    새로운 값으로 RoomFragmentStatePagerAdapter를 초기화.
                                                    - 새로운 값(청소상태)을 Adapter에 전달.
                                                 */
                                                mRoomFragmentStatePagerAdapter =
                                                        new RoomFragmentStatePagerAdapter(mView.getContext(),
                                                                getActivity().getSupportFragmentManager(),
                                                                mFloorList,
                                                                mRoomStatusSelected,
                                                                mCleanCodeSelected);
                                                // Same rebuild as for room status: new adapter,
                                                // reinstalled pager, re-linked tabs, and a return to
                                                // the stored page index.
                                                mRoomFragmentStatePagerAdapter.notifyDataSetChanged();

                                                // Fragment에 Adapter 셋팅.
                                                mViewPager.setAdapter(mRoomFragmentStatePagerAdapter);

                                                // Adapter와 탭을 연동.
                                                mTabLayout.setupWithViewPager(mViewPager);

                                                // 이전 페이지로 이동.
                                                mViewPager.setCurrentItem(mPageSelectedPosition);
                                            }

                                            @Override
                                            public void onNothingSelected(AdapterView<?> parent) {
                                            }
                                        });
                                    } else {
                                        // 실패시 처리.
                                        String msg = jsonObject.getString("msg");
                                        // Shows the server's "msg" after the common failure text.
                                        new GenericAlertDialog().showAlert(mView.getContext(),
                                                mView.getResources().getString(R.string.title_get_code),
                                                mView.getResources().getString(R.string.msg_get_code_failed) + " " + msg);
                                    }
                                } catch (JSONException e) {
                                    new GenericAlertDialog().showAlert(mView.getContext(),
                                            mView.getResources().getString(R.string.title_get_code),
                                            mView.getResources().getString(R.string.msg_json_exception));
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (!isAdded()) return;
                                // 실패시 처리.
                                Log.e(REQUEST_TAG, error.getMessage(), error);
                                // Uses the same title and message resources as the room-status
                                // error path.
                                new GenericAlertDialog().showAlert(mView.getContext(),
                                        mView.getResources().getString(R.string.title_get_code),
                                        mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                            }
                        }, mParams, REQUEST_TAG);

                // Custom CustomSpinnerAdapter.
                CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(mView.getContext(), mCleanCodeList);
                // Placeholder adapter so the spinner has content while the request is in flight.
                mSpinnerCleanCode.setAdapter(customSpinnerAdapter);
            } catch (JSONException e) {
                // 실패시 처리.
                new GenericAlertDialog().showAlert(mView.getContext(),
                        mView.getResources().getString(R.string.title_get_code),
                        mView.getResources().getString(R.string.msg_json_exception));
            }
        }
    }

    /**
     * TabLayout과 ViewPager 생성.
     *
     * @param view Layout에 접근하기 위한 View 클래스 변수.
     */
    private void initTabLayoutAndViewPager(View view) {
        // 레이아웃에서 TabLayout과 ViewPager 객체 가져옴.
        mTabLayout = (TabLayout) view.findViewById(R.id.tab_floor);
        // Both views must exist here because the spinner and floor callbacks use these fields
        // later without null checks.
        mViewPager = (ViewPager) view.findViewById(R.id.pgr_room);
        // The first adapter gets this empty list, so the pager has no floor tabs until the floor
        // reply arrives.
        mFloorList = new ArrayList<>();

        // RoomFragment의 FragmentStatePagerAdapter.
        mRoomFragmentStatePagerAdapter =
                new RoomFragmentStatePagerAdapter(mView.getContext(),
                        getActivity().getSupportFragmentManager(),
                        mFloorList,
                        mRoomStatusSelected,
                        mCleanCodeSelected);

        // ViewPager가 RoomFragmentStatePagerAdapter를 사용할 수 있게 함.
        mViewPager.setAdapter(mRoomFragmentStatePagerAdapter);

        /*
            ViewPager의 페이지가 바뀌는 시점 변경을 감지.
            - mPageSelectedPosition 변수가 이전 페이지의 위치를 계속 갱신해줌.
         */
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mPageSelectedPosition = position;
                // Besides remembering the page, each page change asks the current adapter to
                // refresh its pages.
                mRoomFragmentStatePagerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // ViewPager를 TabLayout과 바인딩.
        mTabLayout.setupWithViewPager(mViewPager);

        // 층 정보 조회.
        Map<String, String> mParams = new HashMap<>();
        // Only the company code is sent; filtering to work floors happens on the client after the
        // reply.
        mParams.put("action", "HHKMD010_GetFloor");
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode()); // 회사코드.
            mParams.put("params", jsonObject.toString());

            // 층 정보 조회.
            RequestController.getmInstance().makeStringRequest(view.getContext(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Stops before touching mView or getActivity() once the fragment is no
                            // longer attached.
                            if (!isAdded()) return;
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                boolean success = jsonObject.getBoolean("success");

                                if (success) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                    // A new list replaces the field rather than filling the one
                                    // the first adapter holds, so the adapter must be rebuilt
                                    // below.
                                    mFloorList = new ArrayList<>();
                                    Set<String> workFloorSet = ControllerApplication.getInstance().getWorkFloor();

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // A floor is kept only if its "floor" string is in the
                                        // work-floor set. With rows "1", "2", "3" and work floors
                                        // {"2", "3"}, two tabs result. If the set is null, no
                                        // floor is kept.
                                        JSONObject jsonObjectFloor = jsonArray.getJSONObject(i);

                                        // 작업 층으로 설정된 층 정보만 List에 담음.
                                        if ((workFloorSet != null) && workFloorSet.contains(jsonObjectFloor.getString("floor")))
                                            mFloorList.add(jsonObjectFloor.getString("floor"));
                                    }

                                    // RoomFragment의 FragmentStatePagerAdapter.
                                    mRoomFragmentStatePagerAdapter =
                                            new RoomFragmentStatePagerAdapter(mView.getContext(),
                                                    getActivity().getSupportFragmentManager(),
                                                    mFloorList,
                                                    mRoomStatusSelected,
                                                    mCleanCodeSelected);
                                    // Rebuilt with the current selections; if no spinner has
                                    // reported a choice yet, both codes are still null here.
                                    mRoomFragmentStatePagerAdapter.notifyDataSetChanged();

                                    // Fragment에 Adapter 셋팅.
                                    mViewPager.setAdapter(mRoomFragmentStatePagerAdapter);

                                    // Adapter와 탭을 연동.
                                    mTabLayout.setupWithViewPager(mViewPager);
                                } else {
                                    // 실패시 처리.
                                    String msg = jsonObject.getString("msg");
                                    // Uses floor-specific title and message resources, unlike the
                                    // code lookups.
                                    new GenericAlertDialog().showAlert(mView.getContext(),
                                            mView.getResources().getString(R.string.title_get_floor),
                                            mView.getResources().getString(R.string.msg_get_floor_failed) + " " + msg);
                                }
                            } catch (JSONException e) {
                                // 실패시 처리.
                                new GenericAlertDialog().showAlert(mView.getContext(),
                                        mView.getResources().getString(R.string.title_get_floor),
                                        mView.getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isAdded()) return;
                            // 실패시 처리.
                            Log.e(REQUEST_TAG, error.getMessage(), error);
                            // Logged and shown with the floor title; the pager keeps whatever
                            // adapter it had, initially the empty one.
                            new GenericAlertDialog().showAlert(mView.getContext(),
                                    mView.getResources().getString(R.string.title_get_floor),
                                    mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    }, mParams, REQUEST_TAG);
        } catch (JSONException e) {
            // 실패시 처리.
            new GenericAlertDialog().showAlert(mView.getContext(),
                    mView.getResources().getString(R.string.title_get_floor),
                    mView.getResources().getString(R.string.msg_json_exception));
        }
    }

    /**
     * 커스텀 스피너 생성하기 위한 Adapter의 Inner Class.
     */
    public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        /**
         * Stored from the constructor argument; the row views below obtain their context through
         * getContext() instead.
         */
        private final Context activity;
        private List<Map<String, String>> itemList;

        /**
         * Adapter 생성자.
         *
         * @param context  Context를 받아옴.
         * @param itemList Spinner에 표시될 데이터를 저장한 List.
         */
        public CustomSpinnerAdapter(Context context, List<Map<String, String>> itemList) {
            super();
            // The list reference is kept as given, so later additions to that same list object
            // change what getCount and getView see.
            this.itemList = itemList;
            this.activity = context;
        }

        @Override
        public int getCount() {
            // Count includes the leading "*" entry, so it is never below one for the lists built
            // in initSpinner.
            return itemList.size();
        }

        @Override
        public Object getItem(int i) {
            return itemList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, matching how the selection listeners index the list.
            return i;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView txt;
            // BaseAdapter has no getContext, so this resolves to the enclosing fragment's
            // getContext(). A new TextView is built for every row instead of reusing convertView.
            txt = new TextView(getContext());
            // setPadding takes pixels, while setTextSize with a single argument is in scaled
            // pixels.
            txt.setPadding(16, 16, 16, 16);
            txt.setTextSize(18);
            txt.setGravity(Gravity.CENTER);
            txt.setText(itemList.get(position).get("codeName"));
            txt.setTextColor(Color.parseColor("#000000"));

            return txt;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView txt;
            txt = new TextView(getContext());
            txt.setGravity(Gravity.CENTER);
            txt.setPadding(16, 16, 16, 16);
            txt.setTextSize(18);
            // Only the closed spinner view shows the down-arrow drawable, placed on the right; the
            // dropdown rows omit it.
            txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down, 0);
            txt.setText(itemList.get(position).get("codeName"));
            txt.setTextColor(Color.parseColor("#000000"));

            return txt;
        }
    }

    /**
     * Exposes the last page index recorded by the pager's onPageSelected listener.
     */
    public int getPageSelectedPosition() {
        return mPageSelectedPosition;
    }

    /**
     * 화면 복귀 시 RoomFragment Pager의 데이터 변경을 알림.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The adapter is created in initTabLayoutAndViewPager, so the check only skips the refresh
        // if that setup has not run.
        if (mRoomFragmentStatePagerAdapter != null)
            mRoomFragmentStatePagerAdapter.notifyDataSetChanged();
    }
}
