/*
 * Binds notice log entries to list rows and opens what each entry refers to. onBindNormalItemView
 * fills in the tag nickname and the date, then calls bindTypeInfo. bindTypeInfo turns the numeric
 * entry type into a category label, a message and an icon, and for feed and talk entries a detail
 * button. A feed detail opens the image viewer on a storage URL built from the item's pic. A talk
 * detail opens a dialog with the entry text and, when there is one, its picture loaded with Glide.
 * Tapping the row frame opens the tagged user's profile.
 */
package com.dalnolin.postcard._main.log_notice.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.font.FontUtil;
import app.util2.KeyboardUtil;
import app.util2.StringUtils;
import app.network.ImageUploader;
import app.util.DateTimeUtils;
import app.callback.ItemClickListener;
import app.recycler.RecyclerItemAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.log_notice.model.NoticeItem;
import com.dalnolin.postcard._main.profile_viewer.ProfileViewerActivity;
import com.dalnolin.postcard._main.viewer.ViewerActivity;
import com.dalnolin.postcard.common.custom.DialogHelper;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface.FindView;
import com.dalnolin.sdk.widget.list.recyclerview._BaseRecyclerViewAdapter;

/**
 * Generic over T, but every bound item is cast to NoticeItem, so the list must hold only
 * NoticeItem values.
 */
public class LogNoticeAdapter<T> extends RecyclerItemAdapter<T> {
  View empty;

  // 생성자
  public LogNoticeAdapter(Context ctx, int res, View emptyView,
      final ItemClickListener itemClickListener) {
    super(ctx, res, itemClickListener);
    empty = emptyView;
  }

  private void openProfile(NoticeItem item, View v) {
    // mContext is cast to Activity here, in the viewer calls and in the Glide callbacks, so the
    // adapter must be built with an Activity.
    ProfileViewerActivity.open((Activity) mContext, item.getTag_id());
  }
  private void openFeedImage(NoticeItem item, View v) {
    // The viewer URL is the feed storage prefix, then the pic id, then "?alt=media": pic "abc"
    // gives FS_FEED + "abc?alt=media".
    ViewerActivity.open((Activity) mContext,
        ImageUploader.StorageUrls.FS_FEED + item.getPic() + "?alt=media");
  }
  private void openFeedPicture(NoticeItem item, View v) {
    ViewerActivity.open((Activity) mContext,
        ImageUploader.StorageUrls.FS_FEED + item.getPic() + "?alt=media");
  }
  private void showTalkLike(NoticeItem item, View v) {
    showTalkDialog(item);
  }
  private void showTalkUnlike(NoticeItem item, View v) {
    showTalkDialog(item);
  }
  private void showTalkMention(NoticeItem item, View v) {
    showTalkDialog(item);
  }

  private void showTalkDialog(NoticeItem item) {
    // Opens the shared centered dialog with the tag "TALK_VIEW" and fills its content area in
    // onCreatedView. The listener captures the item, so each dialog shows the entry it was opened
    // for.
    DialogHelper.showDialog(mContext, R.layout.dialog_center_base, "TALK_VIEW",
        new DialogHelper.DialogListener() {
          @FindView(textsize = 13) TextView tv_text;

          private void openTalkPicture(String img, View v) {
            ViewerActivity.open((Activity) mContext, img);
          }
          @Override public void onCreatedView(Dialog dialog, String tag) {
            // 팝업 프레임
            LinearLayout parentLayout = dialog.findViewById(R.id.layout_frame);
            KeyboardUtil.setOutsideHideKeyboard(mContext, parentLayout);

            FrameLayout container = dialog.findViewById(R.id.layout_contents);
            // Inflated with no parent, so the root's XML layout params are dropped and the
            // FrameLayout's default params are used when it is added.
            container.addView(LayoutInflater.from(mContext).inflate(R.layout.layout_talk_view, null));
            TextView tv_text = container.findViewById(R.id.tv_text);
            tv_text.setText(item.getText());
            ImageView iv_pic = container.findViewById(R.id.iv_pic);
            // The picture view is hidden when pic is empty or equals the fixed value compared
            // here. Otherwise it is shown and loaded.
            if (StringUtils.isEmpty(item.getPic()) || item.getPic().equals("000000000000000000000000")) {
              iv_pic.setVisibility(View.GONE);
            } else {
              // 이미지 출력
              iv_pic.setVisibility(View.VISIBLE);
              // The same URL serves the tap-to-view handler and the Glide load. It uses the talk
              // storage prefix rather than the feed prefix.
              String media = ImageUploader.StorageUrls.FS_TALK + item.getPic() + "?alt=media";
              iv_pic.setOnClickListener(v -> openTalkPicture(media, v));
              RequestOptions options = new RequestOptions().fitCenter().error(R.drawable.img_none)
                  .diskCacheStrategy(DiskCacheStrategy.ALL);
              // submit() loads into a detached target, not into iv_pic, so the listener sets the
              // bitmap itself. Its callbacks switch to the UI thread with runOnUiThread before
              // touching the view.
              Glide.with(mContext)
                  .asBitmap()
                  .load(media)
                  .apply(options)
                  .listener(new RequestListener<Bitmap>() {
                    @Override public boolean onLoadFailed(@Nullable GlideException e, Object model,
                        Target<Bitmap> target, boolean isFirstResource) {
                      ((Activity) mContext).runOnUiThread(() -> iv_pic.setVisibility(View.GONE));
                      // Returning false lets Glide finish the request as usual; the view has
                      // already been updated above.
                      return false;
                    }
                    @Override public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                        DataSource dataSource, boolean isFirstResource) {
                      ((Activity) mContext).runOnUiThread(() -> {
                        iv_pic.setImageBitmap(resource);
                        iv_pic.setVisibility(View.VISIBLE);
                      });
                      return false;
                    }
                  })
                  .submit();
            }
            // btns
            Button btn_cancel = parentLayout.findViewById(R.id.btn_cancel);
            Button btn_ok = parentLayout.findViewById(R.id.btn_ok);
            // Only the cancel button is kept. It is relabelled with the close string and cancels
            // the dialog.
            btn_ok.setVisibility(View.GONE);
            btn_cancel.setText(getString(R.string.close));
            btn_cancel.setOnClickListener(v -> dialog.cancel());
          }

          @Override public void onDestroyedView(Dialog dialog, String tag) {
          }
        });
  }

  // item bind
  private void bindTypeInfo(NoticeItem item, ImageView iv_type, TextView tv_type, TextView tv_text,
      View iv_detail) {
    String type = "";
    String text = "";
    // Types 1–2 are profile entries, 3–4 feed, 5–6 stamp and 7–9 talk. Any other value gives empty
    // labels and leaves the icon and the detail view as they were.
    switch (item.getType()) {
      case 1:
        type = getString(R.string.profile);
        text = getString(R.string.log_like);
        iv_type.setImageResource(R.drawable.img_rank_tab);
        iv_detail.setVisibility(View.GONE);
        break;
      case 2:
        type = getString(R.string.profile);
        text = getString(R.string.log_unlike);
        iv_type.setImageResource(R.drawable.img_rank_tab);
        iv_detail.setVisibility(View.GONE);
        break;
      case 3:
        type = getString(R.string.title_note_2);
        text = getString(R.string.log_feed_like);
        iv_type.setImageResource(R.drawable.img_feed);
        iv_detail.setVisibility(View.VISIBLE);
        // Feed and talk rows set a new click listener on each bind, replacing the one left by the
        // previous item the holder showed. Profile and stamp rows hide the detail view instead.
        iv_detail.setOnClickListener(v -> openFeedImage(item, v));
        break;
      case 4:
        type = getString(R.string.title_note_2);
        text = getString(R.string.log_unlike);
        iv_type.setImageResource(R.drawable.img_feed);
        iv_detail.setVisibility(View.VISIBLE);
        iv_detail.setOnClickListener(v -> openFeedPicture(item, v));
        break;
      case 5:
        type = getString(R.string.stamp);
        text = getString(R.string.log_stamp_set);
        iv_type.setImageResource(R.drawable.img_stamp_tab);
        iv_detail.setVisibility(View.GONE);
        break;
      case 6:
        type = getString(R.string.stamp);
        text = getString(R.string.log_stamp_unset);
        iv_type.setImageResource(R.drawable.img_stamp_tab);
        iv_detail.setVisibility(View.GONE);
        break;
      case 7:
        type = getString(R.string.title_note_3);
        text = getString(R.string.log_talk_like);
        iv_type.setImageResource(R.drawable.img_talk_log);
        // Talk types 7, 8 and 9 differ only in their message; all three detail handlers open the
        // same talk dialog.
        iv_detail.setOnClickListener(v -> showTalkLike(item, v));
        iv_detail.setVisibility(View.VISIBLE);
        break;
      case 8:
        type = getString(R.string.title_note_3);
        text = getString(R.string.log_unlike);
        iv_type.setImageResource(R.drawable.img_talk_log);
        iv_detail.setOnClickListener(v -> showTalkUnlike(item, v));
        iv_detail.setVisibility(View.VISIBLE);
        break;
      case 9:
        type = getString(R.string.title_note_3);
        text = getString(R.string.log_talk_mention);
        iv_type.setImageResource(R.drawable.img_talk_log);
        iv_detail.setOnClickListener(v -> showTalkMention(item, v));
        iv_detail.setVisibility(View.VISIBLE);
        break;
    }
    // 타입출력
    tv_type.setText(type);
    // 텍스트 처리
    tv_text.setText(text);
  }
  //------------------------------------------------------------------------------------------------
  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // Every row inflates mRes, the layout passed to the constructor, whatever the view type. The
    // RecyclerView attaches it later, so attachToRoot is false.
    View view = inflater.inflate(mRes, parent, false);
    return new ItemViewHolder(view);
  }

  // set data
  @Override public void onBindNormalItemView(RecyclerView.ViewHolder holder, int position) {
    super.onBindNormalItemView(holder, position);
    // The base bind runs first; then the item at this position is cast to NoticeItem.
    NoticeItem item = (NoticeItem) getItem(position);
    ItemViewHolder view = (ItemViewHolder) holder;
    // The nickname gets an "@" prefix and an underline: nick "abc" shows as an underlined "@abc".
    view.tv_tag.setText(FontUtil.setUnderlineText("@" + item.getTag_nick()));
    bindTypeInfo(item, view.iv_type, view.tv_type, view.tv_text, view.iv_detail);
    // 날짜정보 출력
    view.tv_adate.setText(DateTimeUtils.getDayWeekTimeString(mContext, item.getAdate()));
    // The whole row frame opens the profile for tag_id; the detail view keeps its own listener
    // from bindTypeInfo.
    view.layout_frame.setOnClickListener(v -> openProfile(item, v));
  }
  //---------------------------------------------------------------------------------------------
  // 아템뷰 홀더 (아이템 1줄분의 View 아이템을 가지게 된다)
  //---------------------------------------------------------------------------------------------
  public class ItemViewHolder extends _BaseRecyclerViewAdapter.BaseRecyclerViewItem {
    // layout view
    @FindView View layout_frame;
    @FindView View iv_detail;
    @FindView ImageView iv_type;
    @FindView(textsize = 12) TextView tv_type;
    @FindView(textsize = 12) TextView tv_text;
    @FindView(textsize = 12) TextView tv_adate;
    @FindView(textsize = 13) TextView tv_tag;

    public ItemViewHolder(View itemView) {
      super(itemView);
      // CustomAnnontation runs on this holder so that the @FindView fields are filled from
      // itemView before onBindNormalItemView reads them.
      new CustomAnnontation(mContext, this, itemView, false);
    }
  }
}
