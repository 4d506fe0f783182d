/*
 * Keeps a shopping list built from recipes: one section per recipe, ordered by a comparator with
 * an ascending flag, followed by the user-defined section held by the base class.
 * sectionIndexByRecipe maps each recipe id to its section's index. sortSections rebuilds that map
 * after every build or add, while removeRecipe shifts it in place. Adding, removing or changing
 * servings returns the flat row positions of the affected section for view updates, and getItem
 * maps a flat position back to a section row. The map and the sort flag are saved in a Bundle on
 * top of the base class's keys.
 */
package com.torsavo.miasmat.dao.shoppinglist;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseIntArray;

import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.IngredientsInRecipe;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.database.RecipeTable;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListItem;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListNoRecipesSelected;
import com.torsavo.miasmat.gui.fragments.shoppinglist.UserDefinedShoppingListItem;
import com.torsavo.miasmat.util.RecipeSharer;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A shopping list for organising multiple recipes
 */

public class RecipeShoppingList extends ShoppingListBase {

    private static final String TAG = RecipeShoppingList.class.getSimpleName();
    /**
     * Maps a recipe id to its index in sections; every lookup relies on it matching the current
     * order of sections.
     */
    private SparseIntArray sectionIndexByRecipe;
    /**
     * Handed to RecipeSectionComparator on every sort and saved under "resema2".
     */
    private boolean sortAscending;

    /**
     * Copying a list shares its recipe data and rebuilds the sections from it. With no list, the
     * base class's empty defaults stand and only the index map is created.
     */
    public RecipeShoppingList(ShoppingListBase list, boolean ascending, ShoppingListManager listener) {
        super(list, listener);
        sortAscending = ascending;
        if (list != null) {
            buildSections();
        } else {
            sectionIndexByRecipe = new SparseIntArray(10);
        }
    }

    /**
     * The superclass constructor calls restoreState, so it runs before this class's field
     * initializers; the fields restoreState sets therefore have none.
     */
    public RecipeShoppingList(Bundle state, ShoppingListManager listener) {
        super(state, listener);
    }

    @Override
    public void restoreState(Bundle state) {
        super.restoreState(state);
        // Recipe ids and section indices are stored as parallel arrays. The sort flag is always
        // written, so it is read back either way.
        sortAscending = state.getBoolean("resema2", true);
        int[] recipeIds = state.getIntArray("resema0");
        int[] indices = state.getIntArray("resema1");
        // saveState skips both arrays when the map is empty, so absent keys mean an empty map.
        if (recipeIds == null || indices == null) {
            sectionIndexByRecipe = new SparseIntArray(10);
        } else {
            sectionIndexByRecipe = new SparseIntArray(recipeIds.length);
            for (int i = 0; i < recipeIds.length; ++i) {
                // Keys arrive in the ascending order that SparseIntArray.keyAt produced on save,
                // which is the order append handles fastest.
                sectionIndexByRecipe.append(recipeIds[i], indices[i]);
            }
        }
    }

    @Override
    public void saveState(Bundle state) {
        super.saveState(state);
        state.putBoolean("resema2", sortAscending);
        if (sectionIndexByRecipe == null || sectionIndexByRecipe.size() == 0) {
            return;
        }
        int[] recipeIds = new int[sectionIndexByRecipe.size()];
        int[] indices = new int[sectionIndexByRecipe.size()];
        for (int i = 0; i < sectionIndexByRecipe.size(); ++i) {
            // Key and value go to slot i of the two arrays, so restoreState can pair them by
            // position.
            int key = recipeIds[i] = sectionIndexByRecipe.keyAt(i);
            indices[i] = sectionIndexByRecipe.get(key);
        }
        state.putIntArray("resema0", recipeIds);
        state.putIntArray("resema1", indices);
    }

    /**
     * sectionRowCount is the number of rows across recipe sections. itemCount counts ingredients
     * plus active user items, and checkedCount counts checked ingredients plus selected user
     * items.
     */
    public void buildSections() {
        // Starts over: previous sections, index entries and counts are discarded.
        sections = new ArrayList<>(recipes.size());
        sectionIndexByRecipe = new SparseIntArray(recipes.size() * 2);
        sectionRowCount = 0;
        itemCount = 0;
        checkedCount = 0;
        for (Integer id : recipes.keySet()) {
            // A recipe with no ingredients entry gets no section and adds nothing to the counts,
            // though it stays in recipes.
            IngredientsInRecipe ingr = ingredientsByRecipe.get(id);
            // An id missing from quantities gives 0 servings.
            int quantity = quantities.get(id, 0);
            if (ingr != null) {
                RecipeSection section = new RecipeSection(ingr, quantity, listener);
                sections.add(section);
                sectionRowCount += section.getItemCount();
                itemCount += ingr.getIngredientCount();
                checkedCount += ingr.countChecked();
            }
        }
        // count user defined items at the end of the list after recipes
        ArrayList<UserDefinedShoppingListItem> items = userSection.getItems();
        for (int i = 0; i < items.size(); ++i) {
            UserDefinedShoppingListItem item = items.get(i);
            if (item.isActive()) {
                ++itemCount;
            }
            if (item.isSelected()) {
                ++checkedCount;
            }
        }
        // Sorting also fills sectionIndexByRecipe, which stays empty until this call.
        sortSections();
    }

    /**
     * Linear search by recipe id; returns null when no section matches.
     */
    public RecipeSection findSection(int recipeId) {
        for (BaseSection s : sections) {
            RecipeSection section = (RecipeSection) s;
            if (section.getRecipeId() == recipeId) {
                return section;
            }
        }
        return null;
    }

    @Override
    public int[] addRecipe(Context context, Recipe recipe, int servings) {
        int[] result;
        // quantities.get gives 0 for an absent id, so a recipe counts as new when it has no stored
        // servings. For a recipe already listed, servings is added to its count through
        // changeServings.
        if (quantities.get(recipe.getId()) != 0) {
            // recipe already present in shopping list
            result = changeServings(recipe, servings);
        } else {
            IngredientsInRecipe ingredients = RecipeTable.queryIngredients(context, recipe.getId());
            // A recipe without ingredients gets no section and is not listed.
            if (ingredients == null) {
                return new int[0];
            }
            recipes.put(recipe.getId(), recipe);
            quantities.put(recipe.getId(), servings);
            ingredientsByRecipe.put(recipe.getId(), ingredients);
            RecipeSection section = new RecipeSection(ingredients, servings, listener);
            sections.add(section);
            itemCount = ingredients.getIngredientCount() + itemCount;
            sectionRowCount += section.getItemCount();
            // The new section is sorted in first, since its index, and so the returned positions,
            // depend on the order.
            sortSections();
            result = getSectionItemIndices(recipe);
        }
        return result;
    }

    @Override
    public int[] removeRecipe(Recipe recipe) {
        // -1 marks a recipe without a section.
        int sectionIndex = sectionIndexByRecipe.get(recipe.getId(), -1);
        int[] result;
        if (sectionIndex == -1) {
            // Section is not present in shopping list
            result = new int[0];
        } else {
            int recipeId = recipe.getId();
            // Each section after the removed one moves up one place, so its index drops by one.
            // append on an existing key falls back to put and replaces the value. Example: A=0,
            // B=1, C=2; removing B gives C=1.
            for (int i = 0; i < sectionIndexByRecipe.size(); ++i) {
                int key = sectionIndexByRecipe.keyAt(i);
                if (sectionIndexByRecipe.get(key) > sectionIndex) {
                    sectionIndexByRecipe.append(key, sectionIndexByRecipe.get(key) - 1);
                }
            }
            // Taken before the section and the recipe leave the lists, because
            // getSectionItemIndices needs both. The removed recipe's own index was not shifted.
            result = getSectionItemIndices(recipe);
            sectionRowCount -= sections.get(sectionIndex).getItemCount();
            // The removed recipe's ingredients, and those of them checked, leave the counts too.
            IngredientsInRecipe ingr = ingredientsByRecipe.get(recipeId);
            itemCount -= ingr.getIngredientCount();
            checkedCount -= ingr.countChecked();
            sections.remove(sectionIndex);
            // All four structures drop the recipe, so they stay keyed by the same ids.
            sectionIndexByRecipe.delete(recipeId);
            recipes.remove(Integer.valueOf(recipeId));
            ingredientsByRecipe.remove(Integer.valueOf(recipeId));
            quantities.delete(recipeId);
        }
        return result;
    }

    @Override
    public int[] changeServings(Recipe recipe, int servings) {
        int index = sectionIndexByRecipe.get(recipe.getId());
        RecipeSection section = (RecipeSection) sections.get(index);
        // If the adjustment leaves no servings, remove the recipe
        int[] result;
        // servings is a change, not a total. Example: 2 servings plus -2 gives 0, so the recipe is
        // removed; plus -1 leaves 1 serving in both the section and quantities.
        if (section.getServings() + servings <= 0) {
            result = removeRecipe(recipe);
        } else {
            section.addServings(servings);
            quantities.put(recipe.getId(), quantities.get(recipe.getId()) + servings);
            result = getSectionItemIndices(recipe);
        }
        return result;
    }

    @Override
    public int[] removeRecipeById(int recipeId) {
        // An unknown id returns an empty array, as removeRecipe does for a recipe without a
        // section.
        Recipe recipe = recipes.get(recipeId);
        int[] result;
        if (recipe == null) {
            result = new int[0];
        } else {
            result = removeRecipe(recipe);
        }
        return result;
    }

    @Override
    public ShoppingListItem getItem(int position) {
        // Flat positions run through the recipe sections in order, then the user section. With no
        // recipe rows, position 0 is a placeholder for no selected recipes and the user section
        // begins at 1.
        if (position != 0 || sectionRowCount != 0) {
            int sectionIndex = 0;
            int sectionStart = 0;
            // With no recipe rows the loop is skipped, and the user index below drops by one more
            // for the placeholder. Otherwise, for example, 7 recipe rows and position 9 give user
            // row 2.
            while (sectionStart < sectionRowCount) {
                RecipeSection section = (RecipeSection) sections.get(sectionIndex);
                int sectionEnd = section.getItemCount() + sectionStart - 1;
                if (position <= sectionEnd) {
                    // position - sectionEnd + count - 1 equals position - sectionStart. Example:
                    // with sections of 3 and 4 rows, position 5 falls past the first (ends at 2)
                    // into the second (3 to 6), giving row 2 of the second.
                    return section.getItem(position - sectionEnd + section.getItemCount() - 1);
                }
                sectionStart += section.getItemCount();
                sectionIndex++;
            }
            // positions after the recipe sections belong to the user defined section
            return getUserItemAt(sectionRowCount == 0 ? position - sectionRowCount - 1 : position - sectionRowCount);
        }
        return new ShoppingListNoRecipesSelected();
    }

    @Override
    public float getIngredientAmount(Ingredient ingredient) {
        // Scales the ingredient's quantity from its recipe's portions to the listed servings: 3
        // servings of a 400-unit, 4-portion ingredient give 3 * 400 / 4 = 300. A recipe not in
        // quantities gives 0.
        return quantities.get(ingredient.getRecipeId()) * ingredient.getQuantity()
                / ingredient.getPortions();
    }

    @Override
    public String getListName() {
        return "";
    }

    @Override
    public void checkAll() {
        // The base class selects the user items and sets checkedCount to itemCount; the loop then
        // selects the items in each recipe section.
        super.checkAll();
        if (sections != null) {
            for (BaseSection bs : sections) {
                bs.selectAll();
            }
        }
    }

    @Override
    public void uncheckAll() {
        super.uncheckAll();
        if (sections != null) {
            for (BaseSection bs : sections) {
                bs.deselectAll();
            }
        }
    }

    @Override
    public void selectIngredient(int recipeId, int ingredientId, String groupName) {
        // check the recipe's ingredients with the given id, matching the group name when one is given
        int sectionIndex = sectionIndexByRecipe.get(recipeId);
        RecipeSection section = (RecipeSection) sections.get(sectionIndex);
        for (int j = 0; j < section.getItemCount(); ++j) {
            ShoppingListItem item = section.getItem(j);
            if (!(item instanceof Ingredient)) {
                continue;
            }
            Ingredient ingredient = (Ingredient) item;
            // An ingredient already selected is not counted again.
            if (ingredientId == ingredient.getIngredientId() && !ingredient.isChecked()) {
                // With no group name, every unchecked ingredient with this id in the section is
                // checked. Otherwise only one whose group name is exactly equal is checked.
                if (groupName == null || groupName.isEmpty()) {
                    ingredient.select();
                    ++checkedCount;
                } else {
                    int comparison = groupName.compareTo(ingredient.getGroupName());
                    if (comparison == 0) {
                        ingredient.select();
                        ++checkedCount;
                    }
                }
            }
        }
    }

    private void sortSections() {
        Collections.sort(sections, new RecipeSectionComparator(sortAscending));
        // Cleared first so ids of removed recipes leave no stale entries; the loop then gives
        // every section its new index.
        sectionIndexByRecipe.clear();
        for (int i = 0; i < sections.size(); ++i) {
            RecipeSection section = (RecipeSection) sections.get(i);
            sectionIndexByRecipe.put(section.getRecipeId(), i);
        }
    }

    private int[] getSectionItemIndices(Recipe recipe) {
        int[] result;
        if (!containsRecipe(recipe)) {
            return new int[0];
        }
        int index = sectionIndexByRecipe.get(recipe.getId());
        RecipeSection section = (RecipeSection) sections.get(index);
        int itemIndex = 0;
        // The start is the sum of the rows of all earlier sections. Example: earlier sections of 3
        // and 4 rows and a 5-row section give positions 7 to 11.
        for (int i = 0; i < index; ++i) {
            BaseSection s = sections.get(i);
            itemIndex += s.getItemCount();
        }
        result = new int[section.getItemCount()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = itemIndex + i;
        }
        return result;
    }

    /**
     * Builds the shareable text of the list, or returns null when no item was added.
     */
    @Override
    public String buildShareText(boolean withAmounts) {
        Activity activity = listener.getActivity();
        int[] recipeIds = new int[sections.size()];
        for (int i = 0; i < sections.size(); ++i) {
            RecipeSection section = (RecipeSection) sections.get(i);
            recipeIds[i] = section.getRecipeId();
        }
        // Recipes are loaded by the ids of the current sections and passed to each appendItem
        // call; this local list hides the recipes field.
        ArrayList<Recipe> recipes = RecipeTable.queryByIds(listener.getActivity(), recipeIds);
        StringBuilder sb = new StringBuilder();
        sb.append(RecipeSharer.getHeader(activity, withAmounts, listener.getMode()));
        RecipeSharer.appendSeparator(sb, withAmounts);
        boolean anythingAdded = false;

        // recipe sections
        for (BaseSection bs : sections) {
            // A section is written out only when isAllSelected() is false.
            if (!bs.isAllSelected()) {
                for (int i = 0; i < bs.getItemCount(); ++i) {
                    ShoppingListItem item = bs.getItem(i);
                    anythingAdded |= RecipeSharer.appendItem(listener, sb, withAmounts, item, bs, recipes);
                }
            }
        }

        // add user-defined items at the end of the list
        if (!userSection.isEmpty() && !userSection.isAllSelected()) {
            // getItem(0) is the header, so this covers the header and every item but the last, the
            // same items hasUnselectedItems checks.
            for (int i = 0; i < userSection.getItemCount() - 1; ++i) {
                ShoppingListItem item = userSection.getItem(i);
                anythingAdded |= RecipeSharer.appendItem(listener, sb, withAmounts, item, userSection, recipes);
            }
        }
        // A list with nothing appended returns null rather than text with only a header.
        if (!anythingAdded) {
            return null;
        }
        RecipeSharer.appendSeparator(sb, withAmounts);
        sb.append(RecipeSharer.getFooter(activity, withAmounts));
        return sb.toString();
    }

}
