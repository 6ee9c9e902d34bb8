/*
 * Adapter that shows code strings as rows of the form "CODE / name". Codes for types 2, 5 and 8
 * are shown as countries with a flag; other codes are shown as languages, named in the default
 * locale and in the language itself. setAddSerachList copies the filled data into a backup list.
 * filter rebuilds the visible data from that backup, by searching it or by restoring it. A row tap
 * passes the raw code to the listener.
 */
package com.dalnolin.postcard._main.country.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.recycler.RecyclerItemAdapter;
import app.callback.ItemClickListener;
import app.util.LocaleUtils;
import app.util2.StringUtils;

import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.dalnolin.sdk.widget.list.recyclerview._BaseRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class CountryListAdapter<T> extends RecyclerItemAdapter {

    /**
     * Full unfiltered list; the only source filter reads from, so it must be filled before the
     * first search.
     */
    private ArrayList<String> mBackupList = new ArrayList<>();
    ItemClickListener mListener;
    String mType;
    String mPackageName;

    public CountryListAdapter(final Context context, String type, final int res, ItemClickListener listener) {
        super(context, res, listener);
        this.mType = type;
        this.mPackageName = context.getPackageName();
        this.mListener = listener;
    }

    /**
     * The sender view is ignored; only the position and the raw code reach the listener.
     */
    private void notifyItemClick(int position, String name, View sender) {
        this.mListener.onClick(position, name);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CountryViewHolder holder = new CountryViewHolder(LayoutInflater.from(parent.getContext()).inflate(mRes, parent, false));
        return holder;
    }

    /**
     * Appends rather than replaces, so calling it twice would duplicate every entry in search
     * results.
     */
    public void setAddSerachList() {
        this.mBackupList.addAll(getDataList());
    }

    /**
     * An empty topic restores the backup; a null topic would throw at length(). Otherwise it keeps
     * the codes whose lowercased "code / display name" contains the topic. For example, with an
     * English default locale and type "2", "kor" keeps "KR" because "kr / south korea" contains
     * it. The native-language name shown in rows is not searched.
     */
    public void filter(String topic) {
        if(StringUtils.isNotEmpty(topic))
            topic = topic.toLowerCase(Locale.getDefault());

        getDataList().clear();

        if (topic.length() == 0) {
            getDataList().addAll(mBackupList);
        } else {
            for (String name : mBackupList) {

                String type;
                Locale loc;

                if (mType.equals("2") || mType.equals("5") || mType.equals("8")) {
                    loc = new Locale("", name);
                    type = name + " / " + loc.getDisplayCountry();
                } else {
                    loc = new Locale(name, "");
                    type = name + " / " + loc.getDisplayLanguage();
                }
                // Lowercased here so the search matches regardless of case; the activity
                // lowercases the topic too.
                String value = (StringUtils.isNotEmpty(type)) ? type.toLowerCase() : "";

                if (value.contains(topic)) {
                    getDataList().add((T) name);
                }
            }
        }
        notifyDataSetChanged();

    }

    @Override
    public void onBindNormalItemView(RecyclerView.ViewHolder holder, final int position) {

        if (mArrayData == null)
            return;

        if (position < mArrayData.size()) {
            CountryViewHolder h = (CountryViewHolder)holder;
            final String data = (String)getItem(position);

            if(mType != null) {

                Locale loc;
                if (mType.equals("2") || mType.equals("5") || mType.equals("8")) {
                    loc = new Locale ("", data);
                    // Country rows show the uppercased code with the country name in the default
                    // locale, and the flag resource from LocaleUtils.getFlag.
                    h.tv_name.setText(data.toUpperCase() + " / " + loc.getDisplayCountry());
                    int resId = LocaleUtils.getFlag(mContext, data);
                    h.iv_flag.setImageResource(resId);
                } else {
                    // "ALL" is not a language code, so it is shown verbatim without a locale
                    // lookup.
                    if(data.equals("ALL")) {
                        h.tv_name.setText(data);
                        h.iv_flag.setVisibility(View.GONE);
                    } else {
                        loc = new Locale(data, "");
                        // For example, "de" with an English default locale shows "DE / German  /
                        // Deutsch".
                        h.tv_name.setText(data.toUpperCase() + " / " + loc.getDisplayLanguage() + "  /  " + loc.getDisplayLanguage(loc));
                    }
                    // Language rows never show a flag, including "ALL".
                    h.iv_flag.setVisibility(View.GONE);
                }

                // The listener is rebound on each bind, so a recycled row reports its current
                // position and code.
                h.layout_frame.setOnClickListener(v -> notifyItemClick(position, data, v));
            }
        }
    }

    public class CountryViewHolder extends _BaseRecyclerViewAdapter.BaseRecyclerViewItem {

        @CustomAnnontationInterface.FindView
        View layout_frame;

        @CustomAnnontationInterface.FindView
        ImageView iv_flag;

        @CustomAnnontationInterface.FindView
        TextView tv_name;

        public CountryViewHolder(View itemView) {
            super(itemView);
            new CustomAnnontation(mContext, this, itemView, false);
        }
    }


}
