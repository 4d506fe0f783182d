package com.torsavo.miasmat.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;

/**
 * Tinted icons. The drawables are mutated first, so one icon can show in two colours at once.
 */
public class ColoredDrawables {

    /**
     * @return A mutated copy of the drawable drawableResId, tinted with the colour colorResId
     */
    public static Drawable getColoredDrawable(Context context, int drawableResId, int colorResId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId).mutate();
        drawable.setColorFilter(ContextCompat.getColor(context, colorResId), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Tints the layer layerId of layerDrawable with the colour colorResId.
     *
     * @return The same (mutated) LayerDrawable
     */
    public static LayerDrawable tintLayer(Context context, LayerDrawable layerDrawable, int layerId, int colorResId) {
        layerDrawable.mutate();
        layerDrawable.findDrawableByLayerId(layerId)
                .setColorFilter(ContextCompat.getColor(context, colorResId), PorterDuff.Mode.SRC_IN);
        return layerDrawable;
    }
}
