/*
 * Renders each room's status as one tile in a RecyclerView and opens the room details screen when
 * a tile is tapped. onBindViewHolder maps the string codes from RoomStatusTO (room status, clean
 * code, inspect flag, accept and engNo counts) to a background, text colour, status icon and call
 * icon. The adapter holds a list reference that updateView swaps before calling
 * notifyDataSetChanged. A tap resolves the room number from the current list and starts
 * RoomDetailsActivity through the owning fragment, so that fragment receives the result.
 */
package com.evsania.hhkm.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsania.hhkm.app.Configuration;
import com.evsania.hhkm.app.R;
import com.evsania.hhkm.app.RoomDetailsActivity;
import com.evsania.hhkm.app.fragment.RoomRecycleFragment;
import com.evsania.hhkm.app.to.RoomStatusTO;

import java.util.List;

public class RoomRecycleViewAdapter extends RecyclerView.Adapter<RoomRecycleViewAdapter.ViewHolder> {
    /**
     * Used in onClick as the caller of startActivityForResult.
     */
    private RoomRecycleFragment mFragment;
    private Context mContext;
    private List<RoomStatusTO> mRoomStatusTOList;

    /**
     * The given list is kept by reference, so changes made to it elsewhere appear here only after
     * a notify call such as updateView.
     */
    public RoomRecycleViewAdapter(RoomRecycleFragment fragment, Context context, List<RoomStatusTO> roomStatusTOList) {
        mFragment = fragment;
        mContext = context;
        mRoomStatusTOList = roomStatusTOList;
    }

    /*
    * Create new views (invoked by the layout manager)
    */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_view_room, parent, false);
        return new ViewHolder(v);
    }

    /*
    * Replace the contents of a view (invoked by the layout manager)
    */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        RoomStatusTO roomStatusTO = mRoomStatusTOList.get(position);

        // Every status branch below sets text colour, background and icon, because holders are
        // recycled and would otherwise keep the previous room's styling.
        holder.mTxtRoom.setText(roomStatusTO.getRoomNo());
        if("3".equals(roomStatusTO.getRoomStatus())){
            holder.mLinRoom.setBackgroundResource(R.drawable.linear_layout_room_out);
            holder.mTxtRoom.setTextColor(Color.WHITE);
            // With status "3", clean code "1" shows the inspect icon unless inspect is "Y", which
            // clears the icon; any other clean code shows the clean icon.
            if("1".equals(roomStatusTO.getCleanCode())) {
                if (!"Y".equals(roomStatusTO.getInspect())) {
                    holder.mImgRoom.setImageResource(R.drawable.ic_inspect_white);
                } else {
                    holder.mImgRoom.setImageResource(0);
                }
            }else{
                holder.mImgRoom.setImageResource(R.drawable.ic_clean_white);
            }
            // Occupied
        }else if("2".equals(roomStatusTO.getRoomStatus())){
            // Clean code "4" gives this status the white text and the same background as status
            // "3"; every other clean code gives black text and the in background.
            if(!"4".equals(roomStatusTO.getCleanCode())) {
                holder.mTxtRoom.setTextColor(Color.BLACK);
                holder.mLinRoom.setBackgroundResource(R.drawable.linear_layout_room_in);
            }else {
                holder.mTxtRoom.setTextColor(Color.WHITE);
                holder.mLinRoom.setBackgroundResource(R.drawable.linear_layout_room_out);
            }
            if("1".equals(roomStatusTO.getCleanCode())) {
                if (!"Y".equals(roomStatusTO.getInspect())) {
                    holder.mImgRoom.setImageResource(R.drawable.ic_inspect_black);
                } else {
                    holder.mImgRoom.setImageResource(0);
                }
            }else{
                holder.mImgRoom.setImageResource(R.drawable.ic_clean_black);
            }
            // This runs after the icon choice above and overrides it. For example, clean code "4"
            // first gets ic_clean_black at the else branch, then the icon is cleared here.
            if("4".equals(roomStatusTO.getCleanCode())){
                holder.mImgRoom.setImageResource(0);
            }
            // Vacant
        }else if("1".equals(roomStatusTO.getRoomStatus())){
            holder.mTxtRoom.setTextColor(Color.WHITE);
            holder.mLinRoom.setBackgroundResource(R.drawable.linear_layout_room_vacant);
            // Only clean code "2" shows an icon for status "1"; every other code leaves it empty.
            if("2".equals(roomStatusTO.getCleanCode())){
                holder.mImgRoom.setImageResource(R.drawable.ic_clean_white);
            }else{
                holder.mImgRoom.setImageResource(0);
            }
        }else if("5".equals(roomStatusTO.getRoomStatus())){
            holder.mTxtRoom.setTextColor(Color.WHITE);
            holder.mLinRoom.setBackgroundResource(R.drawable.linear_layout_room_ooo);
            holder.mImgRoom.setImageResource(0);
        }else{
            // Any unmatched status, including null, lands here, since the constant-first equals
            // calls never throw on null.
            holder.mTxtRoom.setTextColor(Color.BLACK);
            holder.mLinRoom.setBackgroundResource(R.drawable.linear_layout_room_normal);
            holder.mImgRoom.setImageResource(0);
        }
        // Call Complete
        if(Integer.parseInt(roomStatusTO.getAcceptCnt()) > 0){
            holder.mImgCall.setImageResource(R.drawable.ic_call_already);
            holder.mImgCall.setVisibility(View.VISIBLE);
        }else if(Integer.parseInt(roomStatusTO.getEngNoCnt()) > 0){
            holder.mImgCall.setImageResource(R.drawable.ic_document_black_32dp);
            holder.mImgCall.setVisibility(View.VISIBLE);
        }else{
            holder.mImgCall.setImageResource(0);
            holder.mImgCall.setVisibility(View.GONE);
        }

    }

    /// <summary>
    /// This method is used to display item count
    /// </summary>
    @Override
    public int getItemCount() {
        return mRoomStatusTOList.size();
    }

    // Method to update dataset in RecycleView
    public void updateView(List<RoomStatusTO> roomStatusTOList){
        // The list reference is replaced and every visible row is rebound; no item-level change is
        // reported.
        mRoomStatusTOList = roomStatusTOList;
        notifyDataSetChanged();
    }

    /**
     * Non-static inner class, so onClick reads the adapter's current list, context and fragment.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout mLinRoom;
        private TextView mTxtRoom;
        private ImageView mImgRoom;
        private ImageView mImgCall;

        public ViewHolder(View roomRecycleView) {
            super(roomRecycleView);

            mLinRoom = (LinearLayout)roomRecycleView.findViewById(R.id.lin_room);
            mTxtRoom = (TextView)roomRecycleView.findViewById(R.id.txt_room);
            mImgRoom = (ImageView)roomRecycleView.findViewById(R.id.img_room);
            mImgCall = (ImageView)roomRecycleView.findViewById(R.id.img_call);
            // The whole tile is the click target, not just the number or icons.
            roomRecycleView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the item's position in the adapter at the time of the tap,
            // not the position it had when bound.
            String roomNo = mRoomStatusTOList.get(this.getAdapterPosition()).getRoomNo();
            Intent intent = new Intent();
            intent.setClass(mContext, RoomDetailsActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("roomNo", roomNo);
            intent.putExtras(bundle);

            // Started from the fragment, so the fragment's onActivityResult gets the result.
            mFragment.startActivityForResult(intent, Configuration.REQUEST_CODE_ROOM_DETAILS);
        }
    }
}
