/*
 * Holds a filtered set of recipes and serves them to the recipe list page in one of four orders.
 * setRecipes indexes the recipes by ID and builds two ID arrays: one sorted by name and one kept
 * in input order, which serves as the newest-first date order. It then builds a map from recipe ID
 * to list position and tells the page fragment to refresh and scroll to the top. getRecipe reads
 * the array for the current order, walking it backwards for the two reversed orders, and looks the
 * recipe up by ID. setSortOrder rebuilds the position map that notifyRecipeChanged uses, and
 * saveState and restoreState carry all of this state through a Bundle.
 */
package com.torsavo.miasmat.dao;

import android.os.Bundle;
import android.util.SparseIntArray;

import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.gui.fragments.filteredrecipes.FilteredRecipesFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class FilteredRecipeList implements RecipeSource {

    public enum SortOrder {
        RECIPE_NAME_ASC,
        RECIPE_NAME_DESC,
        POST_DATE_DESC,
        POST_DATE_ASC
    }

    private MiasMatActivity activity;

    /**
     * Lookup by recipe ID. It is null until setRecipes or restoreState runs, and getRecipeCount
     * reports that as zero recipes.
     */
    private HashMap<Integer, Recipe> recipesById = null;

    /**
     * Both arrays hold one recipe ID per slot, in ascending name order and in input order. The
     * ascending and descending variants of each sort share one array and differ only in the
     * direction it is read.
     */
    private int[] nameSortIds = null;
    private int[] dateSortIds = null;
    /**
     * Maps recipe ID to its index among the recipe rows in the current order; the header offset is
     * not added.
     */
    private SparseIntArray positionById = null;
    private SortOrder sortOrder = SortOrder.POST_DATE_DESC; // default sorting

    /** The number of header rows in the list. */
    private int headerCount;

    public FilteredRecipeList(MiasMatActivity activity, int headerCount) {
        this.activity = activity;
        this.headerCount = headerCount;
    }

    /**
     * A null list empties the recipe index and both ID arrays, so the list shows zero recipes. In
     * either case the page is refreshed and scrolled to the top.
     */
    public void setRecipes(ArrayList<Recipe> filteredRecipes) {
        if (filteredRecipes == null) {
            recipesById = new HashMap<Integer, Recipe>(0);
            nameSortIds = new int[0];
            dateSortIds = new int[0];
        } else {
            // Order matters: both sort builders run only once recipesById is set, and
            // buildPositions reads the arrays they produce.
            indexRecipes(filteredRecipes);
            buildNameSort(filteredRecipes);
            buildDateSort(filteredRecipes);
            buildPositions();
        }
        notifyFragment(true);
    }

    /**
     * Changes the flag on the stored Recipe object only; the list is not refreshed here.
     */
    public void setFavorite(int recipeId, boolean isFavorite) {
        Recipe recipe = recipesById.get(recipeId);
        if (recipe != null) {
            recipe.setFavorite(isFavorite);
        }
    }

    private void indexRecipes(ArrayList<Recipe> filteredRecipes) {
        // Sized at twice the count so the map stays below the default load factor of 0.75 while it
        // fills.
        recipesById = new HashMap<Integer, Recipe>(filteredRecipes.size() * 2);
        for (Recipe r : filteredRecipes) {
            recipesById.put(r.getId(), r);
        }
    }

    /**
     * Stores the recipe IDs ordered by recipe name.
     */
    private void buildNameSort(ArrayList<Recipe> filteredRecipes) {
        if (recipesById != null) {
            // TreeMap orders the names with String.compareTo, which is case-sensitive, so "Bread"
            // sorts before "apple".
            TreeMap<String, ArrayList<Integer>> idsByName = new TreeMap<String, ArrayList<Integer>>();
            for (Recipe r : filteredRecipes) {
                if (!idsByName.containsKey(r.getName())) {
                    idsByName.put(r.getName(), new ArrayList<Integer>(1));
                }
                idsByName.get(r.getName()).add(r.getId());
            }

            // get all IDs in ascending name order; recipes sharing a name keep their input order
            nameSortIds = new int[filteredRecipes.size()];
            int i = 0;
            for (ArrayList<Integer> ids : idsByName.values()) {
                for (int id : ids) {
                    nameSortIds[i] = id;
                    i++;
                }
            }
        }
    }

    /**
     * Copies the IDs in input order. POST_DATE_DESC shows this order as is and POST_DATE_ASC shows
     * it reversed.
     */
    private void buildDateSort(ArrayList<Recipe> filteredRecipes) {
        if (recipesById != null) {
            dateSortIds = new int[filteredRecipes.size()];
            for (int i = 0; i < filteredRecipes.size(); i++) {
                dateSortIds[i] = filteredRecipes.get(i).getId();
            }
        }
    }

    /**
     * For the reversed orders a recipe's position is length - i - 1, so with 3 recipes the ID at
     * index 0 gets position 2. Nothing is built when there are no recipes.
     */
    private void buildPositions() {
        if (recipesById != null && recipesById.size() != 0) {
            positionById = new SparseIntArray(recipesById.size());
            switch (sortOrder) {
                case RECIPE_NAME_ASC:
                    if (nameSortIds != null) {
                        for (int i = 0; i < nameSortIds.length; i++) {
                            int id = nameSortIds[i];
                            positionById.put(id, i);
                        }
                    }
                    break;
                case RECIPE_NAME_DESC:
                    if (nameSortIds != null) {
                        for (int i = 0; i < nameSortIds.length; i++) {
                            int id = nameSortIds[i];
                            int pos = nameSortIds.length - i - 1; // num items - 1 - current index produces counting backwards
                            positionById.put(id, pos);
                        }
                    }
                    break;
                case POST_DATE_ASC:
                    if (dateSortIds != null) {
                        for (int i = 0; i < dateSortIds.length; i++) {
                            int id = dateSortIds[i];
                            int pos = dateSortIds.length - i - 1; // num items - 1 - current index produces counting backwards
                            positionById.put(id, pos);
                        }
                    }
                    break;
                case POST_DATE_DESC:
                    if (dateSortIds != null) {
                        for (int i = 0; i < dateSortIds.length; i++) {
                            int id = dateSortIds[i];
                            positionById.put(id, i);
                        }
                    }
                    break;
            }
        }
    }

    public void refresh(boolean scrollTop) {
        notifyFragment(scrollTop);
    }

    /**
     * Page 0 of the activity is cast to the filtered recipes fragment. If that page does not exist
     * yet, the call does nothing.
     */
    private void notifyFragment(boolean scrollTop) {
        FilteredRecipesFragment frag = (FilteredRecipesFragment) activity.getPageFragment(0);
        if (frag != null) {
            frag.refreshAdapter();
            if (scrollTop) {
                frag.scrollToTop();
            }
        }
    }

    @Override
    public Recipe getRecipe(int position) {
        // With no recipes every position returns null, which matches the single placeholder row
        // counted by getItemCount.
        if (getRecipeCount() == 0) {
            return null;
        } else {
            int id;
            switch (sortOrder) {
                case RECIPE_NAME_ASC:
                    id = nameSortIds[position];
                    break;
                case RECIPE_NAME_DESC:
                    // num items - 1 - current index produces counting backwards
                    id = nameSortIds[nameSortIds.length - position - 1];
                    break;
                case POST_DATE_ASC:
                    // Reads dateSortIds from its end: with 4 recipes, position 0 reads index 3.
                    id = dateSortIds[dateSortIds.length - position - 1];
                    break;
                case POST_DATE_DESC:
                    id = dateSortIds[position];
                    break;
                default:
                    return null;
            }
            return recipesById.get(id);
        }
    }

    /**
     * Refreshes only the row at the recipe's position in the current order, as recorded by the
     * last buildPositions or restoreState.
     */
    public void notifyRecipeChanged(int id) {
        FilteredRecipesFragment frag = (FilteredRecipesFragment) activity.getPageFragment(0);
        if (frag != null) {
            frag.notifyRecipeChanged(positionById.get(id));
        }
    }

    /**
     * The list item count is always at least one row plus the number of headers,
     * even when no recipes are loaded.
     */
    @Override
    public int getItemCount() {
        // With 1 header and 5 recipes this returns 6. With no recipes loaded it returns 2.
        return getRecipeCount() == 0 ? headerCount + 1 : headerCount + recipesById.size();
    }

    /**
     * This is the 'actual' list size, so it returns 0 when no recipes are loaded.
     */
    @Override
    public int getRecipeCount() {
        return recipesById == null ? 0 : recipesById.size();
    }

    /**
     * Saves nothing if recipes were never set. The recipes go out in HashMap iteration order,
     * because their display order is kept by the saved ID arrays.
     */
    public void saveState(Bundle savedInstanceState) {
        if (recipesById != null) {
            ArrayList<Recipe> recipesToSave = new ArrayList<>(recipesById.size());
            for (Recipe r : recipesById.values()) {
                recipesToSave.add(r);
            }
            savedInstanceState.putParcelableArrayList("filtd_rec_recipes", recipesToSave);
            savedInstanceState.putIntArray("filtd_rec_nameSorting", nameSortIds);
            savedInstanceState.putIntArray("filtd_rec_dateSorting", dateSortIds);
            savedInstanceState.putSerializable("filtd_rec_order", sortOrder);

            // store position map
            int[] keys = null;
            int[] values = null;
            // An empty or absent position map is saved as two null arrays.
            if (positionById != null && positionById.size() > 0) {
                keys = new int[positionById.size()];
                values = new int[positionById.size()];
                for (int i = 0; i < positionById.size(); i++) {
                    keys[i] = positionById.keyAt(i);
                    values[i] = positionById.valueAt(i);
                }
            }
            savedInstanceState.putIntArray("filtd_rec_arrayPosRecipeID", keys);
            savedInstanceState.putIntArray("filtd_rec_arrayPosPosition", values);
        }
    }

    /**
     * Reads the same keys saveState writes. The ID index is rebuilt from the saved list, while the
     * sort arrays, order and positions are taken as saved. The fragment is not notified here.
     */
    public void restoreState(Bundle savedInstanceState) {
        ArrayList<Recipe> recipes = savedInstanceState.getParcelableArrayList("filtd_rec_recipes");
        recipesById = new HashMap<Integer, Recipe>(recipes.size() * 2);
        for (Recipe r : recipes) {
            recipesById.put(r.getId(), r);
        }

        nameSortIds = savedInstanceState.getIntArray("filtd_rec_nameSorting");
        dateSortIds = savedInstanceState.getIntArray("filtd_rec_dateSorting");
        sortOrder = (SortOrder) savedInstanceState.getSerializable("filtd_rec_order");

        // restore position map (saved as null when it was empty)
        int[] keys = savedInstanceState.getIntArray("filtd_rec_arrayPosRecipeID");
        int[] values = savedInstanceState.getIntArray("filtd_rec_arrayPosPosition");
        positionById = new SparseIntArray(keys == null ? 0 : keys.length);
        if (keys != null && values != null) {
            for (int i = 0; i < keys.length; i++) {
                positionById.put(keys[i], values[i]);
            }
        }
    }

    public void setSortOrder(SortOrder sortOrder) {
        // The position map is rebuilt even when the order is unchanged. The fragment is refreshed
        // and scrolled to the top only when the order actually changes.
        boolean isChanged = sortOrder != this.sortOrder;
        this.sortOrder = sortOrder;
        buildPositions();
        if (isChanged) {
            notifyFragment(true);
        }
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

}
