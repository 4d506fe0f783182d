package com.torsavo.miasmat.dao.shoppinglist;

import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.util.TextFormatter;

/**
 * The four (index, count) callbacks do nothing. Only ordering and the two matching tests have
 * logic.
 */
public class IngredientDiffCallback extends android.support.v7.util.SortedList.Callback {
    private ShopGroupSection section;
    private boolean lenientMatch = false;

    public IngredientDiffCallback(ShopGroupSection section, boolean lenientMatch) {
        this.section = section;
        this.lenientMatch = lenientMatch;
    }

    @Override
    public int compare(Object a, Object b) {
        return compareByName((Ingredient) a, (Ingredient) b);
    }

    /**
     * Ordering is by name only, so ingredients with equal names compare as 0.
     */
    public int compareByName(Ingredient a, Ingredient b) {
        return a.getName().compareTo(b.getName());
    }

    @Override
    public void onInserted(int index, int count) {
    }

    @Override
    public void onRemoved(int index, int count) {
    }

    @Override
    public void onMoved(int index, int count) {
    }

    @Override
    public void onChanged(int index, int count) {

    }

    @Override
    public boolean areContentsTheSame(Object oldItem, Object newItem) {
        return contentsMatch((Ingredient) oldItem, (Ingredient) newItem);
    }

    /**
     * Ingredient id, unit and group name must all match. String.compareTo throws on a null
     * argument, so the unit and group name must be non-null.
     */
    public boolean contentsMatch(Ingredient oldItem, Ingredient newItem) {
        return oldItem.getIngredientId() == newItem.getIngredientId() &&
                oldItem.getUnit().compareTo(newItem.getUnit()) == 0 &&
                oldItem.getGroupName().compareTo(newItem.getGroupName()) == 0;
    }

    @Override
    public boolean areItemsTheSame(Object oldItem, Object newItem) {
        return itemsMatch((Ingredient) oldItem, (Ingredient) newItem);
    }

    /**
     * Lenient: ingredient id and base unit must match, and so must the units unless
     * TextFormatter can convert both. Strict: ingredient id, recipe id and group name.
     */
    public boolean itemsMatch(Ingredient oldItem, Ingredient newItem) {
        if (lenientMatch) {
            return oldItem.getIngredientId() == newItem.getIngredientId() &&
                    oldItem.getBaseUnit().compareTo(newItem.getBaseUnit()) == 0 &&
                    ((TextFormatter.canConvert(oldItem) && TextFormatter.canConvert(newItem)) || oldItem.getUnit().compareTo(newItem.getUnit()) == 0);
        } else {
            return oldItem.getIngredientId() == newItem.getIngredientId() &&
                    oldItem.getRecipeId() == newItem.getRecipeId() &&
                    oldItem.getGroupName().compareTo(newItem.getGroupName()) == 0;
        }
    }
}
