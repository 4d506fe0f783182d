/*
 * Glide URL loader that turns a Recipe model and a target size into a server image URL, rounding
 * the width up to one of five fixed widths; the height plays no part in the choice.
 */
package com.torsavo.miasmat.glide;

import android.content.Context;

import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.network.ServerApi;

public class RecipeImageUrlLoader extends com.bumptech.glide.load.model.stream.BaseGlideUrlLoader {

    private static final int[] WIDTHS = new int[]{240, 480, 800, 1080, 1280};

    @Override protected String getUrl(Object model, int width, int height) {
        return getImageUrl((Recipe) model, width, height);
    }

    public RecipeImageUrlLoader(Context context) {
        super(context);
    }

    protected String getImageUrl(Recipe model, int width, int height) {

        int actualWidth = 0;

        // The smallest width at least as large as the request wins, e.g. 1000 gives 1080.
        for (int i : WIDTHS) {
            if (width <= i) {
                actualWidth = i;
                break;
            }
        }

        // Wider requests, e.g. 2000, use the largest width, 1280.
        if (actualWidth == 0) {
            actualWidth = WIDTHS[WIDTHS.length - 1];
        }

        return ServerApi.getRecipeImageUrl(model.getId(), actualWidth);
    }
}
