/*
 * Pages one RoomRecycleFragment per floor code, each built with the same selected room status and
 * clean code. When the pager re-checks page positions after a data change, the fragment whose view
 * tag equals the currently selected floor reloads its data, and every page keeps its place.
 * Fragments are removed by hand only when their position falls past the end of the list.
 */
package com.evsania.hhkm.app.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;

import com.evsania.hhkm.app.fragment.RoomFragment;
import com.evsania.hhkm.app.fragment.RoomRecycleFragment;

import java.util.List;

public class RoomFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private Context mContext;
    private FragmentManager mFragmentManager;
    private List<String> mFloorList;
    private String mRoomStatusSelected;
    private String mCleanCodeSelected;

    public RoomFragmentStatePagerAdapter (Context context, FragmentManager fm, List<String> floorList, String roomStatusSelected, String cleanCodeSelected) {
        super(fm);

        this.mContext = context;
        this.mFragmentManager = fm;
        this.mFloorList = floorList;
        this.mRoomStatusSelected = roomStatusSelected;
        this.mCleanCodeSelected = cleanCodeSelected;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFloorList.size();
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is created on every call, using the filters fixed at construction.
        return RoomRecycleFragment.newInstance(mFloorList.get(position), mRoomStatusSelected, mCleanCodeSelected);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Floor codes must parse as integers; the round trip drops leading zeros, so 03 becomes 3F
        // with a trailing space.
        return String.valueOf(Integer.valueOf(mFloorList.get(position))) + "F ";
    }

    /**
     * 현재 선택된 층의 fragment이면 데이터를 다시 불러옴
     */
    @Override
    public int getItemPosition(Object object) {
        if(object instanceof RoomRecycleFragment) {

            String tag = "";
            // A fragment with no view yet throws NullPointerException here, which leaves tag as
            // the empty string.
            try { tag = (String)((RoomRecycleFragment) object).getView().getTag(); }
            catch (NullPointerException e) {}

            // Stays 0 when no RoomFragment is found, so the first floor is then treated as
            // selected; if there are several, the last one found wins.
            int pageSelectedPosition = 0;

            for(Fragment fragment : mFragmentManager.getFragments()){
                if (fragment instanceof RoomFragment) {
                    pageSelectedPosition = ((RoomFragment) fragment).getPageSelectedPosition();
                }
            }

            if (tag != null && tag.equals(mFloorList.get(pageSelectedPosition))) {
                ((RoomRecycleFragment) object).loadData();
            }
        }

        // SwipeRefreshLayout의 새로고침 상태를 해제함
        if(object instanceof SwipeRefreshLayout) {
            ((SwipeRefreshLayout) object).setRefreshing(false);
            ((SwipeRefreshLayout) object).destroyDrawingCache();
            ((SwipeRefreshLayout) object).clearAnimation();
        }

        // The default result keeps every page in place, so the pager does not recreate fragments
        // on notifyDataSetChanged.
        return super.getItemPosition(object);
    }

    /**
     * fragment의 자동삭제 비활성화로 인하여 view를 강제로 삭제처리함
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // 범위를 벗어난 position의 fragment만 제거함
        if(position >= getCount()) {
            // super is not called, so pages still inside the list are never removed here; after
            // the list shrinks from 5 floors to 3, only the fragments at positions 3 and 4 are
            // removed.
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove((Fragment) object);
            trans.commit();
        }
    }
}
