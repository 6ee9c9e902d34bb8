/*
 * Shows a pick list of country codes or language codes, chosen by a "type" string, and hands the
 * chosen code back to the caller as an activity result. open starts it for a result with request
 * code 1000. onCreate reads the type, sets the title, builds the adapter with the click handler
 * and wires the search box to the adapter's filter. It then calls getList, which fills the
 * adapter. The type also decides the result code: 27 or 31 if the user just closes the screen, and
 * 24, 32 or 40 after a pick.
 */
package com.dalnolin.postcard._main.country;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.SpaceItemDecoration;
import app.callback.ItemClickListener;
import app.dialog.MessageBox;
import app.permissionui.PermissionActivity;
import app.common.ui.constant.ApplicationConstants;
import app.util.LayoutUtils;
import app.util2.KeyboardUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.country.adapter.CountryListAdapter;
import com.dalnolin.postcard.common.custom.CustomSwipeRefreshLayout;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CountyActivity extends PermissionActivity {

    @CustomAnnontationInterface.FindView
    protected View layout_loading;

    @CustomAnnontationInterface.FindView
    protected View empty;

    @CustomAnnontationInterface.FindView(id = R.id.list)
    protected RecyclerView mList;

    @CustomAnnontationInterface.FindView
    protected CustomSwipeRefreshLayout swipe;

    @CustomAnnontationInterface.FindView(textsize = 18)
    TextView tv_title;

    @CustomAnnontationInterface.FindView(textsize = 14)
    EditText ed_search;

    @CustomAnnontationInterface.FindView(textsize = 14)
    View btn_close;

    @CustomAnnontationInterface.FindView
    protected View layout_search;

    CountryListAdapter<String> mAdapter;
    Activity mContext;
    ArrayList<String> mArray;
    /**
     * Picker mode string. "2" and "5" list ISO countries, "12" a fixed set of interface languages,
     * and any other type lists ApplicationConstants.LANGUAGE, with "7" adding "ALL" first.
     * onCreate calls mType.equals before any null check, so a missing type would throw.
     */
    String mType;

    @Override
    public void onBackPressed() {
        // Each pick also ends here after setResult, so the result is set before finish closes the
        // screen.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The caller gets request code 1000 in onActivityResult, paired with one of the result codes
     * set in onCreate or in the click handler. The fade is skipped when the SETTING_LOW_SYSTEM
     * preference is true.
     */
    public static void open(Activity context, String type) {
        Intent intent = new Intent(context, CountyActivity.class);
        intent.putExtra("type", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivityForResult(intent, 1000);
        if (!PreferenceUtil.readBoolean(context, "SETTING_LOW_SYSTEM")) {
            context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    private void onCloseClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the intent extra is not read again; the type comes from the bundle written
        // in onSaveInstanceState.
        mType = (savedInstanceState == null) ? getIntent().getStringExtra("type") : savedInstanceState.getString("type");
        LayoutUtils.setStatusBarTranslucent(this, true);
        setContentView(R.layout.activity_country);
        mContext = this;
        setup(this, true, false);
        // Default result, so closing without a pick still reports 27; type "6" replaces it with 31
        // below.
        setResult(27);

        // Types not matched here keep the title from the layout. Type "12" hides the search row
        // but keeps its space (INVISIBLE) and removes the field itself (GONE).
        if (mType.equals("2"))
            tv_title.setText(getString(R.string.msg_country));
        else if (mType.equals("1"))
            tv_title.setText(getString(R.string.msg_language));
        else if (mType.equals("5"))
            tv_title.setText(getString(R.string.msg_filter_country));
        else if (mType.equals("6")) {
            setResult(31);
            tv_title.setText(getString(R.string.msg_filter_language));
        } else if (mType.equals("7"))
            tv_title.setText(getString(R.string.msg_to_language));
        else if (mType.equals("8"))
            tv_title.setText(getString(R.string.msg_qna_country));
        else if (mType.equals("12")) {
            tv_title.setText(getString(R.string.msg_interface_lang));
            layout_search.setVisibility(View.INVISIBLE);
            ed_search.setVisibility(View.GONE);
        }


        // Type "2" asks for confirmation and then returns 24. Types "6" and "7" return 32 at once.
        // Type "12" asks, then saves the code and returns 40 with no data intent. Every other type
        // returns 24 at once. When an intent is returned it carries "type" and the picked code as
        // "data".
        mAdapter = new CountryListAdapter<String>(this, mType, R.layout.item_list_country, new ItemClickListener() {
            @Override
            public void onClick(final int position, final Object data) {

                if (mType.equals("2")) {
                    MessageBox.open(mContext, getString(R.string.msg_tutorial_country), new MessageBox.YesNoListener() {
                        @Override
                        public void OnYes() {
                            String code = (String) data;
                            Intent dt = new Intent();
                            dt.putExtra("type", mType);
                            dt.putExtra("data", code);
                            setResult(24, dt);
                            onBackPressed();
                        }

                        @Override
                        public void OnNo() {

                        }
                    });
                }  else {
                    String code = (String) data;
                    Intent dt = new Intent();
                    dt.putExtra("type", mType);
                    dt.putExtra("data", code);
                    if (mType.equals("6") || mType.equals("7")) {
                        setResult(32, dt);
                        onBackPressed();
                    } else if (mType.equals("12")) {
                        MessageBox.open(mContext, getString(R.string.msg_interface_lang_change), getString(R.string.yes), getString(R.string.no), new MessageBox.YesNoListener() {
                            @Override
                            public void OnYes() {

                                // The type-12 codes are already lowercase, so the saved value
                                // matches the list entry.
                                String lang = code.toLowerCase();
                                PreferenceUtil.write(mContext, "SETTING_INTERFACE_LANG", lang);
                                setResult(40);
                                onBackPressed();
                            }

                            @Override
                            public void OnNo() {

                            }
                        });

                    } else {
                        setResult(24, dt);
                        onBackPressed();
                    }

                }
            }

            @Override
            public void onLongClick(int position, Object s) {

            }
        });


        mList.setItemAnimator(new DefaultItemAnimator());
        mList.addItemDecoration(new SpaceItemDecoration(3));
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mList.setLayoutManager(layoutManager);
        mList.setAdapter(mAdapter);
        // Pull-to-refresh is turned off because getList fills the list at once, with no loading.
        swipe.setEnabled(false);
        btn_close.setOnClickListener(this::onCloseClick);

        //EDIT TEXT Change Listener
        ed_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // Empty text becomes "", which makes the adapter restore the full backup list
                // instead of searching.
                String text = ed_search.getText().toString();
                String lang;
                if(StringUtils.isNotEmpty(text))
                    lang = text.toLowerCase(Locale.getDefault());
                else
                    lang = "";

                mAdapter.filter(lang);
            }

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
            }
        });

        // Must run after mAdapter exists, since it fills the adapter and sets up its search
        // backup.
        getList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KeyboardUtil.hideKeyboard(mContext);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("type", mType);
    }

    private void getList() {

        // A new list on each call; the adapter receives it through addAll.
        mArray = new ArrayList<>();
        if (mType.equals("2") || mType.equals("5")) {
            // Two-letter ISO 3166 codes; they are passed to the adapter as they are and shown as
            // countries.
            String [] locales = Locale.getISOCountries();
            for (String countryCode : locales) {
                if(!StringUtils.isEmpty(countryCode))
                    mArray.add(countryCode);
            }
        } else if (mType.equals("12")) {
            mArray.add("en");
            mArray.add("ko");
            mArray.add("de");
            mArray.add("es");
            mArray.add("pt");
            mArray.add("in");
            mArray.add("ja");
            mArray.add("fr");
        } else {
            // For example type "7" with LANGUAGE = {en, ko} gives ["ALL", "en", "ko"].
            List<String> list = Arrays.asList(ApplicationConstants.LANGUAGE);
            if (mType.equals("7")) {
                mArray.add("ALL");
            }
            for(String lang : list) {
                mArray.add(lang);
            }
        }

        mAdapter.addAll(mArray);
        // Copies the just-added rows into the adapter's search backup. Without this, any search
        // text would match nothing and clearing the text would leave the list empty.
        mAdapter.setAddSerachList();
        mAdapter.notifyDataSetChanged();
        // Both views are hidden because the list is already filled at this point.
        empty.setVisibility(View.GONE);
        layout_loading.setVisibility(View.GONE);

    }
}
