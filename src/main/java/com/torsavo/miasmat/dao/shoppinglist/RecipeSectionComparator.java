/*
 * Orders ShoppingListData items by title, ascending or descending as fixed at construction;
 * compare casts both arguments, so this comparator only accepts ShoppingListData items.
 */
package com.torsavo.miasmat.dao.shoppinglist;

import java.util.Comparator;

public class RecipeSectionComparator implements Comparator {

    private boolean ascending;

    @Override
    public int compare(Object item1, Object item2) {
        return compareByName((ShoppingListData) item1, (ShoppingListData) item2);
    }

    public RecipeSectionComparator(boolean orderByAscending) {
        ascending = orderByAscending;
    }

    /**
     * Descending swaps the operands, so "Bread" sorts before "Apple".
     */
    public int compareByName(ShoppingListData item1, ShoppingListData item2) {
        return ascending ?
                item1.getTitle().compareTo(item2.getTitle()) : item2.getTitle().compareTo(item1.getTitle());
    }
}
