/*
 * Base for ad loaders, holding a context and defining the LoadListener callback type.
 */
package app.ads;

import android.content.Context;

public abstract class AdProvider<T> {

    protected Context mContext;

    public interface LoadListener<T> {
        void OnLoaded(T ad);
    }

    public abstract void release();
}
