/*
 * Maps a requested image width to a placeholder drawable of matching size, using the same five
 * width buckets that RecipeImageUrlLoader uses for image URLs.
 */
package com.torsavo.miasmat.glide;

import com.torsavo.miasmat.R;

public class PlaceholderResolver {

    private static final int[] WIDTHS = new int[]{240, 480, 800, 1080, 1280};

    public static int getPlaceholderResId(int width) {

        int actualWidth = 0;

        // Picks the smallest bucket at least as wide as the request, e.g. 500 gives 800, 240 gives
        // 240, and 0 or less gives 240.
        for (int i : WIDTHS) {
            if (width <= i) {
                actualWidth = i;
                break;
            }
        }

        // Widths above 1280 leave actualWidth at 0 and fall back to the largest placeholder.
        if (actualWidth == 0 || actualWidth == WIDTHS[4]) {
            return R.drawable.mm_recipe_placeholder_w1280;
        } else if (actualWidth == WIDTHS[3]) {
            return R.drawable.mm_recipe_placeholder_w1080;
        } else if (actualWidth == WIDTHS[2]) {
            return R.drawable.mm_recipe_placeholder_w800;
        } else if (actualWidth == WIDTHS[1]) {
            return R.drawable.mm_recipe_placeholder_w480;
        } else if (actualWidth == WIDTHS[0]) {
            return R.drawable.mm_recipe_placeholder_w240;
        }

        return R.drawable.mm_recipe_placeholder_w1280;
    }
}
