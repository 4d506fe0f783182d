package com.torsavo.miasmat.dao.shoppinglist;

import android.content.Context;

import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListItem;

/**
 * Contract for one shopping list. Changes return the positions of the rows they touch, or null
 * when the whole list changed.
 */
public interface ShoppingListSource {

    String getListName();

    ShoppingListItem getItem(int position);

    float getIngredientAmount(Ingredient ingredient);

    String buildShareText(boolean withAmounts);

    int[] removeRecipe(Recipe recipe);

    int[] removeRecipeById(int recipeId);

    int[] changeServings(Recipe recipe, int servings);

    int[] addRecipe(Context context, Recipe recipe, int servings);

    void selectIngredient(int recipeId, int ingredientId, String groupName);
}
