package com.torsavo.miasmat.glide;

import android.content.Context;

import com.a.a.d.b.b.f;
import com.a.a.e_2;
import com.a.a.f_2;

public class MiasMatGlideModule implements com.a.a.f.a_2 {

    private static final String CACHE_NAME = "mm_images_cache";
    /**
     * Computed in long and then narrowed. 200,000,000 fits in an int, so the cast loses nothing.
     */
    private static final int DISKCACHE_SIZE = (int) ((200 * 1000L * 1000L));

    @Override public void a(Context context, f_2 builder) {

        builder.a(new f(context, CACHE_NAME, DISKCACHE_SIZE));

        builder.a(com.a.a.d.a_2.PREFER_ARGB_8888);
    }

    @Override public void a(Context context, e_2 glide) {}
}
