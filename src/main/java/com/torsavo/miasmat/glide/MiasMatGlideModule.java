/*
 * Glide module that sets app-wide loading options, a bounded disk cache and a decode format; it
 * registers no extra components.
 */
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
     * 200,000,000 bytes, a decimal limit for the cache kept in the app's internal cache directory.
     */
    private static final int DISKCACHE_SIZE = 200 * 1000 * 1000;

    @Override public void applyOptions(Context context, GlideBuilder builder) {

        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, CACHE_NAME, DISKCACHE_SIZE));

        // ARGB_8888 keeps full colour with alpha at four bytes per pixel.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override public void registerComponents(Context context, Glide glide) {}
}
