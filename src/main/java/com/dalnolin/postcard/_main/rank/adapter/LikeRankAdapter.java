/*
 * Binds like-ranking rows by filling a LikeItemHolder from the HistoryItem at each position:
 * profile thumbnail, voice marker, rank, nickname, country flag and like count. Holders are
 * inflated from the layout resource given to the constructor, and their views are bound through
 * CustomAnnontation. Two click areas open either the profile viewer or the like history. The week
 * flag chosen at construction decides which history type is opened. Glide loads on the holder's
 * image views are cleared when the holder is recycled.
 */
package com.dalnolin.postcard._main.rank.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.recycler.RecyclerItemAdapter;
import app.callback.ItemClickListener;
import app.ads.ProfileImageLoader;
import app.util.LocaleUtils;
import app.util2.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.history.NoteHistoryActivity;
import com.dalnolin.postcard._main.history.model.HistoryItem;
import com.dalnolin.postcard._main.profile_viewer.ProfileViewerActivity;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.dalnolin.sdk.widget.list.recyclerview._BaseRecyclerViewAdapter;

/**
 *	좋아요 랭킹 리스트 어댑터
 */
public class LikeRankAdapter<T> extends RecyclerItemAdapter<T> {

	/**
	 * Glide manager tied to the constructor's context; it loads the profile thumbnail and clears
	 * image loads on recycle.
	 */
	private RequestManager mRequestManager;
	/**
	 * Center-crop options with an error placeholder and full disk caching.
	 */
	RequestOptions		mOption;
	boolean 			mIsLoading;
	View				empty;

	/**
	 * Card elevation read from a dimension resource, so the value is already in pixels.
	 */
	float				mCardViewElevaction;

	/**
	 * True for the weekly ranking, which makes the like area open the weekly like history instead
	 * of the overall one.
	 */
	private boolean		mTypeWeek;

	public LikeRankAdapter(Context context, int res, View empty, boolean week, ItemClickListener callback) {
		super(context, res, callback);

		mTypeWeek = week;

		this.empty = empty;

		mCardViewElevaction = context.getResources().getDimension(R.dimen.size_cardview_elevation);

		mRequestManager = Glide.with(context);
		mOption = new RequestOptions()
				.centerCrop()
				.error(R.drawable.img_none)
				.diskCacheStrategy(DiskCacheStrategy.ALL);
	}

	/**
	 * Casts the adapter's context to Activity, so the adapter must be built with an Activity
	 * context or the click throws ClassCastException.
	 */
	private void openProfile(HistoryItem item, View view) {
		ProfileViewerActivity.open((Activity) mContext, item.getCid());
	}

	/**
	 * Picks HISTORY_WEEK_LIKES when mTypeWeek is set and HISTORY_LIKES otherwise, for the clicked
	 * user's cid.
	 */
	private void openLikeHistory(HistoryItem item, View view) {
		NoteHistoryActivity.open((Activity) mContext, mTypeWeek ? NoteHistoryActivity.HISTORY_WEEK_LIKES : NoteHistoryActivity.HISTORY_LIKES, item.getCid());
	}

	/**
	 * 일반 아이템 바인드
	 */
	@Override
	public void onBindNormalItemView(RecyclerView.ViewHolder holder, int position) {
		super.onBindNormalItemView(holder, position);

		// Binds only positions inside the data list; any other position keeps just what the base
		// bind did.
		if(mArrayData != null && position < mArrayData.size()) {
			HistoryItem item = (HistoryItem)getItem(position);
			LikeItemHolder item_holder = (LikeItemHolder) holder;

			ProfileImageLoader.profileThumnailSmall(mRequestManager, item.getFromPicURI(), item_holder.iv_profile, true);

			item_holder.iv_voice.setVisibility(item.isHas_vid() ? View.VISIBLE : View.GONE);
			// Ranks above 99 show as "-", so rank 100 prints "-" while 99 prints "99"; the
			// empty-string concatenation turns the int into text.
			item_holder.tv_rank.setText(item.getRank() > 99 ? "-" : ""+ item.getRank());
			item_holder.tv_nick.setText(item.getNick());

			// With an empty or null country the flag image is cleared.
			if(StringUtils.isNotEmpty(item.getCountry())) {
				item_holder.iv_flag.setImageResource(LocaleUtils.getFlag(mContext, item.getCountry()));
			} else {
				item_holder.iv_flag.setImageDrawable(null);
			}

			// Listeners are replaced on every bind, so a recycled holder always opens the item it
			// currently shows.
			item_holder.layout_profile.setOnClickListener( view -> {
				openProfile(item, view);
			});

			item_holder.layout_like.setOnClickListener( view -> {
				openLikeHistory(item, view);
			});

			item_holder.tv_like_count.setText(""+ item.getSize());
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder;
		// Inflates without attaching to the parent, because RecyclerView attaches the row itself.
		holder = new LikeItemHolder(LayoutInflater.from(parent.getContext()).inflate(mRes, parent, false));
		return holder;
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		super.onViewRecycled(holder);
		// Assumes every holder of this adapter is a LikeItemHolder. Clearing cancels pending loads
		// so that a reused view does not receive an image from an earlier row.
		LikeItemHolder item_holder = (LikeItemHolder)holder;

		if(item_holder.iv_img != null)
			mRequestManager.clear(item_holder.iv_img);

		if(item_holder.iv_profile != null)
			mRequestManager.clear(item_holder.iv_profile);
	}

	/**
	 * 아이템 리스트 레이아웃 클래스
	 */
	public class LikeItemHolder extends _BaseRecyclerViewAdapter.BaseRecyclerViewItem {
		@CustomAnnontationInterface.FindView
		View layout_stamp;
		@CustomAnnontationInterface.FindView
		View layout_profile;
		@CustomAnnontationInterface.FindView
		ImageView iv_img;
		@CustomAnnontationInterface.FindView
		ImageView iv_profile;
		@CustomAnnontationInterface.FindView
		View layout_loading;
		@CustomAnnontationInterface.FindView
		ImageView iv_voice;
		@CustomAnnontationInterface.FindView(textsize = 12)
		TextView tv_rank;
		@CustomAnnontationInterface.FindView(textsize = 14)
		TextView tv_nick;
		@CustomAnnontationInterface.FindView
		ImageView iv_flag;
		@CustomAnnontationInterface.FindView
		View layout_like;
		@CustomAnnontationInterface.FindView(textsize = 16)
		TextView tv_like_count;

		public LikeItemHolder(View item) {
			super(item);

			// Fills the FindView-annotated fields from the row view; they must be set before
			// onBindNormalItemView reads them.
			new CustomAnnontation(mContext, this, item, false);
		}
	}
}
