/*
 * Lists room block entries, each with a day, a bracketed type name and a remark, and offers a
 * checkbox only on entries whose block type is 2. The checkbox writes Y or an empty string into
 * the entry's click flag. Binding reads that flag back, and updateView replaces the list and
 * redraws all rows.
 */
package com.evsania.hhkm.app.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evsania.hhkm.app.R;
import com.evsania.hhkm.app.Util;
import com.evsania.hhkm.app.to.RoomBlockTO;

import java.text.ParseException;
import java.util.List;

public class RoomBlockRecycleViewAdapter extends RecyclerView.Adapter<RoomBlockRecycleViewAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Entries are held by reference, so flags set by the check listener are visible in the
     * caller's list.
     */
    private List<RoomBlockTO> mRoomBlockTOList;

    public class ViewHolder extends RecyclerView.ViewHolder {

        private CheckBox mChkClick;
        private TextView mTxtDay;
        private TextView mTxtBlockTypeName;
        private TextView mTxtBlockRmk;

        public ViewHolder(View roomBlockRecycleView) {
            super(roomBlockRecycleView);
            mChkClick= (CheckBox) roomBlockRecycleView.findViewById(R.id.chk_click);
            mTxtDay = (TextView) roomBlockRecycleView.findViewById(R.id.txt_day);
            mTxtBlockTypeName = (TextView) roomBlockRecycleView.findViewById(R.id.txt_block_type_name);
            mTxtBlockRmk = (TextView) roomBlockRecycleView.findViewById(R.id.txt_block_rmk);

            // Set once per holder; the entry is found through getAdapterPosition when the box
            // changes, so the flag lands on the entry the holder shows at that moment.
            mChkClick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mRoomBlockTOList.get(getAdapterPosition()).setClick("Y");
                    }
                    else {
                        mRoomBlockTOList.get(getAdapterPosition()).setClick("");
                    }
                }
            });
        }
    }

    public RoomBlockRecycleViewAdapter(Context context, List<RoomBlockTO> roomBlockTOList) {
        this.mContext = context;
        this.mRoomBlockTOList = roomBlockTOList;
    }

    @Override
    public RoomBlockRecycleViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_view_room_block, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RoomBlockRecycleViewAdapter.ViewHolder holder, int position) {
        RoomBlockTO roomBlockTO = mRoomBlockTOList.get(position);

        // If Util.getDateFormatStandard throws ParseException, the raw day string is shown
        // unchanged.
        try { holder.mTxtDay.setText(Util.getDateFormatStandard(roomBlockTO.getDay())); }
        catch (ParseException e) { holder.mTxtDay.setText(roomBlockTO.getDay()); }

        // The type name is wrapped in brackets, so a name X is shown as [X].
        holder.mTxtBlockTypeName.setText("[" + roomBlockTO.getBlockTypeName() + "]");
        holder.mTxtBlockRmk.setText(roomBlockTO.getBlockRmk());

        // As in the floor list, the box shows the row's stored flag, so a recycled holder never
        // carries over a previous row's check and the box always shows what Cancel OOO sends.
        holder.mChkClick.setChecked("Y".equals(roomBlockTO.getClick()));

        // Only type 2 entries get a visible box and a red type name; any other type, including
        // null, gets black text and an invisible box.
        if ("2".equals(roomBlockTO.getBlockType())) {
            holder.mChkClick.setVisibility(View.VISIBLE);
            // ContextCompat resolves the color from the constructor's context, which therefore
            // must be non-null.
            holder.mTxtBlockTypeName.setTextColor(ContextCompat.getColor(mContext, R.color.colorRed));
        }
        else {
            // INVISIBLE rather than GONE keeps the box's space in the row layout.
            holder.mChkClick.setVisibility(View.INVISIBLE);
            holder.mTxtBlockTypeName.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlack));
        }
    }

    @Override
    public int getItemCount() {
        return mRoomBlockTOList.size();
    }

    public void updateView( List<RoomBlockTO> roomBlockTOList ) {
        mRoomBlockTOList = roomBlockTOList ;
        notifyDataSetChanged();
    }
}
