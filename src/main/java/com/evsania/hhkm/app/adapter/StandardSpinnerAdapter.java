/*
 * Feeds a spinner from a list of string maps, showing for each row the value stored under one
 * fixed key. The closed spinner and its drop-down both go through one bind step, which reuses a
 * recycled view or inflates the matching platform layout.
 */
package com.evsania.hhkm.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Shows each map's value under the given key; the list is held, not copied.
 */
public class StandardSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private final Context mContext;
    private final List<Map<String, String>> mItemList;
    private final String mKey;

    public StandardSpinnerAdapter(Context context, List<Map<String, String>> itemList, String key) {
        mContext = context;
        mItemList = itemList;
        mKey = key;
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever the held list changes underneath.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(android.R.layout.simple_spinner_item, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
    }

    /**
     * The view is cast to TextView, so the layout must be a bare TextView, as both platform
     * layouts are. A row whose map lacks the key gets null text and shows as empty.
     */
    private View bind(int layout, int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(layout, parent, false));
        textView.setText(mItemList.get(position).get(mKey));
        return textView;
    }
}
