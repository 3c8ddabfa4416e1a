/*
 * Builds the home screen: a vertical staggered grid, three columns wide, showing two tiles,
 * labelled Room and Out of Order, with matching drawables supplied through MainRecycleViewAdapter.
 * newInstance keeps one instance in a static field and returns that same object on every later
 * call.
 */
package com.evsania.hhkm.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsania.hhkm.app.R;
import com.evsania.hhkm.app.adapter.MainRecycleViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment {
    /**
     * Set by the first newInstance call and never cleared anywhere in this class.
     */
    private static MainFragment mInstance = null;

    public static MainFragment newInstance() {
        if (mInstance == null) {
            mInstance = new MainFragment();
        }
        return mInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Labels and drawable ids are passed in the same order, Room first and Out of Order
        // second.
        List<String> listStr = new ArrayList<String>();
        listStr.add("Room");
        listStr.add("Out of Order");

        View view = inflater.inflate(R.layout.fragment_main, container, false);
        RecyclerView recyclerViewMain = (RecyclerView) view.findViewById(R.id.recycle_view_main);
        // 3 is the span count, so both tiles fit in a single row.
        recyclerViewMain.setLayoutManager(new StaggeredGridLayoutManager(3,StaggeredGridLayoutManager.VERTICAL));

        MainRecycleViewAdapter mainRecycleViewAdapter = new MainRecycleViewAdapter(getContext(), listStr,
                new int[]{R.drawable.ic_room_black, R.drawable.ic_out_of_order_black});
        recyclerViewMain.setAdapter(mainRecycleViewAdapter);

        return view;
    }


}
