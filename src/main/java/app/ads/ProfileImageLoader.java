/*
 * Loads profile pictures and postcard photos into ImageViews through Glide. Profile loads first
 * check a static map from exact profile URLs to bundled drawables, and load the drawable instead
 * of the URL when one matches. Every profile load shows a loading placeholder, falls back to a
 * round or square none image, uses full disk caching and can crop to a circle. Postcard loads let
 * the caller turn caching off and choose between center crop and fit center.
 */
package app.ads;

import android.widget.ImageView;

import app.network.ImageUploader;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.dalnolin.postcard.R;

import java.util.HashMap;

public class ProfileImageLoader {

    /**
     * Filled once in the static block. A lookup only succeeds when the whole URL, including its
     * query part, matches a key exactly.
     */
    private static HashMap<String, Integer> mMapID = new HashMap<String, Integer>();

    static {
        final String path = ImageUploader.StorageUrls.FS_PROFILE;
        mMapID.put(path+ "59f8c5a539f5df3aa42515e4?alt=media", R.drawable.p1);
        mMapID.put(path+ "59f8c5a539f5df3aa42515e5?alt=media", R.drawable.p2);
        mMapID.put(path+ "59f8c5a539f5df3aa42515e6?alt=media", R.drawable.p3);
        mMapID.put(path+ "59f8c5a539f5df3aa4251510?alt=media", R.drawable.p4);
        mMapID.put(path+ "59f8c5a539f5df3aa4251511?alt=media", R.drawable.p5);
        mMapID.put(path+ "59f8c5a539f5df3aa4251512?alt=media", R.drawable.p6);
        mMapID.put(path+ "59f8c5a539f5df3aa4251513?alt=media", R.drawable.p7);
        mMapID.put(path+ "59f8c5a539f5df3aa4251514?alt=media", R.drawable.p8);
        mMapID.put(path+ "59f8c5a539f5df3aa4251515?alt=media", R.drawable.p9);
        mMapID.put(path+ "59f8c5a539f5df3aa4251516?alt=media", R.drawable.p10);
    }

    public static void profileThumnail(RequestManager rm, String url, ImageView iv) {
        profileThumnail(rm, url, iv, false);
    }

    public static void profileThumnail(RequestManager rm, String url, ImageView iv, boolean round) {
        RequestOptions option = new RequestOptions()
                .placeholder(R.drawable.profile_loading)
                .error(round ? R.drawable.img_profile_none_round : R.drawable.img_profile_none)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        // circleCrop is added to the options here, and the same round flag picks the round error
        // image above.
        if (round) {
            option = option.circleCrop();
        }
        // A matching URL loads the local drawable id instead of the network address, so those ten
        // pictures come from the app's own resources.
        if (mMapID.containsKey(url)) {
            rm.load(mMapID.get(url))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(option)
                    .into(iv);
        } else {
            rm.load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(option)
                    .into(iv);
        }
    }

    public static void profileThumnailSmall(RequestManager rm, String url, ImageView iv) {
        profileThumnailSmall(rm, url, iv, false);
    }

    /**
     * Same as profileThumnail, but it requests a 100 by 100 pixel image and asks Glide for a
     * half-size thumbnail first.
     */
    public static void profileThumnailSmall(RequestManager rm, String url, ImageView iv, boolean round) {
        RequestOptions option = new RequestOptions()
                .placeholder(R.drawable.profile_loading)
                .error(round ? R.drawable.img_profile_none_round : R.drawable.img_profile_none)
                .override(100)
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        if (round) {
            option = option.circleCrop();
        }
        if (mMapID.containsKey(url)) {
            rm.load(mMapID.get(url))
                    .thumbnail(0.5f)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(option)
                    .into(iv);
        } else {
            rm.load(url)
                    .thumbnail(0.5f)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(option)
                    .into(iv);
        }
    }

    public static void setPostcardPhoto(RequestManager rm, ImageView iv, String url, boolean cache) {
        setPostcardPhoto(rm, iv, url, cache, false);
    }

    public static void setPostcardPhoto(RequestManager rm, ImageView iv, String url, boolean cache, boolean isCenterCrop) {
        RequestOptions option = new RequestOptions()
                .placeholder(R.drawable.post_loading)
                .error(R.drawable.xml_ptn_birds);
        // With cache false, both the memory and disk caches are skipped, so each call fetches the
        // URL again. With cache true, Glide may reuse any cached copy.
        if (cache) {
            option = option
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
        } else {
            option = option
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
        }

        // centerCrop fills the view and cuts off the overflow, while fitCenter shows the whole
        // image inside the view.
        if (isCenterCrop) {
            option = option.centerCrop();
        } else {
            option = option.fitCenter();
        }

        rm.load(url)
                .apply(option)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(iv);
    }
}
