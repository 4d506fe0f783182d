/*
 * Holds the data shared by shopping list kinds: recipes, their ingredients and their servings
 * keyed by recipe id, the sections built from them, one user-defined section and three counters.
 * sectionRowCount counts recipe-section rows, itemCount the items that count toward completion,
 * and checkedCount those checked. incrementChecked reports completion when the last two meet.
 * Subclasses build sections, while this class manages user items, check counts and saving to and
 * restoring from a Bundle.
 */
package com.torsavo.miasmat.dao.shoppinglist;

import android.os.Bundle;
import android.util.SparseIntArray;

import com.torsavo.miasmat.activities.TrackedScreen;
import com.torsavo.miasmat.analytics.AnalyticsEvents;
import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.IngredientsInRecipe;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListItem;
import com.torsavo.miasmat.gui.fragments.shoppinglist.UserDefinedShoppingListItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An abstract {@link ShoppingListSource} implementation for organizing shopping list items
 */

public abstract class ShoppingListBase implements ShoppingListSource {

    private static final String TAG = ShoppingListBase.class.getSimpleName();
    protected HashMap<Integer, Recipe> recipes;
    protected HashMap<Integer, IngredientsInRecipe> ingredientsByRecipe;
    protected SparseIntArray quantities;
    protected ArrayList<BaseSection> sections;
    protected UserDefinedSection userSection;
    protected ShoppingListManager listener;
    protected int sectionRowCount;
    protected int itemCount;
    protected int checkedCount;

    /**
     * Copying shares the source's maps and user section objects rather than copying them. sections
     * stays null for the subclass to build, and itemCount and checkedCount start at 0.
     */
    public ShoppingListBase(ShoppingListBase source, ShoppingListManager listener) {
        this.listener = listener;
        if (source == null) {
            initDefaults();
        } else {
            this.recipes = source.getRecipes();
            this.ingredientsByRecipe = source.getIngredientsByRecipe();
            this.quantities = source.getQuantities();
            this.sectionRowCount = source.getTotalCount();
            userSection = source.getUserSection();
        }
    }

    public ShoppingListBase(Bundle state, ShoppingListManager listener) {
        this.listener = listener;
        restoreState(state);
        // A section read from a Parcel has no listener, so one is attached here.
        userSection.setListener(listener);
    }

    private void initDefaults() {
        recipes = new HashMap<>(10);
        ingredientsByRecipe = new HashMap<>(10);
        quantities = new SparseIntArray(10);
        sections = new ArrayList<>(10);
        sectionRowCount = 0;
        itemCount = 0;
        checkedCount = 0;
        // An existing user section, such as one restoreState just read, is kept.
        if (userSection == null) {
            userSection = new UserDefinedSection(listener);
        }
    }

    public ShoppingListItem getUserItemAt(int position) {
        return userSection.getItem(position);
    }

    /**
     * itemCount rises on every call, but an item is added only for the last row. Example: 5 recipe
     * rows and 3 user rows give a total of 8, so only position 7 appends.
     */
    public void addUserItem(int position) {
        ++itemCount;
        if (position == getTotalCount() - 1) {
            userSection.addItem(new UserDefinedShoppingListItem(listener));
            listener.onUserItemAppended();
        }
    }

    public void removeUserItem(int position) {
        int sectionRows = 0;
        for (BaseSection bs : sections) {
            sectionRows += bs.getItemCount();
        }
        // The user section starts right after the recipe rows, or at 1 behind the placeholder row
        // when there are none. Example: 7 recipe rows and position 9 give section row 2, which is
        // items[1].
        int userSectionStart = sectionRows == 0 ? 1 : sectionRows;
        UserDefinedShoppingListItem item = (UserDefinedShoppingListItem) userSection.getItem(position - userSectionStart);

        if (item.isSelected()) {
            --checkedCount;
        }
        --itemCount;
        userSection.removeItem(position - userSectionStart);
        listener.onItemRemoved(position);
        // Renumbering after the removal refreshes the user rows whose positions moved up.
        userSection.renumber();
    }

    /**
     * Writes the shopping list state into the given bundle.
     * @param bundle the bundle that receives the state
     */
    public void saveState(Bundle bundle) {
        // The user section is always saved, the rest only when recipes exist; restoreState checks
        // "shlisec0" to tell the two cases apart.
        bundle.putParcelable("shlisec8", userSection);
        if (recipes == null || recipes.size() == 0) {
            return;
        }
        bundle.putInt("shlisec5", sectionRowCount);
        bundle.putInt("shlisec6", itemCount);
        bundle.putInt("shlisec7", checkedCount);

        // quantities are stored as parallel arrays of recipe ids and values
        int[] recipeIds = new int[quantities.size()];
        int[] quantityValues = new int[quantities.size()];
        for (int i = 0; i < quantities.size(); ++i) {
            int key = recipeIds[i] = quantities.keyAt(i);
            quantityValues[i] = quantities.get(key);
        }

        bundle.putIntArray("shlisec2", recipeIds);
        bundle.putIntArray("shlisec3", quantityValues);
        bundle.putSerializable("shlisec0", recipes);
        bundle.putSerializable("shlisec1", ingredientsByRecipe);
        bundle.putSerializable("shlisec4", sections);
    }

    public void restoreState(Bundle bundle) {
        userSection = bundle.getParcelable("shlisec8");
        recipes = (HashMap<Integer, Recipe>) bundle.getSerializable("shlisec0");
        // Without saved recipes the defaults apply, keeping the user section just read.
        if (recipes == null) {
            initDefaults();
        } else {
            sectionRowCount = bundle.getInt("shlisec5");
            itemCount = bundle.getInt("shlisec6");
            checkedCount = bundle.getInt("shlisec7");

            // quantities are stored as parallel arrays of recipe ids and values
            int[] recipeIds = bundle.getIntArray("shlisec2");
            // These arrays are saved whenever recipes are, so both are present here.
            int[] quantityValues = bundle.getIntArray("shlisec3");
            quantities = new SparseIntArray(recipeIds.length);
            for (int i = 0; i < recipeIds.length; ++i) {
                quantities.put(recipeIds[i], quantityValues[i]);
            }

            ingredientsByRecipe = (HashMap<Integer, IngredientsInRecipe>) bundle.getSerializable("shlisec1");
            sections = (ArrayList<BaseSection>) bundle.getSerializable("shlisec4");
        }
    }

    /**
     * Takes the list itself. Only active items add to itemCount.
     */
    public void setUserItems(ArrayList<UserDefinedShoppingListItem> items) {
        if (userSection == null) {
            userSection = new UserDefinedSection(listener);
        }
        // Replaces the section's items with this list and attaches the listener to each.
        userSection.setItems(items, listener);
        for (UserDefinedShoppingListItem item : items) {
            if (item.isActive()) {
                ++itemCount;
            }
        }
    }

    public void checkAll() {
        userSection.selectAll();
        // Treats every counted item as now checked; subclasses select their own sections.
        checkedCount = itemCount;
    }

    public void uncheckAll() {
        userSection.deselectAll();
        checkedCount = 0;
    }

    /**
     * Empty only when every section and the user section report empty.
     */
    public boolean isEmpty() {
        for (BaseSection bs : sections) {
            if (!bs.isEmpty()) {
                return false;
            }
        }
        return userSection.isEmpty();
    }

    public HashMap<Integer, Recipe> getRecipes() {
        return recipes;
    }

    public ArrayList<UserDefinedShoppingListItem> getUserItems() {
        return userSection.getItems();
    }

    public HashMap<Integer, IngredientsInRecipe> getIngredientsByRecipe() {
        return ingredientsByRecipe;
    }

    public UserDefinedSection getUserSection() {
        return userSection;
    }

    public SparseIntArray getQuantities() {
        return quantities;
    }

    public ShoppingListManager getListener() {
        return listener;
    }

    public boolean containsRecipe(Recipe recipe) {
        return hasRecipe(recipe.getId());
    }

    public boolean hasRecipe(int id) {
        // A recipe counts as present when its map value is non-null.
        return recipes.get(id) != null;
    }

    public int getRecipeQuantity(Recipe recipe, int defaultValue) {
        return getQuantityOr(recipe.getId(), defaultValue);
    }

    public int getQuantityOr(int recipeId, int defaultValue) {
        return quantities.get(recipeId, defaultValue);
    }

    /**
     * @return the rows of the recipe sections (or one placeholder row when there are none)
     *         plus the rows of the user defined section
     */
    public int getTotalCount() {
        // Example: 0 recipe rows and 3 user rows give 4; 7 recipe rows and 3 user rows give 10.
        return sectionRowCount == 0 ? userSection.getItemCount() + 1 : sectionRowCount + userSection.getItemCount();
    }

    public void incrementChecked(TrackedScreen activity, ShoppingListManager.ListMode mode) {
        ++checkedCount;
        // Fires only when checkedCount reaches itemCount exactly, and again each time it returns
        // there after an uncheck.
        if (checkedCount == itemCount) {
            // all items checked
            refreshListener();
            AnalyticsEvents.sendShoppingListCompleted(activity, mode);
        }
    }

    public synchronized void onIngredientRemoved(Ingredient ingredient) {
        // Only a checked ingredient lowers checkedCount when it is removed.
        if (ingredient.isChecked()) {
            decrementChecked();
        }
    }

    public void decrementChecked() {
        --checkedCount;
    }

    public void refreshListener() {
        listener.onResume();
    }

}
