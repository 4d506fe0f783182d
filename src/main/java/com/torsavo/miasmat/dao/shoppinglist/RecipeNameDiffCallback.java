/*
 * Orders and matches recipe id/name pairs for a SortedList by recipe name alone, with no-op change
 * notifications. Each overridden callback casts its arguments to pairs and delegates to one of the
 * three public helpers.
 */
package com.torsavo.miasmat.dao.shoppinglist;

/**
 * Sorted list callback that orders and compares recipe id/name pairs by recipe name.
 */

public class RecipeNameDiffCallback extends android.support.v7.util.SortedList.Callback {
    @Override
    public void onInserted(int position, int count) {

    }

    @Override
    public void onRemoved(int position, int count) {

    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {

    }

    @Override
    public void onChanged(int position, int count) {

    }

    @Override
    public boolean areContentsTheSame(Object one, Object another) {
        // An element that is not a pair fails here with ClassCastException.
        return sameName((ShopGroupSection.RecipeIdNamePair) one, (ShopGroupSection.RecipeIdNamePair) another);
    }

    @Override
    public boolean areItemsTheSame(Object one, Object another) {
        // Identity also uses only the name, so two pairs with different recipe ids but equal names
        // count as the same item.
        return sameNameCheck((ShopGroupSection.RecipeIdNamePair) one, (ShopGroupSection.RecipeIdNamePair) another);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareNames((ShopGroupSection.RecipeIdNamePair) o1, (ShopGroupSection.RecipeIdNamePair) o2);
    }

    public boolean sameName(ShopGroupSection.RecipeIdNamePair one, ShopGroupSection.RecipeIdNamePair another) {
        return one.recipeName.equals(another.recipeName);
    }

    public boolean sameNameCheck(ShopGroupSection.RecipeIdNamePair thisObject, ShopGroupSection.RecipeIdNamePair thatObject) {
        return thisObject.recipeName.equals(thatObject.recipeName);
    }

    public int compareNames(ShopGroupSection.RecipeIdNamePair lhsRecipe, ShopGroupSection.RecipeIdNamePair rhsRecipe) {
        // String.compareTo is case-sensitive, so "Zucchini" sorts before "apple" because 'Z' (90)
        // is below 'a' (97).
        return lhsRecipe.recipeName.compareTo(rhsRecipe.recipeName);
    }

}
