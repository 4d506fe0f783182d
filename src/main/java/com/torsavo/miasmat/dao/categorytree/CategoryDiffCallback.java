/*
 * Tells SortedList how to keep a category's children: ordered by name, treated as the same item
 * when their ids match, and unchanged when id, name and parent id all match. The four change
 * notifications do nothing.
 */
package com.torsavo.miasmat.dao.categorytree;

import android.support.v7.util.SortedList;

public class CategoryDiffCallback extends SortedList.Callback<Category> {

    @Override
    public int compare(Category category, Category t1) {
        return compareNames(category, t1);
    }

    public int compareNames(Category category, Category t1) {
        // Case-sensitive String order, so the children of one parent sort by their exact names.
        return category.getName().compareTo(t1.getName());
    }

    @Override
    public void onInserted(int position, int count) {

    }

    @Override
    public void onRemoved(int position, int count) {

    }

    @Override
    public void onMoved(int position, int count) {

    }

    @Override
    public void onChanged(int position, int count) {

    }

    @Override
    public boolean areItemsTheSame(Category item1, Category item2) {
        return item1.getId() == item2.getId();
    }

    @Override
    public boolean areContentsTheSame(Category item1, Category item2) {
        return item1.getId() == item2.getId() && item1.getName().compareTo(item2.getName()) == 0 && item1.getParentId() == item2.getParentId();
    }
}
