/*
 * Holds a context, a click listener and a resource ID for adapter subclasses to use, and adds no
 * behaviour of its own to _BaseRecyclerViewAdapter.
 */
package app.recycler;

import android.content.Context;

import app.callback.ItemClickListener;

import com.dalnolin.sdk.widget.list.recyclerview._BaseRecyclerViewAdapter;

public class RecyclerItemAdapter<T extends Object> extends _BaseRecyclerViewAdapter<T> {
    protected Context mContext;
    protected ItemClickListener mListener;
    /**
     * Stored as given; nothing in this class reads it.
     */
    protected int mRes;

    public RecyclerItemAdapter(Context context, int res, ItemClickListener listener) {
        super(context);

        this.mContext = context;
        this.mListener = listener;
        this.mRes = res;
    }
}
