/*
 * Binds each UserProfile to a row that shows a profile thumbnail, a voice icon, the nick, a
 * country flag, the language, age and gender icons, and the profile's keywords set against the
 * searched ones. Each view holder fills its @FindView fields with CustomAnnontation and builds its
 * own keyword list adapter. Glide loads are tied to the context given to the constructor and are
 * cleared when a row is recycled. Tapping the profile area opens the profile viewer for that user.
 */
package com.dalnolin.postcard._main.interest.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ads.ProfileImageLoader;
import app.ads.KeywordListAdapter;
import app.ads.ProfileResources;
import app.callback.ItemClickListener;
import app.recycler.RecyclerItemAdapter;
import app.util.LocaleUtils;
import app.util2.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.interest.model.UserProfile;
import com.dalnolin.postcard._main.profile_viewer.ProfileViewerActivity;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface.FindView;
import com.dalnolin.sdk.widget.list.recyclerview._BaseRecyclerViewAdapter;

import java.util.List;

public class InterestResultAdapter<T> extends RecyclerItemAdapter<UserProfile> {

    /**
     * One Glide manager from the constructor's context serves both image loads and clears.
     */
    RequestManager mRequestManager;
    View empty;
    List<Integer> mKeywords;


    public InterestResultAdapter(Context context, int resourceId, List<Integer> aKeywords, View empty, ItemClickListener itemClickListener){
        super(context, resourceId, itemClickListener);
        this.empty = empty;
        mRequestManager = Glide.with(context);
        mKeywords = aKeywords;
    }

    @Override
    public void onBindNormalItemView(RecyclerView.ViewHolder vholder, final int position) {
        super.onBindNormalItemView(vholder, position);
        final UserProfile aProfile = getItem(position);
        ResultViewHolder holder = (ResultViewHolder) vholder;
        // Positions past the backing list leave the row unbound.
        if (mArrayData == null || position >= mArrayData.size()) return;

        ProfileImageLoader.profileThumnailSmall(mRequestManager, aProfile.getProfileImageUri(), holder.iv_profile, true);

        // The voice icon shows only when vid is not empty and differs from the fixed string
        // checked here.
        if (StringUtils.isNotEmpty(aProfile.getVid()) && !aProfile.getVid().equals("000000000000000000000000")) {
            holder.iv_voice.setVisibility(View.VISIBLE);
        } else {
            holder.iv_voice.setVisibility(View.GONE);
        }
        holder.tv_nick.setText(aProfile.getNick());
        // The flag is cleared when there is no country so a recycled row does not keep the
        // previous user's flag.
        if (StringUtils.isNotEmpty(aProfile.getCountry())) holder.iv_flag.setImageResource(LocaleUtils.getFlag(mContext, aProfile.getCountry()));
        else holder.iv_flag.setImageDrawable(null);

        // Set on every bind so the listener always has the profile now in this row.
        holder.layout_profile.setOnClickListener(v -> onProfileClicked(aProfile, v));

        holder.tv_lang.setText(aProfile.getLang().toUpperCase());
        // Age and gender are used as indexes into the icon arrays.
        holder.iv_age.setImageResource(ProfileResources.RES_AGE[aProfile.getAge()]);
        holder.iv_gender.setImageResource(ProfileResources.RES_GENDER[aProfile.getGender()]);

        // Passes both the profile's keywords and the searched ones, which the keyword adapter sets
        // into the row.
        holder.kw_manager.setContainSortKeywordList(aProfile.getKws(), mKeywords);
    }

    private void onProfileClicked(UserProfile aProfile, View view) {
        // Casts mContext to Activity, so the adapter must be built with an Activity, as
        // InterestSearchResultActivity does.
        ProfileViewerActivity.open((Activity) mContext, aProfile.get_id());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // mRes is the row layout given to the constructor.
        View v = LayoutInflater.from(parent.getContext()).inflate(mRes, parent, false);
        return new ResultViewHolder(v);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        ResultViewHolder vholder = (ResultViewHolder) holder;
        // Clearing Glide here keeps an old image request from landing in a reused row.
        if(vholder.iv_img != null) mRequestManager.clear(vholder.iv_img);
        if(vholder.iv_profile != null) mRequestManager.clear(vholder.iv_profile);
    }

    public class ResultViewHolder extends _BaseRecyclerViewAdapter.BaseRecyclerViewItem {

        @FindView
        ImageView iv_img;

        @FindView
        ImageView iv_voice;

        @FindView
        View layout_list_keyword;

        @FindView
        View layout_profile;

        @FindView
        ImageView iv_profile;

        @FindView(textsize = 15)
        TextView tv_nick;

        @FindView(textsize = 9)
        TextView tv_lang;

        @FindView
        ImageView iv_flag;

        @FindView
        ImageView iv_age;

        @FindView
        ImageView iv_gender;

        KeywordListAdapter kw_manager;



        public ResultViewHolder(View itemView) {
            super(itemView);
            // Must come first: it fills the @FindView fields, and the next line uses
            // layout_list_keyword.
            new CustomAnnontation(mContext, this, itemView, false);
            kw_manager = new KeywordListAdapter(mContext, (ViewGroup) layout_list_keyword, R.layout.item_list_keyword_result, false, 10);
        }
    }

}
