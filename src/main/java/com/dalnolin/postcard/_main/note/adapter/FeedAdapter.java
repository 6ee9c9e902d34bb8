/*
 * RecyclerView adapter that shows a feed of NoteItem posts mixed with native ad rows.
 * getItemViewType marks items whose isAD is true as type 1. onCreateViewHolder inflates the ad
 * layout for them, and onBindNormalItemView either fills the ad view from the ad set by
 * setNativeGoogleView or binds the post's controls, counts, flag, date, avatar and Glide-loaded
 * picture. Like and delete requests share the mIsLoading guard, so only one runs at a time. On
 * success they update the data list by the position indexOfFeed finds for the post id. Reply taps
 * record mLastFeedID before opening the thread, and onViewRecycled cancels image loads.
 */
package com.dalnolin.postcard._main.note.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.RecyclerItemAdapter;
import app.dialog.MessageBox;
import app.callback.ItemClickListener;
import app.model.ApiConfig;
import app.ads.ProfileImageLoader;
import app.ads.NativeAdLoader;
import app.network.ServiceFactory;
import app.network.BaseResponseCallback;
import app.util.LocaleUtils;
import app.util.DateTimeUtils;
import app.json.JsonUtil;
import app.util2.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.feed.FeedActivity;
import com.dalnolin.postcard._main.history.NoteHistoryActivity;
import com.dalnolin.postcard._main.note.model.NoteItem;
import com.dalnolin.postcard._main.profile_viewer.ProfileViewerActivity;
import com.dalnolin.postcard._main.report.ReportWriteActivity;
import com.dalnolin.postcard._main.viewer.ViewerActivity;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.dalnolin.sdk.widget.list.recyclerview._BaseRecyclerViewAdapter;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

public class FeedAdapter<T> extends RecyclerItemAdapter<T>
{
    View empty;
    /**
     * Shared by confirmDelete and onLikeClick: set before a request and cleared in its callback,
     * so a like tap while a delete is pending is ignored.
     */
    boolean mIsLoading;
    /**
     * Options for the post picture: center crop, crack image on error, and disk caching of both
     * source and resized images.
     */
    RequestOptions mOption;

    /**
     * Built from the adapter's context and used for avatars and for clearing in onViewRecycled;
     * the post picture is loaded through Glide.with(mContext) instead.
     */
    private RequestManager mRequestManager;

    /**
     * Public so the host screen can read which post's thread was opened last; both reply handlers
     * set it.
     */
    public String mLastFeedID;
    /**
     * One ad shared by all ad rows, so every ad row shows this same ad.
     */
    private UnifiedNativeAd mNativeAdGoogle;

    boolean mAdmobVisible;

    /**
     * The Glide request manager and image options are built once here and reused on every bind.
     */
    public FeedAdapter(Context context, int mainLayout, View vempty, ApiConfig api, ItemClickListener li)
    {
        super(context, mainLayout, li);

        empty = vempty;

        mRequestManager = Glide.with(context);
        mOption = new RequestOptions()
                .centerCrop()
                .error(R.drawable.img_crack)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    private void confirmDelete(final NoteItem obj)
    {
        // The request starts only on Yes, and mIsLoading is checked at that point, not when the
        // dialog opens.
        MessageBox.open(mContext, mContext.getString(R.string.msg_delete_feed), new MessageBox.YesNoListener()
        {
            @Override
            public void OnYes()
            {
                if(mIsLoading)
                    return;

                mIsLoading = true;

                LoadingDialog.show(mContext, true);

                ServiceFactory.call().deleteFeed(Keys.getAKey(mContext), obj.get_id()).enqueue(new BaseResponseCallback(mContext, true)
                {
                    @Override
                    public void onResponse(boolean bCheck, String body, String errM)
                    {
                        mIsLoading = false;

                        LoadingDialog.show(FeedAdapter.this.mContext, false);

                        // The position is looked up again by id in the callback rather than
                        // captured earlier, because the list may have shifted while the request
                        // was pending. If the post is no longer found (-1), nothing is removed.
                        if (bCheck)
                        {
                            int nIndex = indexOfFeed(obj.get_id());
                            if(nIndex >= 0)
                            {
                                getDataList().remove(nIndex);
                                notifyItemRemoved(nIndex);
                            }
                        }
                    }
                });
            }

            @Override
            public void OnNo()
            {

            }
        });
    }

    /**
     * Linear scan by id that skips null items and returns the first match or -1. It casts every
     * item to NoteItem, as getItemViewType does, so ad rows must be NoteItem too.
     */
    private int indexOfFeed(String _id)
    {
        for(int i = 0; i < getDataCount(); i++)
        {
            NoteItem item = (NoteItem)getItem(i);

            if(null == item)
                continue;

            if(_id.equals(item.get_id()))
                return i;
        }

        return -1;
    }

    private void onReportClick(NoteItem item, View view)
    {
        ReportWriteActivity.open((Activity)mContext, item.get_id(), ReportWriteActivity.ReportType.FEED);
    }

    private void onReplyClick(NoteItem item, View view)
    {
        mLastFeedID = item.get_id();
        FeedActivity.open((Activity)mContext, item.get_id());
    }

    private void onReplyLayoutClick(NoteItem item, View view)
    {
        mLastFeedID = item.get_id();
        FeedActivity.open((Activity)mContext, item.get_id());
    }

    /**
     * Sends the target state: "0" if the post is liked now, else "1". On success the local flag is
     * flipped, and the count is replaced by the "likes" field when the body has it. The icon then
     * turns to 90 degrees (edge-on) over 110 ms, its image is swapped, and it turns back to 0 over
     * 100 ms before the row is rebound.
     */
    private void onLikeClick(final NoteItem obj, final FeedViewHolder holder, View view)
    {
        if(mIsLoading)
            return;

        mIsLoading = true;
        boolean bLike = obj.isIslike();

        LoadingDialog.show(mContext, true);

        ServiceFactory.call().setLikeFeed(Keys.getAKey(mContext), obj.get_id(), bLike ? "0" : "1").enqueue(new BaseResponseCallback(mContext,true)
        {
            // The position is found again by id when the animation ends, so the correct row is
            // refreshed even if the list changed meanwhile.
            private void refreshLikeItem(NoteItem item)
            {
                int nIndex = indexOfFeed(item.get_id());
                if(nIndex >= 0)
                    notifyItemChanged(nIndex);
            }

            private void bindLikeState(FeedViewHolder holder, NoteItem item)
            {
                holder.btn_like.setImageResource(item.isIslike() ? R.mipmap.icon_like_feed_on : R.mipmap.icon_like_feed_off);

                ViewCompat.animate(holder.btn_like)
                        .rotationY(0f)
                        .setDuration(100)
                        .withEndAction(()->refreshLikeItem(item))
                        .start();
            }

            @Override
            public void onResponse(boolean bCheck, String body, String errM)
            {
                mIsLoading = false;

                LoadingDialog.show(FeedAdapter.this.mContext, false);

                if (bCheck)
                {
                    obj.setIslike(!obj.isIslike());

                    // When "likes" is missing or empty, the old count is kept while the flag still
                    // flips.
                    String val = JsonUtil.read(body, "likes");

                    if(StringUtils.isNotEmpty(val))
                        obj.setLike(Integer.parseInt(val));

                    ViewCompat.animate(holder.btn_like)
                            .rotationY(90f)
                            .setDuration(110)
                            .withEndAction(()->bindLikeState(holder, obj))
                            .start();
                }
            }
        });

    }

    private void onDeleteClick(NoteItem item, View view)
    {
        confirmDelete(item);
    }

    private void onLikesClick(NoteItem item, View view)
    {
        NoteHistoryActivity.open((Activity)mContext, NoteHistoryActivity.HISTORY_FEED_LIKES, item.get_id());
    }

    private void onProfileClick(NoteItem item, View view)
    {
        ProfileViewerActivity.open((Activity)mContext, item.getCid());
    }

    private void onImageClick(NoteItem item, View view)
    {
        ViewerActivity.open((Activity)mContext, item.getPicURI());
    }

    /**
     * Posts are type 0 and ads type 1; the same number picks the layout in onCreateViewHolder, the
     * ad branch in binding and the ad-view lookup in FeedViewHolder.
     */
    @Override
    public int getItemViewType(int position)
    {
        NoteItem item = (NoteItem)getItem(position);

        if(item.isAD())
            return 1;
        else
            return 0;
    }

    @Override
    public void onBindNormalItemView(RecyclerView.ViewHolder aView, int position)
    {
        super.onBindNormalItemView(aView, position);

        // Skips positions beyond the current data, for example after an item was removed.
        if(null == mArrayData || position >= mArrayData.size())
            return;

        final FeedViewHolder holder = (FeedViewHolder)aView;

        // An ad row is filled only when an ad is loaded and the holder has an ad view; otherwise
        // the ad view stays GONE, as the holder constructor set it. setNativeGoogleView rebinds
        // every row, so ad rows are filled once an ad arrives.
        if(getItemViewType(position) == 1)
        {
            if(null != mNativeAdGoogle && null != holder.adViewGoogle)
            {
                NativeAdLoader.populateNativeAdView(mNativeAdGoogle, holder.adViewGoogle);
                holder.adViewGoogle.setVisibility(View.VISIBLE);
            }

            return;
        }

        final NoteItem item = (NoteItem)getItem(position);

        // Own posts show delete and hide like and report; other users' posts show the reverse.
        holder.btn_delete.setVisibility(item.isMy() ? View.VISIBLE : View.GONE);
        holder.btn_like.setVisibility(item.isMy() ? View.GONE : View.VISIBLE);
        holder.btn_report.setVisibility(item.isMy() ? View.GONE : View.VISIBLE);
        holder.btn_report.setOnClickListener((View view)->{onReportClick(item, view);});

        holder.btn_reply.setOnClickListener((View view)->{onReplyClick(item, view);});
        holder.layout_reply.setOnClickListener((View view)->{onReplyLayoutClick(item, view);});

        holder.btn_reply.setImageResource(item.isJoin() ? R.mipmap.icon_reply_feed_on : R.mipmap.icon_reply_feed_off);

        // The like icon is set only for other users' posts, because the like button is hidden on
        // your own.
        if(!item.isMy())
            holder.btn_like.setImageResource(item.isIslike() ? R.mipmap.icon_like_feed_on : R.mipmap.icon_like_feed_off);

        // Listeners are set again on every bind so a recycled holder acts on the item now bound to
        // it, not the earlier one.
        holder.btn_like.setOnClickListener((View view)->{onLikeClick(item, holder, view);});
        holder.btn_delete.setOnClickListener((View view)->{onDeleteClick(item, view);});
        holder.layout_like.setOnClickListener((View view)->{onLikesClick(item, view);});
        holder.iv_voice.setVisibility(item.isFrom_has_vid() ? View.VISIBLE : View.GONE);
        holder.tv_like_count.setText(String.valueOf(item.getLike()));
        holder.tv_reply_count.setText(String.valueOf(item.getReply()));

        holder.layout_profile.setOnClickListener((View view)->{onProfileClick(item, view);});

        //----------------------------------------------------------------------------
        //  Country
        //----------------------------------------------------------------------------
        if (StringUtils.isNotEmpty(item.getFrom_country()))
            holder.iv_flag.setImageResource(LocaleUtils.getFlag(mContext, item.getFrom_country()));
        else
            holder.iv_flag.setImageDrawable(null);

        //----------------------------------------------------------------------------
        //  Date
        //----------------------------------------------------------------------------
        holder.tv_adate.setText(DateTimeUtils.getDayWeekTimeString(mContext, item.getAdate()));
        // The flag above is cleared when the country is empty, so a recycled row does not keep the
        // previous post's flag.
        ProfileImageLoader.profileThumnailSmall(mRequestManager, item.getFromPicURI(), holder.iv_profile, true);

        // The spinner stays visible until the Glide listener reports success or failure for this
        // load.
        holder.layout_loading.setVisibility(View.VISIBLE);
        holder.layout_root.setVisibility(View.VISIBLE);
        holder.iv_img.setOnClickListener((View view)->{onImageClick(item, view);});

        //--------------------------------------------------------------------------------------------------------------------
        //  Glide 로 불러오는 이미지를 ImageView 에 넣으면 된다.
        //--------------------------------------------------------------------------------------------------------------------
        Glide.with(mContext).load(item.getPicURI()).apply(mOption).transition(DrawableTransitionOptions.withCrossFade(300)).listener(new RequestListener<Drawable>() {

            // Both callbacks hide the spinner on the UI thread. Returning false lets Glide still
            // put the image, or the error drawable, into iv_img.
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                ((Activity)mContext).runOnUiThread(()->holder.layout_loading.setVisibility(View.GONE));

                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                ((Activity)mContext).runOnUiThread(()->holder.layout_loading.setVisibility(View.GONE));

                return false;
            }

        }).into(holder.iv_img);

        holder.tv_nick.setText(item.getFrom_nick());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // mRes is the main row layout given to the constructor; type 1 switches to the ad layout.
        int contentViewId = mRes;

        if (viewType == 1)
            contentViewId = R.layout.item_list_feed_ad;

        return new FeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(contentViewId, parent, false), viewType);
    }

    /**
     * Cancels pending Glide loads for the recycled holder so a late image cannot land in a view
     * now reused for another post. The null checks cover holders where a view was not found.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        super.onViewRecycled(holder);

        FeedViewHolder _holder = (FeedViewHolder) holder;

        if(_holder.iv_img != null)
            mRequestManager.clear(_holder.iv_img);

        if(_holder.iv_profile != null)
            mRequestManager.clear(_holder.iv_profile);
    }

    /**
     * Holds the views for both row types; for ad rows it also finds ad_view and hides it until an
     * ad is bound.
     */
    public class FeedViewHolder extends _BaseRecyclerViewAdapter.BaseRecyclerViewItem
    {
        @CustomAnnontationInterface.FindView
        ImageView iv_img;
        @CustomAnnontationInterface.FindView
        ImageView iv_profile;
        @CustomAnnontationInterface.FindView
        ImageView btn_like;
        @CustomAnnontationInterface.FindView
        ImageView btn_reply;
        @CustomAnnontationInterface.FindView
        ImageView btn_delete;
        @CustomAnnontationInterface.FindView
        ImageView btn_report;
        @CustomAnnontationInterface.FindView
        View layout_profile;
        @CustomAnnontationInterface.FindView
        ImageView iv_flag;
        @CustomAnnontationInterface.FindView(textsize = 14)
        TextView tv_like_count;
        @CustomAnnontationInterface.FindView(textsize = 14)
        TextView tv_reply_count;
        @CustomAnnontationInterface.FindView
        View iv_like;
        @CustomAnnontationInterface.FindView
        View iv_voice;
        @CustomAnnontationInterface.FindView
        View layout_loading;
        @CustomAnnontationInterface.FindView
        View layout_like;
        @CustomAnnontationInterface.FindView
        View layout_reply;
        @CustomAnnontationInterface.FindView
        LinearLayout layout_frame;
        @CustomAnnontationInterface.FindView(textsize = 12)
        TextView tv_adate;
        @CustomAnnontationInterface.FindView(textsize = 14)
        TextView tv_nick;

        @CustomAnnontationInterface.FindView
        FrameLayout layout_root;

        UnifiedNativeAdView adViewGoogle;

        public FeedViewHolder(View view, int nType)
        {
            super(view);

            new CustomAnnontation(FeedAdapter.this.mContext, this, view, false);

            if(nType == 1)
            {
                adViewGoogle = view.findViewById(R.id.ad_view);
                adViewGoogle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the flag and rebinds every row.
     */
    public void setAdmobVisible(boolean visible)
    {
        mAdmobVisible = visible;

        notifyDataSetChanged();
    }

    /**
     * Replaces the shared ad and rebinds every row so ad rows pick it up; with null, ad rows are
     * skipped when bound.
     */
    public void setNativeGoogleView(UnifiedNativeAd nativeAd)
    {
        mNativeAdGoogle = nativeAd;
        notifyDataSetChanged();
    }
}
