/*
 * Holds one category tree in a static field, loaded from WpTermsTable and queried by name. Loading
 * fetches the root, then the root's direct subcategories, then the subcategories of those, so the
 * tree holds at most two levels under the root. Every query goes through getRoot, which loads when
 * the tree is missing, so any query can trigger the database read.
 */
package com.torsavo.miasmat.dao.categorytree;

import android.content.Context;

import com.torsavo.miasmat.activities.ActivityCallbacks;
import com.torsavo.miasmat.database.WpTermsTable;

import java.util.ArrayList;

public class CategoryRepository {

    /**
     * Shared by all callers; it stays null when no root was found, so each later query tries the
     * load again.
     */
    private static Category rootCategory;

    /**
     * The tree is rebuilt before onCategoryTreeLoaded is called.
     */
    public static void reload(ActivityCallbacks activityCallbacks) {
        loadTree(activityCallbacks.getContext());
        activityCallbacks.onCategoryTreeLoaded();
    }

    public static void load(Context context) {
        loadTree(context);
    }

    public static boolean isLoaded() {
        return rootCategory != null;
    }

    private static void loadTree(Context context) {
        rootCategory = WpTermsTable.findRecipesCategory(context);
        if (rootCategory != null) {
            // Top-level children must be inserted before their own subcategories, because insert
            // attaches a category only under a node already in the tree, and the false it returns
            // otherwise is ignored.
            Category[] topChildren = WpTermsTable.findSubcategories(context, new int[]{rootCategory.getId()});
            for (Category child : topChildren)
                rootCategory.insert(child);
            // Asks only for the children of the top-level ids, so deeper categories are never
            // loaded.
            Category[] rest = WpTermsTable.findSubcategories(context, rootCategory.getChildIds());
            for (Category category : rest) {
                rootCategory.insert(category);
            }
        }
    }

    /**
     * Load the category tree into memory and return the root
     * @return Recipe definition as root of the tree
     */
    public static Category getRoot(Context context) {
        if (rootCategory == null)
            load(context);
        return rootCategory;
    }

    public static String[] getChildNames(Context context, Category category) {
        Category root = getRoot(context);
        if (root == null)
            return null;
        return root.getChildNames(category);
    }

    public static String[] getTopLevelNames(Context context) {
        Category root = getRoot(context);
        if (root == null)
            return null;
        return getChildNames(context, rootCategory);
    }

    public static String[] getSubcategoryNames(Context context, String name) {
        Category root = getRoot(context);
        if (root == null)
            return null;
        // Only top-level names are matched, exactly and case-sensitively; the first match wins,
        // and a second-level name returns null.
        for (int i = 0; i < root.children.size(); i++) {
            if (root.children.get(i).getName().compareTo(name) == 0) {
                return getChildNames(context, root.children.get(i));
            }
        }
        return null;
    }

    public static String[] getAllNames(Context context) {
        Category root = getRoot(context);
        if (root == null || root.isLeaf())
            return null;
        ArrayList<String> names = new ArrayList<>();
        Category[] children = root.getChildren();
        // Each top-level name is followed by its own children's names; e.g. children A and B,
        // where only A has X and Y, give A, X, Y, B.
        for (Category child : children) {
            String childName = child.getName();
            names.add(childName);

            String[] subChildNames = getSubcategoryNames(context, childName);
            if (subChildNames != null) {
                for (String subChildName : subChildNames)
                    names.add(subChildName);
            }
        }

        String[] result = new String[names.size()];
        return names.toArray(result);
    }
}
