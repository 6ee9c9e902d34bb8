/*
 * Binds newbie-ranking rows by filling a NewbieItemHolder from the HistoryItem at each position:
 * profile thumbnail, voice marker, nickname, flag, upper-cased language, and age and gender icons.
 * Tapping the profile area opens the profile viewer. Holders are inflated from the layout resource
 * passed in, and their views are bound through CustomAnnontation. Glide loads on the holder's
 * image views are cleared when the holder is recycled, so reused rows do not show stale images.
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
import app.ads.ProfileResources;
import app.ads.ProfileImageLoader;
import app.util.LocaleUtils;
import app.util2.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.history.model.HistoryItem;
import com.dalnolin.postcard._main.profile_viewer.ProfileViewerActivity;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.dalnolin.sdk.widget.list.recyclerview._BaseRecyclerViewAdapter;

/**
 *	신규 회원 랭킹 리스트 어댑터
 */
public class NewbieRankAdapter<T> extends RecyclerItemAdapter<T> {

	/**
	 * Glide manager from the constructor's context, shared by thumbnail loading and by clearing in
	 * onViewRecycled.
	 */
	private RequestManager mRequestManager;
	/**
	 * Center-crop options with an error placeholder and full disk caching.
	 */
	RequestOptions		mOption;
	boolean 			mIsLoading;
	View				empty;

	public NewbieRankAdapter(Context context, int res, View empty, ItemClickListener callback) {
		super(context, res, callback);

		this.empty = empty;

		mRequestManager = Glide.with(context);
		mOption = new RequestOptions()
				.centerCrop()
				.error(R.drawable.img_none)
				.diskCacheStrategy(DiskCacheStrategy.ALL);
	}

	private void openProfile(HistoryItem item, View view) {
		// The context must be an Activity, otherwise this cast throws ClassCastException when the
		// profile is tapped.
		ProfileViewerActivity.open((Activity) mContext, item.getCid());
	}

	/**
	 * 일반 아이템 바인드
	 */
	@Override
	public void onBindNormalItemView(RecyclerView.ViewHolder holder, int position) {
		super.onBindNormalItemView(holder, position);

		// Positions outside the data list get only the base bind, which keeps extra rows from
		// reading items.
		if(mArrayData != null && position < mArrayData.size()) {
			HistoryItem item = (HistoryItem)getItem(position);
			NewbieItemHolder item_holder = (NewbieItemHolder) holder;

			ProfileImageLoader.profileThumnailSmall(mRequestManager, item.getFromPicURI(), item_holder.iv_profile, true);

			item_holder.iv_voice.setVisibility(item.isHas_vid() ? View.VISIBLE : View.GONE);
			item_holder.tv_nick.setText(item.getNick());

			// With an empty or null country the flag image is cleared.
			if(StringUtils.isNotEmpty(item.getCountry())) {
				item_holder.iv_flag.setImageResource(LocaleUtils.getFlag(mContext, item.getCountry()));
			} else {
				item_holder.iv_flag.setImageDrawable(null);
			}

			// Replaced on each bind, so the click always targets the item now in this holder.
			item_holder.layout_profile.setOnClickListener( view -> {
				openProfile(item, view);
			});

			// Requires a non-null language; upper-casing uses the device's default locale.
			item_holder.tv_lang.setText(item.getLang().toUpperCase());

			// Age and gender are used directly as array indexes, so they must lie within the
			// bounds of RES_AGE and RES_GENDER or binding throws ArrayIndexOutOfBoundsException.
			item_holder.iv_age.setImageResource(ProfileResources.RES_AGE[item.getAge()]);
			item_holder.iv_gender.setImageResource(ProfileResources.RES_GENDER[item.getGender()]);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder;
		// The row is not attached here; RecyclerView adds it to the parent.
		holder = new NewbieItemHolder(LayoutInflater.from(parent.getContext()).inflate(mRes, parent, false));
		return holder;
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		super.onViewRecycled(holder);
		// Cancels pending Glide loads on both image views, skipping views the layout does not
		// provide.
		NewbieItemHolder item_holder = (NewbieItemHolder)holder;

		if(item_holder.iv_img != null)
			mRequestManager.clear(item_holder.iv_img);

		if(item_holder.iv_profile != null)
			mRequestManager.clear(item_holder.iv_profile);
	}

	/**
	 * 아이템 리스트 레이아웃 클래스
	 */
	public class NewbieItemHolder extends _BaseRecyclerViewAdapter.BaseRecyclerViewItem {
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
		@CustomAnnontationInterface.FindView(textsize = 15)
		TextView tv_nick;
		@CustomAnnontationInterface.FindView
		ImageView iv_flag;
		@CustomAnnontationInterface.FindView(textsize = 9)
		TextView tv_lang;
		@CustomAnnontationInterface.FindView
		ImageView iv_age;
		@CustomAnnontationInterface.FindView
		ImageView iv_gender;
		@CustomAnnontationInterface.FindView
		View layout_like;

		public NewbieItemHolder(View item) {
			super(item);

			// Populates the annotated view fields from the inflated row before any bind uses them.
			new CustomAnnontation(mContext, this, item, false);
		}
	}
}
