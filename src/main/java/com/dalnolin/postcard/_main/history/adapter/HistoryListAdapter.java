/*
 * Binds history entries to a RecyclerView list; each row shows a profile thumbnail, a country flag
 * and a nickname, and sends taps to the listener given at construction. onCreateViewHolder
 * inflates the layout resource held by the base class into this file's ViewHolder, and
 * onBindNormalItemView fills it from the HistoryItem at that position. One Glide RequestManager
 * starts each thumbnail load and also clears it in onViewRecycled, so a reused row drops any
 * pending load for its previous entry. Long-clicks are wired only when the adapter is built in
 * "my" mode.
 */
package com.dalnolin.postcard._main.history.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ads.ProfileImageLoader;
import app.callback.ItemClickListener;
import app.recycler.RecyclerItemAdapter;
import app.util.LocaleUtils;
import app.util2.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.dalnolin.postcard._main.history.model.HistoryItem;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.dalnolin.sdk.widget.list.recyclerview._BaseRecyclerViewAdapter;
import com.google.android.gms.ads.reward.RewardedVideoAd;

public class HistoryListAdapter<T> extends RecyclerItemAdapter<T> {

	private RewardedVideoAd mAd;
	View empty;
	ItemClickListener mListener;
	boolean mIsMy;
	/**
	 * Made from the constructor's context, so image loads follow that context's lifecycle.
	 */
	private RequestManager mRequestManager;

	public HistoryListAdapter(Context context, int iRes, View empty, boolean isMy, ItemClickListener listener) {
		super(context, iRes, listener);
		this.empty = empty;
		this.mRequestManager = Glide.with(context);
		this.mIsMy = isMy;
		this.mListener = listener;


	}


	/**
	 * Only the entry's cid reaches the listener on a tap; the long-click passes the whole item.
	 */
	private void onItemClick(int position, HistoryItem item, View v) {
		mListener.onClick(position, item.getCid());
	}


	@Override
	public void onBindNormalItemView(RecyclerView.ViewHolder holder, final int position) {
		super.onBindNormalItemView(holder, position);

		// A position at or past the data size binds nothing beyond the base class's work.
		if (mArrayData != null && position < mArrayData.size()) {

			final HistoryItem item = (HistoryItem) getItem(position);
			final ViewHolder vh = (ViewHolder) holder;

			// profile图片
			ProfileImageLoader.profileThumnailSmall(mRequestManager, item.getFromPicURI(), vh.iv_profile, true);

			if (StringUtils.isNotEmpty(item.getCountry())) {
				vh.iv_flag.setImageResource(LocaleUtils.getFlag(mContext, item.getCountry()));
			} else {
				// The flag is cleared explicitly so a recycled row doesn't keep the previous
				// entry's flag.
				vh.iv_flag.setImageDrawable(null);
			}
			vh.tv_nick.setText(item.getNick());
			// The lambda captures the position and item as they were at bind time.
			vh.layout_frame.setOnClickListener(view -> onItemClick(position, item, view));
			if (mIsMy) {
				// The long-click is attached only in "my" mode. Returning true consumes the event,
				// so the normal click does not also fire on release.
				vh.layout_frame.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						mListener.onLongClick(position, item);
						return true;
					}
				});
			}

		}

	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// mRes is the layout resource that the constructor passed to the base class as iRes.
		final int iRes = mRes;
		final View view = LayoutInflater.from(parent.getContext()).inflate(iRes, parent, false);
		return new ViewHolder(view);
	}


	public class ViewHolder extends _BaseRecyclerViewAdapter.BaseRecyclerViewItem {

		public ViewHolder(View v) {
			super(v);
			// This call is the only thing in the class that fills the FindView fields below.
			new CustomAnnontation(mContext, this, v, false);
		}

		@CustomAnnontationInterface.FindView
		ImageView iv_profile;
		@CustomAnnontationInterface.FindView
		ImageView iv_flag;
		@CustomAnnontationInterface.FindView(textsize = 13)
		TextView tv_nick;
		@CustomAnnontationInterface.FindView
		View layout_frame;
	}


	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		super.onViewRecycled(holder);
		// The cast holds because onCreateViewHolder only ever returns this ViewHolder.
		final ViewHolder vh = (ViewHolder) holder;
		final ImageView iv_profile = vh.iv_profile;
		if (iv_profile != null) {
			mRequestManager.clear(iv_profile);
		}
	}

}
