/*
 * Lists floors as checkbox rows and keeps each box in step with the click flag of its FloorTO,
 * storing Y when checked and an empty string when not. Binding reads the flag back, and updateView
 * swaps in a new list and redraws every row.
 */
package com.evsania.hhkm.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evsania.hhkm.app.R;
import com.evsania.hhkm.app.to.FloorTO;

import java.util.List;

public class FloorRecycleViewAdapter extends RecyclerView.Adapter<FloorRecycleViewAdapter.ViewHolder> {

    private Context mContext;
    /**
     * The rows are held by reference, not copied: the check listener writes the click flag into
     * these objects, so the caller sees the selection in its own list.
     */
    private List<FloorTO> mFloorTOList;

    public class ViewHolder extends RecyclerView.ViewHolder {

        private CheckBox mChkClick;
        private TextView mTxtFloorName;

        public ViewHolder(View floorRecycleView) {
            super(floorRecycleView);
            mChkClick= (CheckBox) floorRecycleView.findViewById(R.id.chk_click);
            mTxtFloorName = (TextView) floorRecycleView.findViewById(R.id.txt_floor_name);

            // The listener is set once per holder and finds its row through getAdapterPosition
            // when the box changes, so it follows the holder as it is reused.
            mChkClick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mFloorTOList.get(getAdapterPosition()).setClick("Y");
                    }
                    else {
                        mFloorTOList.get(getAdapterPosition()).setClick("");
                    }
                }
            });
        }
    }

    public FloorRecycleViewAdapter(Context context, List<FloorTO> floorTOList) {
        this.mContext = context;
        this.mFloorTOList = floorTOList;
    }

    @Override
    public FloorRecycleViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_view_floor, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final FloorRecycleViewAdapter.ViewHolder holder, int position) {
        FloorTO floorTO = mFloorTOList.get(position);
        holder.mTxtFloorName.setText(floorTO.getFloorName());
        // Any flag other than Y, including null, binds as unchecked.
        if ("Y".equals(floorTO.getClick())) {
            holder.mChkClick.setChecked(true);
        }
        else {
            holder.mChkClick.setChecked(false);
        }
    }

    @Override
    public int getItemCount() {
        return mFloorTOList.size();
    }

    public void updateView( List<FloorTO> floorTOList ) {
        // The new list replaces the old reference; notifyDataSetChanged then rebinds every visible
        // row from it.
        mFloorTOList = floorTOList ;
        notifyDataSetChanged();
    }
}
