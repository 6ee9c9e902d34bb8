/*
 * Shows the replies of a feed post as a RecyclerView list, choosing one row layout for the current
 * user's own replies and another for everyone else's. Only rows from other users get a profile
 * picture, nickname, country flag, gender-coloured bubble, and report, copy, profile and translate
 * buttons. A translate tap runs onTranslateClick, then translate, which goes either straight to
 * translateRemote or through TranslateHelper and onTranslateResult, with possible fallback to
 * translateRemote. The result then goes to showTranslation, which caches it on the FeedItem and
 * rebinds that row on the UI thread. The item's translated flag and translated_text are the state
 * that binding reads to pick the shown text and icon.
 */
package com.dalnolin.postcard._main.feed.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.recycler.RecyclerItemAdapter;
import app.callback.CompletionListener;
import app.callback.ItemClickListener;
import app.ads.TranslateHelper;
import app.ads.ProfileImageLoader;
import app.network.ServiceFactory;
import app.network.BaseResponseCallback;
import app.util.DateTimeUtils;
import app.util.LayoutUtils;
import app.util.LocaleUtils;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;
import app.json.JsonUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.feed.model.FeedItem;
import com.dalnolin.postcard._main.postbox.message.PostboxMessage.GenderFilter;
import com.dalnolin.postcard._main.profile_viewer.ProfileViewerActivity;
import com.dalnolin.postcard._main.report.ReportWriteActivity;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.dalnolin.sdk.widget.list.recyclerview._BaseRecyclerViewAdapter;

public class FeedReplyAdapter<T> extends RecyclerItemAdapter<FeedItem> {

	/**
	 * View type for rows whose item reports isMy() true; TYPE_YOU is used for all other rows.
	 */
	final int TYPE_ME = 0;
	final int TYPE_YOU = 1;

	View empty;
	RequestManager mRequestManager;
	TranslateHelper mTranslation;
	CompletionListener mListener;
	/**
	 * Target language for translation: the stored SETTING_LANGUAGE preference, or the device
	 * locale's language when that preference is empty.
	 */
	String mLang;

	public FeedReplyAdapter(Context context, View vEmpty, ItemClickListener listener, CompletionListener complete_listener) {
		// The layout id passed here is 0 because onCreateViewHolder picks the layout per view
		// type.
		super(context, 0, listener);

		this.empty = vEmpty;
		mListener = complete_listener;

		// One Glide RequestManager tied to the context is reused for every profile thumbnail in
		// the list.
		mRequestManager = Glide.with(context); // 이미지 로드
		mLang = PreferenceUtil.readString(mContext, "SETTING_LANGUAGE");
		mTranslation = new TranslateHelper(context);

		if(StringUtils.isEmpty(mLang))
			mLang = LocaleUtils.get(mContext).getLanguage();
	}

	/**
	 * No field here is assigned directly; binding relies on them being filled from the row view
	 * during the CustomAnnontation call in the constructor.
	 */
	public class ReplyViewHolder extends _BaseRecyclerViewAdapter.BaseRecyclerViewItem {

		@CustomAnnontationInterface.FindView View layout_chat, layout_user;
		@CustomAnnontationInterface.FindView(textsize=12) TextView tv_adate;
		@CustomAnnontationInterface.FindView(textsize = 13) TextView tv_text;
		@CustomAnnontationInterface.FindView ImageView iv_profile, btn_report, btn_copy, iv_flag;
		@CustomAnnontationInterface.FindView(textsize=13) TextView tv_nick;
		@CustomAnnontationInterface.FindView ImageView btn_translate;
		@CustomAnnontationInterface.FindView(textsize=11) TextView tv_select;

		public ReplyViewHolder(View v) {
			super(v);			
			new CustomAnnontation(FeedReplyAdapter.this.mContext, ReplyViewHolder.this, v, false);	    	
		}
	}

	@SuppressWarnings({ "deprecation" })
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {

		// The own-reply layout is the default, so any type other than TYPE_YOU, including the
		// fallback type from getItemViewType, inflates it.
		mRes = R.layout.item_list_feed_reply_me;

		if(type == TYPE_YOU) {
			mRes = R.layout.item_list_feed_reply;
		}

		View v = LayoutInflater.from(parent.getContext()).inflate(mRes, parent, false);

		return new ReplyViewHolder(v);
	}

	@Override
	public void onBindNormalItemView(RecyclerView.ViewHolder holder, final int position) {
		super.onBindNormalItemView(holder, position);

		final FeedItem item = (FeedItem) getItem(position);
		final ReplyViewHolder vh = (ReplyViewHolder)holder;

		vh.tv_text.setText(item.getText());
		// Text and date are set for both row types; the rest of the binding applies only to other
		// users' rows.
		vh.tv_adate.setText(DateTimeUtils.getDayWeekTimeString(mContext, item.getAdate()));

		if(getItemViewType(position) == TYPE_YOU) {

			vh.btn_report.setVisibility(item.isMy() ? View.GONE : View.VISIBLE);
			vh.iv_flag.setVisibility(View.VISIBLE);
			vh.btn_report.setVisibility(View.VISIBLE);
			vh.layout_user.setOnClickListener(v -> onProfileClick(item, v));

			// Gender is matched against GenderFilter ordinals, so reordering that enum changes the
			// colours; a gender of MALE.ordinal() gives the blue bubble, and any value matching
			// neither MALE nor FEMALE gets the neutral colour.
			if(item.getUser_gender() == GenderFilter.MALE.ordinal()) {
				vh.layout_chat.setBackgroundResource(R.drawable.img_chat_blue);
			} else if(item.getUser_gender() == GenderFilter.FEMALE.ordinal()) {
				vh.layout_chat.setBackgroundResource(R.drawable.img_chat_pink);
			} else {
				LayoutUtils.setLayoutColor(mContext, vh.layout_chat, R.color.talk_gender_non);
			}

			ProfileImageLoader.profileThumnail(mRequestManager, item.getFromPicURI(), vh.iv_profile, true); // Using URL
			vh.tv_nick.setText(item.getUser_nick());

			if(StringUtils.isNotEmpty(item.getUser_country())) {
				vh.iv_flag.setImageResource(LocaleUtils.getFlag(mContext, item.getUser_country()));
			} else {
				// Clearing the image matters because recycled views would otherwise keep the
				// previous row's flag.
				vh.iv_flag.setImageDrawable(null);
			}

			vh.btn_report.setOnClickListener(v -> onReportClick(item, v));
			vh.btn_copy.setOnClickListener(v -> onCopyClick(vh, v));
			vh.btn_translate.setVisibility(View.VISIBLE);
			vh.tv_text.setVisibility(View.VISIBLE);
			vh.btn_copy.setVisibility(View.VISIBLE);

			// Overrides the text set above when a cached translation is active, so a rebind after
			// translation shows the translated text.
			vh.tv_text.setText(item.isTranslated() && StringUtils.isNotEmpty(item.getTranslated_text()) ? item.getTranslated_text() : item.getText());
			vh.btn_translate.setOnClickListener(v -> onTranslateClick(item, position, vh, v));
			vh.btn_translate.setImageResource(item.isTranslated() ? R.drawable.img_talk_icon_1_on : R.drawable.img_talk_icon_1);
		}
	}

	@Override
	public int getItemViewType(int position) {

		// With no data, the list cannot be indexed, so the base adapter's view type is used
		// instead.
		if(mArrayData != null && mArrayData.size() > 0) {
			return mArrayData.get(position).isMy() ? TYPE_ME : TYPE_YOU;
		}

		return super.getItemViewType(position);
	}

	private void onProfileClick(FeedItem item, View v) {
		// mContext must be an Activity here and in the other click and result handlers, otherwise
		// the cast throws ClassCastException.
		ProfileViewerActivity.open((Activity)mContext, item.getCid());
	}

	private void onReportClick(FeedItem item, View v) {
		ReportWriteActivity.open((Activity) mContext, item.get_id(), ReportWriteActivity.ReportType.FEED_REPLY);
	}

	private void onCopyClick(ReplyViewHolder vh, View v) {
		ClipboardManager manager = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copies whatever the row currently shows, so a translated text is copied when translation
		// is on.
		ClipData clipData = ClipData.newPlainText(mContext.getString(R.string.msg_clipboard_copied), vh.tv_text.getText());

		if(manager != null) {
			ToastHelper.show(mContext, mContext.getString(R.string.msg_clipboard_copied));
			manager.setPrimaryClip(clipData);
		}
	}

	private void onTranslateClick(FeedItem item, int position, ReplyViewHolder vh, View v) {

		if(!item.isTranslated()) {

			// A translation cached from an earlier request is reused without a network call: set
			// the flag and rebind the row.
			if(StringUtils.isNotEmpty(item.getTranslated_text())) {
				item.setTranslated(true);
				notifyItemChanged(position);
				return;
			}

			// 서버 번역 요청
			vh.btn_translate.setImageResource(R.drawable.img_talk_icon_1_on);
			translate(item.getText(), (result) -> showTranslation(item, vh, result));

		} else {
			// Turning translation off updates the views directly and keeps translated_text, so the
			// next tap takes the cached branch above.
			item.setTranslated(false);
			vh.tv_text.setText(item.getText());
			vh.btn_translate.setImageResource(R.drawable.img_talk_icon_1);
		}
	}

	private void showTranslation(FeedItem item, ReplyViewHolder vh, String result) {

		// Storing the result on the item lets later binds and toggles reuse it.
		item.setTranslated_text(result);
		item.setTranslated(true);

		((Activity)mContext).runOnUiThread(() -> {
			int index = mArrayData != null ? mArrayData.indexOf(item) : -1;
			if(index >= 0) {
				notifyItemChanged(index);
			}
		});
	}

	private void translate(String text, TranslateCallback cb) {

		// The SETTING_TRANSLATE_V2 preference selects the server translation endpoint; otherwise
		// TranslateHelper is used.
		if(PreferenceUtil.readBoolean(mContext, "SETTING_TRANSLATE_V2")) {
			translateRemote(text, cb);
		} else {
			// Newlines are stripped only on the TranslateHelper path, and this stripped text is
			// what any later fallback to translateRemote sends.
			String param = text.replace("\n", "");
			mTranslation.translate(param, mLang, (success, result, error_msg) -> onTranslateResult(param, cb, success, result, error_msg));
		}
	}

	private void onTranslateResult(String text, TranslateCallback cb, boolean success, String result, String error_msg) {

		// Outcomes: a successful but empty result falls back to the server when V2 is set, else
		// shows a load error; a non-empty parsed result goes to the callback; a failed call
		// retries on the server only when SETTING_TRANSLATE_V2_RETRY is set.
		if(success) {
			if(StringUtils.isEmpty(result) || !success) {

				if(PreferenceUtil.readBoolean(mContext, "SETTING_TRANSLATE_V2")) {
					translateRemote(text, cb);
				} else {
					((Activity)mContext).runOnUiThread(() -> showLoadError());
				}

				return;
			}

			// The raw helper result is turned into display text by TranslateHelper.getParsingText;
			// an empty parse ends here without a callback.
			String msg = TranslateHelper.getParsingText(result);

			if(StringUtils.isNotEmpty(msg)) {
				cb.onResult(msg);
				return;
			}

		} else if(PreferenceUtil.readBoolean(mContext, "SETTING_TRANSLATE_V2_RETRY")) {
			translateRemote(text, cb);
		}
	}

	private void showLoadError() {
		ToastHelper.show(mContext, mContext.getString(R.string.error_load_failed));
	}

	private void translateRemote(String text, TranslateCallback listener) {

		// Sends the API key from Keys, the text and mLang; only a successful response whose "data"
		// field is non-empty reaches the listener.
		ServiceFactory.call().getTranslate(Keys.getAKey(mContext), text, mLang)
			.enqueue(new BaseResponseCallback(mContext, true) {
				
				@Override
				public void onResponse(boolean success, String result, String msg) {
					
					if(success) {
						String json = JsonUtil.read(result, "data");
						
						if(StringUtils.isNotEmpty(json)) {
							listener.onResult(json);
						}					
					}
				}
			});
	}

	/**
	 * Receives the final translated text, which showTranslation caches on the item.
	 */
	interface TranslateCallback {
		void onResult(String result);
	}
}
