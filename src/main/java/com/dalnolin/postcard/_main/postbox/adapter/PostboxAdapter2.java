/*
 * RecyclerView adapter that shows sender profiles as rows with a small profile thumbnail, country
 * flag, nickname and a reply icon. It has two modes fixed at construction. In postbox mode the
 * reply icon opens PreviousActivity and the row opens ProfileViewerActivity, both with the
 * sender's cid. In select-box mode the reply icon is hidden, and a row tap gives its position and
 * cid to the ItemClickListener. Images load through one Glide RequestManager and are cleared when
 * a holder is recycled.
 */
package com.dalnolin.postcard._main.postbox.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.callback.ItemClickListener;
import app.recycler.RecyclerItemAdapter;
import app.ads.ProfileImageLoader;
import app.util.LocaleUtils;
import app.util2.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.dalnolin.postcard._main.postbox.message.SenderProfile;
import com.dalnolin.postcard._main.previous.PreviousActivity;
import com.dalnolin.postcard._main.profile_viewer.ProfileViewerActivity;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.dalnolin.sdk.widget.list.recyclerview._BaseRecyclerViewAdapter;

public class PostboxAdapter2<T>  extends RecyclerItemAdapter<T> {

    public PostboxAdapter2(Context context, int res, View vEmpty, boolean isSelectBox, ItemClickListener listener) {
        // The same listener goes to the superclass and into mListener, which select-box clicks
        // use.
        super(context, res, listener);

        empty = vEmpty;
        mIsSelectBox = isSelectBox;
        // Glide.with ties image requests to the context's lifecycle, so loads stop with the
        // screen.
        mRequestManager =   Glide.with(context);
        mListener = listener;
    }

    public class ItemViewHolder extends _BaseRecyclerViewAdapter.BaseRecyclerViewItem {

        public ItemViewHolder(View itemView) {
            super(itemView);
            // CustomAnnontation gets this holder and itemView here, for the FindView fields
            // declared below.
            new CustomAnnontation(mContext, this, itemView, false);
        }

        @CustomAnnontationInterface.FindView
        ImageView iv_profile;

        @CustomAnnontationInterface.FindView
        ImageView iv_flag;

        @CustomAnnontationInterface.FindView(textsize = 12)
        TextView tv_nick;

        @CustomAnnontationInterface.FindView
        ImageView iv_reply;

        @CustomAnnontationInterface.FindView
        View layout_frame;
    }

    @Override
    public void onBindNormalItemView(RecyclerView.ViewHolder holder, int position) {
        super.onBindNormalItemView(holder, position);

        // Empty
        if (mArrayData == null || position >= mArrayData.size())
            return;

        // The cast assumes every item is a SenderProfile, or it throws ClassCastException. An
        // empty country clears the flag so a reused row doesn't show the previous sender's flag.
        final SenderProfile item = (SenderProfile) getItem(position);
        final ItemViewHolder viewHolder = (ItemViewHolder) holder;

        // Profile Image
        ProfileImageLoader.profileThumnailSmall(mRequestManager, item.getFromPicURI(), viewHolder.iv_profile, false);

        // Just image, not text
        if (StringUtils.isNotEmpty(item.getCountry()))
            viewHolder.iv_flag.setImageResource(LocaleUtils.getFlag(mContext, item.getCountry()));
        else
            viewHolder.iv_flag.setImageDrawable(null);

        // nick
        viewHolder.tv_nick.setText(item.getNick());

        // Postbox
        if (!mIsSelectBox) {
            // Set on every bind, because holders are reused and a row without a reply must hide an
            // icon that a previous item made visible.
            viewHolder.iv_reply.setVisibility(item.isReply() ? View.VISIBLE: View.GONE);

            // The listeners capture this bind's item, so rebinding the holder replaces them with
            // the new sender.
            viewHolder.iv_reply.setOnClickListener((view) -> openPrevious(item, view));

            viewHolder.layout_frame.setOnClickListener((view) -> openProfile(item, view));

            // Select Box
        } else {
            viewHolder.iv_reply.setVisibility(View.GONE);
            // The listener gets the position captured at bind time.
            viewHolder.layout_frame.setOnClickListener((view) -> onItemClick(position, item, view));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, so the parent's layout params apply but RecyclerView
        // attaches the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(mRes, parent, false);
        return new ItemViewHolder(v);
    }

    // View Recycling 시 Glide image clear
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);

        ImageView imageView = ((ItemViewHolder) viewHolder).iv_profile;
        // Clearing cancels a pending load so a late image can't land on a row now showing another
        // sender.
        if (imageView != null)
            mRequestManager.clear(imageView);

    }
    //------------------Method----------------------------------

    private void openPrevious(SenderProfile item, View view) {
        // Both navigation helpers cast mContext to Activity, so the adapter must be built with an
        // Activity context.
        Activity activity = (Activity) mContext;
        PreviousActivity.open(activity, item.getCid());
    }

    private void openProfile(SenderProfile item, View view) {
        Activity activity = (Activity) mContext;
        ProfileViewerActivity.open(activity, item.getCid());
    }

    private void onItemClick(int index, SenderProfile item, View view) {
        // Does nothing without a listener.
        if (mListener != null) {
            mListener.onClick(index, item.getCid());
        }
    }

    //------------------Variable----------------------------------

    View empty;
    boolean mIsSelectBox;
    private RequestManager mRequestManager;
    ItemClickListener mListener;

}
