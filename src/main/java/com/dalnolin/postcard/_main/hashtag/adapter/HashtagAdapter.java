/*
 * Binds each HashtagItem to a row showing "#tag" and its up count, and passes taps on the row
 * frame to the ItemClickListener given at construction. onCreateViewHolder inflates the one layout
 * resource for every view type. Each HashtagViewHolder fills its annotated views through
 * CustomAnnontation.
 */
package com.dalnolin.postcard._main.hashtag.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnolin.postcard._main.hashtag.model.HashtagItem;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.dalnolin.sdk.widget.list.recyclerview._BaseRecyclerViewAdapter;

import app.callback.ItemClickListener;
import app.recycler.RecyclerItemAdapter;

public class HashtagAdapter<T> extends RecyclerItemAdapter {
    ItemClickListener mListener;

    public HashtagAdapter(Context context, int mRes, ItemClickListener listener) {
        super(context, mRes, listener);
        mListener = listener;
    }

    private void onItemClick(int position, HashtagItem item, View v){
        mListener.onClick(position, item);
    }


    public class HashtagViewHolder extends _BaseRecyclerViewAdapter.BaseRecyclerViewItem {
        @CustomAnnontationInterface.FindView(textsize = 13)
        TextView tv_count;

        @CustomAnnontationInterface.FindView(textsize = 16)
        TextView tv_tag;

        @CustomAnnontationInterface.FindView
        View layout_frame;

        public HashtagViewHolder(View itemView) {
            super(itemView);
            // Fills tv_count, tv_tag and layout_frame from itemView, using the adapter's mContext.
            new CustomAnnontation(mContext, this, itemView, false);
        }
    }

    @Override
    public void onBindNormalItemView(RecyclerView.ViewHolder view_holder, int i) {
        // Skips binding when the data list is missing or shorter than the requested position.
        if(mArrayData == null || i >= mArrayData.size()) return;

        HashtagViewHolder holder = (HashtagViewHolder)view_holder;
        HashtagItem item = (HashtagItem) getItem(i);


        // The listener is replaced on every bind, so it always carries the position and item of
        // the current binding.
        holder.layout_frame.setOnClickListener(v -> {
            onItemClick(i, item, v);
        });

        holder.tv_tag.setText("#" + item.getTag());
        // The up count is shown as a plain decimal number.
        holder.tv_count.setText(String.valueOf(item.getUp()));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mRes, parent, false);
        return new HashtagViewHolder(view);
    }
}
