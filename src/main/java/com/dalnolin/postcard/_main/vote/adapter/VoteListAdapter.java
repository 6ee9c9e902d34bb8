/*
 * Drives a RecyclerView that shows one vote: a header item with title, body, author and a result
 * row for each choice, followed by reply items that each name the choice a user picked. Each item
 * is a VoteBase whose getType selects the layout and the binding branch, 0 for the header and 1
 * for a reply. The translate buttons route text through translateText, which uses either
 * TranslateHelper or a server call; the result reaches a ResultCallback that stores it on the item
 * and redraws on the UI thread. Tapping an unvoted choice opens showVoteDialog, which posts a
 * reply with that choice's index and then calls the CompletionListener from the constructor. The
 * context must be an Activity, because click handlers and callbacks cast it to one.
 */
package com.dalnolin.postcard._main.vote.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ads.ProfileImageLoader;
import app.ads.TranslateHelper;
import app.callback.CompletionListener;
import app.callback.ItemClickListener;
import app.font.FontUtil;
import app.json.JsonUtil;
import app.log.Logger;
import app.network.BaseResponseCallback;
import app.network.ServiceFactory;
import app.recycler.RecyclerItemAdapter;
import app.util.DateTimeUtils;
import app.util.LayoutUtils;
import app.util.LocaleUtils;
import app.util2.KeyboardUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.postbox.message.PostboxMessage;
import com.dalnolin.postcard._main.profile_viewer.ProfileViewerActivity;
import com.dalnolin.postcard._main.report.ReportWriteActivity;
import com.dalnolin.postcard._main.vote.j.VoteBase;
import com.dalnolin.postcard._main.vote.j.VoteDetail;
import com.dalnolin.postcard._main.vote.j.VoteSummary;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.DialogHelper;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.dalnolin.sdk.widget.list.recyclerview._BaseRecyclerViewAdapter;

import java.util.ArrayList;

/**
 * The type parameter T is only used by the base class; every item is cast to VoteBase and then to
 * VoteDetail or VoteSummary according to its type, so the list must hold only those.
 */
public class VoteListAdapter<T> extends RecyclerItemAdapter<T> {
    /**
     * The layout id given to super is 0, because onCreateViewHolder picks the real layout for each
     * view type.
     */
    public VoteListAdapter(Context context, View empty,final ItemClickListener listener, CompletionListener complteReplyListener) {
        super(context, 0, listener);
        this.empty = empty;
        mListener = complteReplyListener;

        // One Glide RequestManager is kept for the adapter's lifetime and reused for every profile
        // thumbnail.
        mRequestManager = Glide.with(context);
        // The target language for all translations is the saved SETTING_LANGUAGE preference, or
        // the device locale's language code when that preference is empty.
        mLang = PreferenceUtil.readString(mContext, "SETTING_LANGUAGE");
        mTranslation = new TranslateHelper(context);

        if (StringUtils.isEmpty(mLang)) {
            mLang = LocaleUtils.get(mContext).getLanguage();
        }
    }

    /**
     * Notified after a vote reply has been registered successfully, so the owner can reload the
     * list.
     */
    CompletionListener mListener;
    View empty;
    RequestManager mRequestManager;
    String mLang;
    /**
     * Client-side translator used when the SETTING_TRANSLATE_V2 preference is off.
     */
    TranslateHelper mTranslation;

    /**
     * Header items report type 0 and replies type 1. These values must match the cases in
     * onCreateViewHolder and onBindNormalItemView.
     */
    @Override
    public int getItemViewType(int position) {
        // With an empty list there is no item to ask, so the base class decides the type.
        if (mArrayData != null && mArrayData.size() > 0) {
            final int type = ((VoteBase) mArrayData.get(position)).getType();
            return type;
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * Inflates the header or reply layout and wraps it in the matching holder, whose annotated
     * fields are then bound in the holder constructor.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0: {
                mRes = R.layout.item_list_vote_header;
                View root = LayoutInflater.from(parent.getContext()).inflate(
                        mRes, parent, false);
                return new HeaderViewHolder(root);
            }
            case 1: {
                mRes = R.layout.item_list_vote_reply;
                View root = LayoutInflater.from(parent.getContext()).inflate(
                        mRes, parent, false);
                return new ReplyViewHolder(root);
            }

        }
        return null;
    }

    /**
     * Binds a header (VoteDetail) or a reply (VoteSummary). The base class binds first, then the
     * branch fills the holder and wires the click handlers for this position.
     */
    @Override
    public void onBindNormalItemView(RecyclerView.ViewHolder holder, int position) {
        super.onBindNormalItemView(holder, position);

        final VoteBase item = (VoteBase) getItem(position);
        int type = item.getType();
        if (type == 0) {
            final VoteDetail vote = (VoteDetail) item;
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

            // The item's translated flag decides whether the stored translations or the originals
            // are shown, so a rebind after a translation finishes picks up the new text.
            if (!vote.isTranslated()) {
                viewHolder.tv_title.setText(vote.getTitle());
                viewHolder.tv_text.setText(vote.getText());
            } else {
                viewHolder.tv_title.setText(vote.getTranslated_title());
                viewHolder.tv_text.setText(vote.getTranslated_text());
            }
            // The icon reflects the current translated state of the vote.
            viewHolder.btn_translation.setImageResource(vote.isTranslated() ? R.mipmap.icon_trasfer2 : R.mipmap.icon_trasfer);
            viewHolder.tv_nick.setText(vote.getUser_nick());

            {
                // The click toggles translation. Turning it off restores the originals; turning it
                // on reuses a cached translation when a translated title exists, or otherwise
                // requests a new translation of title, text and all choices in one call.
                viewHolder.btn_translation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean translate = !vote.isTranslated();
                        if (!translate) { //번역 취소
                            vote.setTranslated(false);
                            viewHolder.tv_text.setText(vote.getText());
                            viewHolder.tv_title.setText(vote.getTitle());

                            // Choice rows are updated in place for immediate feedback. This
                            // assumes child i of layout_list_vote shows choice i, which holds
                            // because the bind adds one row per choice in order.
                            for (int i = 0; i < viewHolder.layout_list_vote.getChildCount(); ++i) {
                                View child = viewHolder.layout_list_vote.getChildAt(i);
                                TextView tv_ex = child.findViewById(R.id.tv_ex);
                                tv_ex.setText(vote.getEx().get(i));
                            }

                            notifyDataSetChanged();

                        } else {
                            if (StringUtils.isNotEmpty(vote.getTranslated_title())) { //이미 번역한 항목이 있다. 사용함.

                                // Only the translated title is checked; the cached text and
                                // choices are taken to have been filled by the same earlier
                                // request.
                                vote.setTranslated(true);
                                notifyDataSetChanged();

                            } else { //번역 필요. 번역
                                // The loading dialog stays up until the translation path calls
                                // hideLoading or the UI-thread block below dismisses it.
                                LoadingDialog.show(mContext, true);
                                // The flag is set before the request, so any rebind during the
                                // wait already reads the translated fields. Rows whose translated
                                // choice has not arrived yet keep their freshly inflated text.
                                vote.setTranslated(true);

                                // Title, text and each choice are joined with "§" markers and split again after translation
                                StringBuilder builder = new StringBuilder(". |§| ." + vote.getTitle() + ". |§| ." + vote.getText());
                                // Each choice gets its own marker, so after splitting, segment 3
                                // plus k belongs to choice k.
                                for (int i = 0; i < vote.getEx().size(); ++i) {
                                    builder.append(". |§| .");
                                    builder.append(vote.getEx().get(i));
                                }
                                // The list is replaced before the request, so the callback appends
                                // into an empty list and indexes line up with the choices.
                                vote.setTranslated_ex(new ArrayList<>());

                                String fin = builder.toString();
                                Logger.e("원본 : " + fin);
                                // Worked example: title Hi, text Pick and choices A and B give ".
                                // |§| .Hi. |§| .Pick. |§| .A. |§| .B", which splits into a leading
                                // ". |" plus four segments that clean up to Hi, Pick, A and B.
                                translateText(fin, result -> {

                                    Logger.e("번역 : " + result);
                                    // Segment 0 is the text before the first marker and is
                                    // ignored. When the translation lost every marker, only one
                                    // segment remains and nothing is stored.
                                    String[] dest = result.split("§");
                                    if (dest.length > 1)
                                        for (int i = 1; i < dest.length; ++i) {
                                            String split = dest[i].trim()
                                                    .replace("| .", "")
                                                    .replace(". |", "")
                                                    .replace("|", "")
                                                    .trim();
                                            Logger.e("배열 : " + split);

                                            // Segment 1 is the title, segment 2 is the body, and
                                            // later segments are choices in order.
                                            if (i == 1) {
                                                vote.setTranslated_title(split);
                                            } else if (i == 2) {
                                                vote.setTranslated_text(split);
                                            } else {
                                                // An empty translated choice falls back to the
                                                // original choice at the same index, if one exists.
                                                // A segment beyond the choice count is still
                                                // appended when it is not empty.
                                                int exIndex = i - 3;
                                                if (StringUtils.isNotEmpty(split)) {
                                                    vote.getTranslated_ex().add(split);
                                                } else if (exIndex < vote.getEx().size()) {
                                                    vote.getTranslated_ex().add(vote.getEx().get(exIndex));
                                                }
                                            }
                                        }

                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The callback may run off the main thread, so the
                                            // dialog dismissal and the full redraw are posted to
                                            // the UI thread.
                                            LoadingDialog.show(mContext, false);
                                            notifyDataSetChanged();
                                        }
                                    });
                                });

                                vote.setTranslated(true);
                            }
                        }
                    }
                });
            }
            // Copies the original title, text and choices regardless of translation state. For
            // example, title T, text X and choices A and B give "T\nX\n\nA\nB".
            viewHolder.btn_copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StringBuilder builder = new StringBuilder(vote.getTitle() + "\n" + vote.getText() + "\n");
                    for (int i = 0; i < vote.getEx().size(); ++i) {
                        builder.append("\n");
                        builder.append(vote.getEx().get(i));
                    }

                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(mContext.getString(R.string.msg_clipboard_copied), builder.toString());
                    // When no clipboard service is returned, nothing is copied and no toast is
                    // shown.
                    if (clipboard != null) {
                        ToastHelper.show(mContext, mContext.getString(R.string.msg_clipboard_copied));
                        clipboard.setPrimaryClip(clip);
                    }
                }
            });

            // Only non-admin votes show the author's flag, gender and profile link. Every view
            // touched here is reset in the admin branch too, because holders are recycled between
            // items.
            if (!vote.isAdmin()) {
                viewHolder.iv_flag.setVisibility(View.VISIBLE);
                viewHolder.iv_gender.setVisibility(View.VISIBLE);
                // Inside this branch isAdmin is false, so the report button is hidden only for the
                // user's own vote.
                viewHolder.btn_report.setVisibility(vote.isMy() || vote.isAdmin() ? View.GONE : View.VISIBLE);
                viewHolder.btn_report.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReportWriteActivity.open((Activity) mContext, vote.get_id(), ReportWriteActivity.ReportType.VOTE);
                    }
                });
                viewHolder.layout_profile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileViewerActivity.open((Activity) mContext, vote.getCid());
                    }
                });
                // The flag is cleared when there is no country, so a recycled holder does not keep
                // the previous author's flag.
                if (StringUtils.isNotEmpty(vote.getUser_country()))
                    viewHolder.iv_flag.setImageResource(LocaleUtils.getFlag(mContext, vote.getUser_country()));
                else
                    viewHolder.iv_flag.setImageDrawable(null);

            } else { //관리자 모드
                // For admin-authored votes the profile click is removed, so a recycled holder
                // cannot open a user profile.
                viewHolder.iv_flag.setVisibility(View.GONE);
                viewHolder.btn_report.setVisibility(View.GONE);
                viewHolder.layout_profile.setOnClickListener(null);
                viewHolder.iv_gender.setVisibility(View.GONE);
                viewHolder.iv_flag.setVisibility(View.GONE);
            }

            // The thumbnail loads for both author kinds through the shared RequestManager.
            ProfileImageLoader.profileThumnail(mRequestManager, vote.getFromPicURI(), viewHolder.iv_profile, true);

            // The gender value is compared with GenderFilter ordinals; any value other than MALE
            // or FEMALE gets the non-binary image.
            int gender = vote.getUser_gender();
            viewHolder.iv_gender.setImageResource(gender == PostboxMessage.GenderFilter.MALE.ordinal() ? R.drawable.img_man :
                    gender == PostboxMessage.GenderFilter.FEMALE.ordinal() ? R.drawable.img_woman :
                            R.drawable.img_non_binary);

            // Choice rows are rebuilt on every bind, so their counts, labels and vote state follow
            // the current item.
            viewHolder.layout_list_vote.removeAllViews();

            // The total of all choice counts is the progress maximum and the denominator for
            // percentages.
            float total = 0f;
            for (Integer integer : vote.getEx_count()) {
                total += integer;
            }

            // One result row is inflated per choice. getEx and getEx_count are read with the same
            // index, so they must be the same length.
            for (int i = 0; i < vote.getEx().size(); ++i) {
                LayoutInflater inflate = LayoutInflater.from(mContext);
                // Inflating with a null parent gives the row default layout parameters when it is
                // added to layout_list_vote.
                View resultEx = inflate.inflate(R.layout.item_list_vote_ex_result, null);

                View btn_vote = resultEx.findViewById(R.id.btn_vote);
                View iv_sel = resultEx.findViewById(R.id.iv_sel);
                TextView tv_ex = resultEx.findViewById(R.id.tv_ex);
                TextView tv_per = resultEx.findViewById(R.id.tv_per);
                TextView tv_vote_count = resultEx.findViewById(R.id.tv_vote_count);
                ProgressBar progress = resultEx.findViewById(R.id.progress);
                // With counts 3 and 1 the maximum is 4, so the bars fill to 3 of 4 and 1 of 4.
                progress.setMax((int) total);

                FontUtil.setFontSize(tv_ex, 13);
                FontUtil.setFontSize(tv_vote_count, 13);
                FontUtil.setFontSize(tv_per, 20);

                // Only choices with votes get a percentage and a progress value. A zero count
                // leaves the freshly inflated defaults, and a total of zero never reaches the
                // division.
                int voteCountIndex = vote.getEx_count().get(i);
                if (voteCountIndex > 0) {
                    // Example: 3 of 4 votes gives 75.0, shown as "75.0%". The format uses the
                    // default locale, so the decimal separator can differ.
                    float voteRate = (voteCountIndex / total) * 100;
                    tv_per.setText(String.format("%.1f", voteRate) + "%");
                    progress.setProgress(voteCountIndex);
                }

                tv_vote_count.setText("" + vote.getEx_count().get(i));

                // While translated, a choice whose translation is missing keeps the inflated row's
                // default text rather than falling back to the original.
                if (!vote.isTranslated()){
                    tv_ex.setText(vote.getEx().get(i));
                }
                else {
                    if (vote.getTranslated_ex().size() > i)
                        tv_ex.setText(vote.getTranslated_ex().get(i));
                }

                // Until the user has voted, every row shows a vote button that opens the reply
                // dialog for that choice. Afterwards only the joined choice is marked.
                if (!vote.isJoined()) {
                    btn_vote.setVisibility(View.VISIBLE);
                    int finalI = i;
                    btn_vote.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showVoteDialog(finalI, vote.getEx().get(finalI), vote.get_id());
                        }
                    });
                } else {
                    // getJoined_sel is compared with the zero-based choice index.
                    if (vote.getJoined_sel() == i) {
                        iv_sel.setVisibility(View.VISIBLE);
                    }
                }
                viewHolder.layout_list_vote.addView(resultEx);
            }
        } else if (item.getType() == 1) {
            // Reply branch: shows the reply text, date, author, and the choice the author voted
            // for.
            final VoteSummary summary = (VoteSummary) item;
            ReplyViewHolder viewHolder = (ReplyViewHolder) holder;

            // The report button is hidden on the user's own replies and on admin replies.
            viewHolder.btn_report.setVisibility(summary.isMy() || summary.isAdmin() ? View.GONE : View.VISIBLE);

            viewHolder.tv_text.setText(summary.getText());
            viewHolder.tv_adate.setText(DateTimeUtils.getDayWeekTimeString(mContext, summary.getAdate()));

            // The chat bubble colour follows the author's gender for user replies. Admin replies
            // get a white bubble and no profile link.
            if (!summary.isAdmin()) {
                viewHolder.iv_flag.setVisibility(View.VISIBLE);
                viewHolder.layout_user.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileViewerActivity.open((Activity) mContext, summary.getCid());
                    }
                });

                if (summary.getUser_gender() == PostboxMessage.GenderFilter.MALE.ordinal()) {
                    viewHolder.layout_chat.setBackgroundResource(R.drawable.img_chat_blue);
                } else if (summary.getUser_gender() == PostboxMessage.GenderFilter.FEMALE.ordinal()) {
                    viewHolder.layout_chat.setBackgroundResource(R.drawable.img_chat_pink);
                } else {
                    LayoutUtils.setLayoutColor(mContext, viewHolder.layout_chat, R.color.talk_gender_non);
                }
            } else {
                viewHolder.iv_flag.setVisibility(View.GONE);
                viewHolder.btn_report.setVisibility(View.GONE);
                viewHolder.layout_user.setOnClickListener(null);
                viewHolder.layout_chat.setBackgroundResource(R.drawable.img_chat_white2);
            }

            ProfileImageLoader.profileThumnail(mRequestManager, summary.getFromPicURI(), viewHolder.iv_profile, true);

            viewHolder.tv_nick.setText(summary.getUser_nick());
            // The flag is cleared when there is no country, so recycled holders do not show a
            // stale flag.
            if (StringUtils.isNotEmpty(summary.getUser_country()))
                viewHolder.iv_flag.setImageResource(LocaleUtils.getFlag(mContext, summary.getUser_country()));
            else
                viewHolder.iv_flag.setImageDrawable(null);

            // The stored choice is zero-based, so 0 is shown as the choice string followed by 1.
            viewHolder.tv_select.setText(getString(R.string.choice) + " " + String.valueOf(summary.getEx() + 1));

            // A reply without text hides its text, translate and copy controls; only the author
            // and the chosen option remain.
            if (StringUtils.isEmpty(summary.getText())) {
                viewHolder.btn_translate.setVisibility(View.GONE);
                viewHolder.tv_text.setVisibility(View.GONE);
                viewHolder.btn_copy.setVisibility(View.GONE);
            } else {
                viewHolder.btn_translate.setVisibility(View.VISIBLE);
                viewHolder.tv_text.setVisibility(View.VISIBLE);
                viewHolder.btn_copy.setVisibility(View.VISIBLE);

                // A translated flag without translated text still shows the original.
                if (summary.isTranslated() && StringUtils.isNotEmpty(summary.getTranslated_text()))
                    viewHolder.tv_text.setText(summary.getTranslated_text());
                else {
                    viewHolder.tv_text.setText(summary.getText());
                }
                viewHolder.btn_translate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new translation is fetched only when none is cached. Turning
                        // translation off restores the original text and icon directly, without a
                        // rebind.
                        boolean translate = !summary.isTranslated();
                        if (translate) {
                            //이미 번역된 결과가 있다면 다시 뿌린다.
                            if (StringUtils.isNotEmpty(summary.getTranslated_text())) {
                                summary.setTranslated(true);
                                // position was captured when this holder was bound, so this
                                // refreshes the row at that bind-time index.
                                notifyItemChanged(position);
                                return;
                            }

                            // The icon switches to its on state before the request, so it shows
                            // the pending translation.
                            viewHolder.btn_translate.setImageResource(R.drawable.img_talk_icon_1_on);
                            String original = summary.getText();
                            translateText(original, new ResultCallback() {
                                @Override
                                public void onResult(String text) {
                                    // The translation is cached on the item, so later toggles and
                                    // rebinds reuse it without another request.
                                    summary.setTranslated_text(text);
                                    summary.setTranslated(true);
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            viewHolder.tv_text.setText(text);
                                        }
                                    });
                                }
                            });


                        } else {
                            summary.setTranslated(false);
                            viewHolder.tv_text.setText(summary.getText());
                            viewHolder.btn_translate.setImageResource(R.drawable.img_talk_icon_1);
                        }
                    }
                });
                // Sets the icon from the current state on every bind, overriding any icon left by
                // a recycled holder.
                viewHolder.btn_translate.setImageResource(summary.isTranslated() ? R.drawable.img_talk_icon_1_on : R.drawable.img_talk_icon_1);
            }
            // Copies whatever tv_text currently shows, so a visible translation is what gets
            // copied.
            viewHolder.btn_copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(mContext.getString(R.string.msg_clipboard_copied), viewHolder.tv_text.getText());
                    if (clipboard != null) {
                        ToastHelper.show(mContext, mContext.getString(R.string.msg_clipboard_copied));
                        clipboard.setPrimaryClip(clip);
                    }
                }
            });
            // Reports are filed against the reply's own id with the VOTE_REPLY type, while the
            // header uses the vote id with VOTE.
            viewHolder.btn_report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportWriteActivity.open((Activity) mContext, summary.get_id(), ReportWriteActivity.ReportType.VOTE_REPLY);
                }
            });
        } else {
            ReplyViewHolder viewHolder = (ReplyViewHolder) holder;
        }
    }


    /**
     * Chooses the translation route. With SETTING_TRANSLATE_V2 on, the server receives the text
     * unchanged; otherwise newlines are removed and TranslateHelper translates into mLang.
     */
    private void translateText(String original, ResultCallback callback) {
        if (PreferenceUtil.readBoolean(mContext, "SETTING_TRANSLATE_V2")) {
            requestTranslation(original, callback);
            return;
        }
        // Newlines are dropped, not replaced with spaces, so "a\nb" becomes "ab". The same
        // single-line text is what a later server fallback receives.
        String singleLine = original.replace("\n", "");

        // The callback's first argument is the status that handleTranslateResult branches on.
        mTranslation.translate(singleLine, mLang, (enableAlgolia, result, temp) -> {
            handleTranslateResult(singleLine, callback, enableAlgolia, result, temp);
        });
    }

    /**
     * When status is false, a server retry happens only if SETTING_TRANSLATE_V2_RETRY is set, and
     * otherwise the loading dialog is dismissed without a message. When status is true but the result is empty, the
     * request goes to the server or a toast is shown. The callback runs only for non-empty parsed
     * text.
     */
    private void handleTranslateResult(String original, ResultCallback callback, boolean status, String result, String temp) {
        // A non-empty raw result is run through TranslateHelper.getParsingText before the callback
        // gets it.
        if (status) {
            if (StringUtils.isEmpty(result) || !status) {
                if (PreferenceUtil.readBoolean(mContext, "SETTING_TRANSLATE_V2")) {
                    requestTranslation(original, callback);
                } else {
                    ((Activity) mContext).runOnUiThread(() -> {
                        showLoadFailedToast();
                    });
                    hideLoading();
                }
                return;
            }
            // The raw result is reduced to its text by TranslateHelper.getParsingText; an empty
            // outcome only dismisses the loading dialog.
            String text = TranslateHelper.getParsingText(result);
            if (StringUtils.isNotEmpty(text)) {
                callback.onResult(text);
            } else {
                hideLoading();
            }
        } else if (PreferenceUtil.readBoolean(mContext, "SETTING_TRANSLATE_V2_RETRY")) {
            // The retry passes the newline-free text to the server, not the original.
            requestTranslation(original, callback);
        } else {
            hideLoading();
        }
    }

    /**
     * Posted to the UI thread because it is called from translation and network callbacks.
     */
    private void hideLoading() {
        ((Activity) mContext).runOnUiThread(() -> LoadingDialog.show(mContext, false));
    }


    /**
     * The callback fires only on success with a non-empty "data" field. On failure nothing is
     * called back and the loading dialog is dismissed.
     */
    private void requestTranslation(String original, ResultCallback callback) {
        // The server call sends the key from Keys.getAKey, the text and mLang as the target
        // language.
        ServiceFactory.call().getTranslate(Keys.getAKey(mContext), original, mLang).enqueue(new BaseResponseCallback(mContext, true) {
            @Override
            public void onResponse(boolean isSuccess, String data, String message) {
                if (isSuccess) {
                    // The translation is read from the "data" field of the JSON response.
                    String res = JsonUtil.read(data, "data");
                    if (StringUtils.isNotEmpty(res)) {
                        callback.onResult(res);
                        return;
                    }
                }
                // Reached on failure or on an empty "data" field; it dismisses the loading dialog
                // without calling back.
                hideLoading();
            }
        });
    }

    /**
     * Used only when TranslateHelper reports success with an empty result and the V2 preference is
     * off.
     */
    private void showLoadFailedToast() {
        ToastHelper.show(mContext, mContext.getString(R.string.error_load_failed));
    }


    /**
     * Receives a finished translation; the translation paths may call it off the main thread, so
     * implementations post UI work to the UI thread.
     */
    interface ResultCallback {
        void onResult(String result);
    }

    /**
     * Opens a dialog for voting on choice n (zero-based) of vote tid, showing title as its
     * description and taking optional reply text.
     */
    private void showVoteDialog(int n, String title, String tid) {
        int layout = R.layout.dialog_select_vote;
        // The dialog's views exist only in onCreatedView, so the handlers are wired there and the
        // EditText is kept in the listener for the helper methods.
        DialogHelper.showDialog(mContext, layout, "SELECT_VOTE", new DialogHelper.DialogListener() {
            @Override
            public void onCreatedView(final Dialog dialog, String cause) {
                RelativeLayout layout_frame = (RelativeLayout) dialog.findViewById(R.id.layout_frame);
                KeyboardUtil.setOutsideHideKeyboard(mContext, layout_frame);

                Button btn_save = (Button) layout_frame.findViewById(R.id.btn_save);
                Button btn_cancel = (Button) layout_frame.findViewById(R.id.btn_cancel);
                TextView tv_desc = (TextView) layout_frame.findViewById(R.id.tv_desc);
                // Stored in the listener's field so cancelDialog and submitReply can read it after
                // onCreatedView returns.
                ed_text = (EditText) layout_frame.findViewById(R.id.ed_text);

                ed_text.requestFocus();

                tv_desc.setText(title);

                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the soft keyboard open so the focused EditText can be typed into right
                // away.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                btn_save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitReply(tid, n, dialog, v);
                    }
                });
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelDialog(dialog, v);
                    }
                });
            }

            // Set in onCreatedView; cancelDialog and submitReply must only run after that.
            EditText ed_text;

            // The keyboard is hidden before cancelling, because it was forced open when the dialog
            // was created.
            private void cancelDialog(Dialog dialog, View v) {
                KeyboardUtil.hideSoftKeyboard(mContext, ed_text);
                dialog.cancel();
            }

            // Registers the vote with the chosen index and the trimmed text, which is sent even
            // when empty.
            private void submitReply(String tid, int n, Dialog dialog, View v) {
                String text = ed_text.getText().toString().trim();
                // Shows the loading dialog, which is dismissed when the response arrives whether
                // or not it succeeded.
                LoadingDialog.show(mContext, true, 0);
                ServiceFactory.call().registVoteReply(Keys.getAKey(mContext), tid, text, String.valueOf(n)).enqueue(new BaseResponseCallback(mContext, true) {
                    @Override
                    public void onResponse(boolean isSuccess, String data, String message) {
                        LoadingDialog.show(mContext, false);
                        // On failure the dialog stays open so the user can retry. On success it
                        // closes and mListener lets the owner reload the list.
                        if (isSuccess) {
                            dialog.cancel();
                            mListener.onCompleted();
                        }
                    }
                });
            }

            // No cleanup is needed when the dialog is destroyed.
            @Override
            public void onDestroyedView(Dialog dialog, String cause) {
            }
        });
    }

    /**
     * Holds the views of a reply item. It is an inner class because the constructor needs the
     * adapter's mContext.
     */
    public class ReplyViewHolder extends _BaseRecyclerViewAdapter.BaseRecyclerViewItem {
        @CustomAnnontationInterface.FindView
        ImageView iv_profile;
        @CustomAnnontationInterface.FindView(textsize = 12)
        TextView tv_adate;
        @CustomAnnontationInterface.FindView
        ImageView iv_flag;
        @CustomAnnontationInterface.FindView
        View layout_user;
        @CustomAnnontationInterface.FindView(textsize = 13)
        TextView tv_nick;
        @CustomAnnontationInterface.FindView(textsize = 11)
        TextView tv_select;
        @CustomAnnontationInterface.FindView(textsize = 13)
        TextView tv_text;
        @CustomAnnontationInterface.FindView
        ImageView btn_translate;
        @CustomAnnontationInterface.FindView
        ImageView btn_copy;
        @CustomAnnontationInterface.FindView
        ImageView btn_report;
        @CustomAnnontationInterface.FindView
        View layout_chat;

        public ReplyViewHolder(View itemView) {
            super(itemView);
            // The CustomAnnontation call fills every field marked with FindView from itemView, so
            // fields can be used right after construction.
            new CustomAnnontation(mContext, this, itemView, false);
        }
    }

    /**
     * Holds the header views, including layout_list_vote, which receives one inflated result row
     * per choice on each bind.
     */
    public class HeaderViewHolder extends _BaseRecyclerViewAdapter.BaseRecyclerViewItem {
        @CustomAnnontationInterface.FindView
        ImageView iv_flag;
        @CustomAnnontationInterface.FindView
        ImageView btn_translation;
        @CustomAnnontationInterface.FindView
        ImageView btn_copy;
        @CustomAnnontationInterface.FindView
        ImageView btn_report;
        @CustomAnnontationInterface.FindView
        View layout_profile;
        @CustomAnnontationInterface.FindView(textsize = 14)
        TextView tv_nick;
        @CustomAnnontationInterface.FindView(textsize = 18)
        TextView tv_title;
        @CustomAnnontationInterface.FindView(textsize = 14)
        TextView tv_text;
        @CustomAnnontationInterface.FindView
        LinearLayout layout_list_vote;
        @CustomAnnontationInterface.FindView
        ImageView iv_profile;
        @CustomAnnontationInterface.FindView
        ImageView iv_gender;

        /**
         * Views are bound through the FindView annotations, so a new field needs the annotation to
         * be filled.
         */
        public HeaderViewHolder(View itemView) {
            super(itemView);
            new CustomAnnontation(mContext, this, itemView, false);
        }
    }
}
