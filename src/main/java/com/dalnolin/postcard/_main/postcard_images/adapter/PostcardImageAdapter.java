/*
 * Shows postcard images in a RecyclerView and lets the user open, view or delete each one. Binding
 * loads each row's picture through a shared Glide request manager and wires three actions: a tap
 * goes to the supplied click listener, a long press opens the viewer with the image URL, and the
 * delete icon asks for confirmation before calling the server. After a successful delete, the row
 * whose id matches the response's "tid" is removed, and the empty view appears once no data is
 * left. Recycled rows cancel their pending image loads.
 */
package com.dalnolin.postcard._main.postcard_images.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.ads.ProfileImageLoader;
import app.callback.ItemClickListener;
import app.dialog.MessageBox;
import app.json.JsonUtil;
import app.network.BaseResponseCallback;
import app.network.ServiceFactory;
import app.recycler.RecyclerItemAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.postcard_images.model.PostcardImage;
import com.dalnolin.postcard._main.viewer.ViewerActivity;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.dalnolin.sdk.widget.list.recyclerview._BaseRecyclerViewAdapter;

public class PostcardImageAdapter<T> extends RecyclerItemAdapter<T> {

	/**
	 * Set when a delete request is sent and cleared in its callback, so confirming another delete
	 * while one is in flight does nothing.
	 */
	boolean mIsRunning;
	/**
	 * Created from the constructor's context and used both to load row images and to clear them
	 * when a row is recycled.
	 */
	private RequestManager mRequestManager;
	ItemClickListener itemClickListener;
	/**
	 * Made visible when a delete leaves the data list with no items.
	 */
	View empty;

	public PostcardImageAdapter(Context mContext, int mRes, View empty, ItemClickListener itemClickListener) {
		super(mContext, mRes, itemClickListener);
		this.empty = empty;
		mRequestManager = Glide.with(mContext);
		this.itemClickListener = itemClickListener;
	}

	private void onPostcardClick(int position, PostcardImage postcardImage, View view) {
		itemClickListener.onClick(position, postcardImage);
	}

	private void onDeleteClick(PostcardImage item, View v) {

		// The delete only starts from the "yes" answer; "no" does nothing.
		MessageBox.open(mContext, getString(R.string.msg_delete_q), getString(R.string.yes), getString(R.string.no), new MessageBox.YesNoListener() {

			public void OnNo() {  }

			public void OnYes() {

				if (mIsRunning)
					return;

				mIsRunning = true;
				LoadingDialog.show(mContext, true);
				// The loading dialog shown just above is hidden at the start of the callback,
				// whether or not the request succeeded.
				ServiceFactory.call().deletePostcardImages(Keys.getAKey(mContext), item.get_id()).enqueue(new BaseResponseCallback(mContext, true) {
					@Override
					public void onResponse(boolean success, String response, String message) {

						mIsRunning = false;
						LoadingDialog.show(mContext, false);

						if (success) {

							// The row to remove is found by the id the server returns, not by the
							// item captured when the user clicked; the loop stops at the first
							// match.
							String tid = JsonUtil.read(response, "tid");

							for (int i = 0; i < getDataCount(); i++) {
								PostcardImage image = (PostcardImage) getItem(i);
								if (image != null && tid.equals(image.get_id())) {
									// Removing and then notifying at the same index animates only
									// that one row.
									remove(i);
									notifyItemRemoved(i);

									if (getDataList().size() < 1)
										empty.setVisibility(View.VISIBLE);

									break;
								}
							}

						}

					}
				});
			}
		});
	}

	private boolean onPostcardLongClick(PostcardImage postcardImage, View view) {
		// The cast requires the adapter's context to be an Activity; returning true consumes the
		// long press, so no click follows it.
		ViewerActivity.open((Activity) mContext, postcardImage.getFromPicURI());
		return true;
	}

	@Override
	public void onBindNormalItemView(final RecyclerView.ViewHolder h, final int position) {

		super.onBindNormalItemView(h, position);

		// Positions beyond the data list, or a null list, are left unbound.
		if (mArrayData == null || position >= mArrayData.size())
			return;

		PostcardImage item = (PostcardImage) getItem(position);
		PostcardViewHolder holder = (PostcardViewHolder) h;

		ProfileImageLoader.setPostcardPhoto(mRequestManager, holder.iv_img, item.getFromPicURI(), true);
		// These listeners capture the position and item as they were at bind time.
		holder.layout_postcard.setOnClickListener(view -> onPostcardClick(position, item, view));
		holder.iv_delete.setOnClickListener(view -> onDeleteClick(item, view));
		holder.layout_postcard.setOnLongClickListener(view -> onPostcardLongClick(item, view));

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
		View v = LayoutInflater.from(parent.getContext()).inflate(mRes, parent, false);
		return new PostcardViewHolder(v);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {

		super.onViewRecycled(holder);

		PostcardViewHolder postcardHolder = (PostcardViewHolder) holder;
		// Clearing the image view cancels its Glide load, so a reused row does not show a previous
		// item's picture.
		if (postcardHolder.iv_img != null)
			mRequestManager.clear(postcardHolder.iv_img);

	}

	public class PostcardViewHolder extends _BaseRecyclerViewAdapter.BaseRecyclerViewItem {

		@CustomAnnontationInterface.FindView
		View layout_postcard;

		@CustomAnnontationInterface.FindView
		ImageView iv_img, iv_delete;

        public PostcardViewHolder(View itemView) {
			super(itemView);
			// The FindView fields are not assigned anywhere else here, so they are expected to be
			// filled by this call before binding reads them.
			new CustomAnnontation(mContext, this, itemView, false);
		}
	}

}
