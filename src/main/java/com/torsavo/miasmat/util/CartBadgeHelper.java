/*
 * Draws a count badge on a cart icon's badge layer, reusing a BadgeDrawable already in that layer
 * or else creating a new one.
 */
package com.torsavo.miasmat.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.gui.badge.BadgeDrawable;

public class CartBadgeHelper {

    public static void updateCartBadge(Activity activity, LayerDrawable icon, int count) {
        // Reuse the existing badge layer if there is one
        Drawable reusable = icon.findDrawableByLayerId(R.id.mm_shopping_cart_in_tabs_badge);
        BadgeDrawable badge;

        // Any drawable in the layer that is not a BadgeDrawable is replaced rather than reused.
        if (reusable instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reusable;
        } else {
            badge = new BadgeDrawable(activity);
        }

        badge.setCount(activity, count);

        // mutate() comes before the layer swap so that other icons sharing this drawable's state
        // do not change too.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.mm_shopping_cart_in_tabs_badge, badge);
    }

}
