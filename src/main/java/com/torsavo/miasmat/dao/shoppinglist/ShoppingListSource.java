package com.torsavo.miasmat.dao.shoppinglist;

import android.content.Context;

import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListItem;

/**
 * Contract for one shopping list. Lookups use int ids, and ingredient queries return id arrays
 * rather than objects.
 */
public interface ShoppingListSource {

    String getListName();

    ShoppingListItem getItemById(int id);

    float getIngredientAmount(Ingredient ingredient);

    String describeSortOrder(boolean orderedByRecipe);

    int[] getRecipeIngredientIds(Recipe recipe);

    int[] getIngredientIdsForRecipe(int id);

    int[] getRecipeIngredientIdsForCount(Recipe recipe, int count);

    int[] getScaledIngredientIds(Context context, Recipe recipe, int count);

    void renameItem(int itemId, int selectedRecipeCount, String itemName);
}
