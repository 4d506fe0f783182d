package com.torsavo.miasmat.dao;

/**
 * Source of a sorted list of recipes.
 */
public interface RecipeSource {

    /**
     * @param position  Index of the Recipe in the current order
     * @return          The Recipe at position, or null when no recipes are available
     */
    Recipe getRecipe(int position);

    /**
     * @return Number of recipes in this collection.
     */
    int getRecipeCount();

    /**
     * @return Number of rows provided by this source.
     */
    int getItemCount();
}
