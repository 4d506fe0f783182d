package com.torsavo.miasmat.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;

public class MiasMatGlideModule implements GlideModule {

    private static final String CACHE_NAME = "mm_images_cache";
    /**
     * Computed in long and then narrowed. 200,000,000 fits in an int, so the cast loses nothing.
     */
    private static final int DISKCACHE_SIZE = (int) ((200 * 1000L * 1000L));

    @Override public void applyOptions(Context context, GlideBuilder builder) {

        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, CACHE_NAME, DISKCACHE_SIZE));

        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override public void registerComponents(Context context, Glide glide) {}
}
