/*
 * Fills a given ViewGroup with one inflated view per keyword, taking each text from the
 * item_keywords string array by index and applying the configured font size. Selected keywords get
 * a blue3 frame and white text. setContainSortKeywordList shows only the given keywords and moves
 * the selected ones to the front. setKeywordList shows every keyword and can report clicks. Each
 * call first clears the container.
 */
package app.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.font.FontUtil;
import app.util.LayoutUtils;

import com.dalnolin.postcard.R;

import java.util.Arrays;
import java.util.List;

public class KeywordListAdapter<T> {
    ViewGroup mLayout;
    Context mContext;
    int mRes;
    boolean mDelete;

    int mTextSize = 10;

    public KeywordListAdapter(Context context, ViewGroup layout, int resource, boolean deletable, int fontSize) {
        mRes = resource;
        mLayout = layout;
        mContext = context;
        mDelete = deletable;
        mTextSize = fontSize;
    }

    public ViewGroup getView() {
        return mLayout;
    }

    /**
     * Returns how many entries of keywords also appear in arrayIndex. Each index must be a valid
     * position in item_keywords.
     */
    public int setContainSortKeywordList(List<Integer> keywords, List<Integer> arrayIndex) {
        mLayout.removeAllViews();
        String[] array = mContext.getResources().getStringArray(R.array.item_keywords);
        List<String> keywordList = Arrays.asList(array);

        int sortedCount = 0;
        for (Integer index : keywords) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(mRes, null);
            View frame = view.findViewById(R.id.layout_frame);
            TextView tvKeyword = view.findViewById(R.id.tv_text);
            FontUtil.setFontSize(tvKeyword, mTextSize);
            // 선택된 키워드는 강조 색상으로 맨 앞에 배치
            if (arrayIndex.contains(index)) {
                LayoutUtils.setLayoutColor(mContext, frame,R.color.blue3);
                tvKeyword.setTextColor(LayoutUtils.getColor(mContext, R.color.white));
                // Inserting each selected view at position 0 puts the selected keywords first, but
                // in reverse order. For example, keywords [2, 5, 7] with arrayIndex [5, 7] gives
                // the order 7, 5, 2 and returns 2.
                mLayout.addView(view, 0);
                sortedCount++;
            } else {
                mLayout.addView(view);
            }
            tvKeyword.setText(keywordList.get(index));
        }
        return sortedCount;
    }

    public void setKeywordList(List<Integer> indexArray, OnSelectedListener listner) {
        mLayout.removeAllViews();

        String[] array = mContext.getResources().getStringArray(R.array.item_keywords);
        List<String> keywordList = Arrays.asList(array);
        // 전체 키워드를 보여주고 선택된 키워드는 컬러 처리
        for (int i = 0; i < keywordList.size(); i++) {
            final String word = keywordList.get(i);
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(mRes, null);
            TextView tvKeyword = view.findViewById(R.id.tv_text);
            View frame = view.findViewById(R.id.layout_frame);
            FontUtil.setFontSize(tvKeyword, mTextSize);
            tvKeyword.setText(word);
            // A null indexArray is allowed and leaves every keyword in its default colors.
            if (indexArray != null && indexArray.contains(i)) {
                LayoutUtils.setLayoutColor(mContext, frame,R.color.blue3);
                tvKeyword.setTextColor(LayoutUtils.getColor(mContext, R.color.white));
            }
            mLayout.addView(view);
            final int fi = i;
            // Clicks are wired to the frame, not the whole item view, and report the keyword's
            // position in item_keywords. With a null listener, no click handler is set here.
            if (listner != null) {
                frame.setOnClickListener(v -> {
                    listner.OnSelected(fi, v);
                });
            }
        }
    }

    public interface OnSelectedListener {
        void OnSelected(int index, View view);
    }
}
