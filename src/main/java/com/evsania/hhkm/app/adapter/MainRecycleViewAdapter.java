/*
 * Shows function entries, each an image and a label taken from two parallel sources at the same
 * position, and shows the label as a short toast when an entry is tapped.
 */
package com.evsania.hhkm.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsania.hhkm.app.R;

import java.util.List;

public class MainRecycleViewAdapter extends RecyclerView.Adapter<MainRecycleViewAdapter.ViewHolder> {

    private Context mContext;
    private List<String> mListStr;
    /**
     * Indexed by the same position as mListStr; the item count comes from mListStr, so the array
     * needs at least that many entries.
     */
    private int[] mArrayImg;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView mImgFunc;
        private TextView mTxtFunc;

        public ViewHolder(View mainRecycleView) {
            super(mainRecycleView);
            mImgFunc = (ImageView) mainRecycleView.findViewById(R.id.img_func);
            mTxtFunc = (TextView) mainRecycleView.findViewById(R.id.txt_func);

            // The listener sits on the whole row view rather than on the image or text alone, so a
            // tap anywhere on the row counts.
            mainRecycleView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition picks the label of the row as it stands now, so a reused holder
            // reports its current entry.
            Toast.makeText(view.getContext(), mListStr.get(getAdapterPosition()), Toast.LENGTH_SHORT).show();
        }
    }

    public MainRecycleViewAdapter(Context context, List<String> listStr, int[] arrayImg) {
        this.mContext = context;
        this.mListStr = listStr;
        this.mArrayImg = arrayImg;
    }

    @Override
    public MainRecycleViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_view_main, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MainRecycleViewAdapter.ViewHolder holder, int position) {
        holder.mImgFunc.setImageResource(mArrayImg[position]);
        holder.mTxtFunc.setText(mListStr.get(position));
    }


    @Override
    public int getItemCount() {
        return mListStr.size();
    }
}
