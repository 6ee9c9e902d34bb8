/*
 * Glide module that sets a 10 MB disk cache in a "cache" folder under external cache storage. It
 * also sets an LRU memory cache of one eighth of the maximum heap.
 */
package com.dalnolin.postcard.application;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.ExternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class GlideSetup extends AppGlideModule {
    private final int maxMemory = (int) (Runtime.getRuntime().maxMemory()/1024);
    private final int cacheSize = maxMemory / 8;

    private final int DISK_CACHE_SIZE = 10 * 1024 * 1024; // 10MB

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDiskCache(new ExternalCacheDiskCacheFactory(context, "cache", DISK_CACHE_SIZE));
        builder.setMemoryCache(new LruResourceCache(cacheSize * 1024L));
    }
}
