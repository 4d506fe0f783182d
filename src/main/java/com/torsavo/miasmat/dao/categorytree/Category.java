package com.torsavo.miasmat.dao.categorytree;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.util.SortedList;

import java.util.Comparator;

/**
 * container for the cat tree
 */
public class Category implements Parcelable, Comparator<Category> {

    /**
     * Children are kept in name order through CategoryDiffCallback; the compare and compareById
     * methods of this class order by id and are not what sorts the children list.
     */
    private int id;
    private String name;
    private int parentId;
    private Category parent = null;
    public SortedList<Category> children;

    public Category(int id, String name, int parentId) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.children = new SortedList<Category>(Category.class, new CategoryDiffCallback());
    }


    /**
     * Fields must be read in exactly the order writeToParcel writes them: id, name, parentId, then
     * the child array. Each child gets this category back as its parent.
     */
    private Category(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.parentId = in.readInt();
        Parcelable[] categories;
        categories = in.readParcelableArray(Category.class.getClassLoader());
        children = new SortedList<>(Category.class, new CategoryDiffCallback(), categories.length);
        for (Parcelable c : categories) {
            ((Category) c).setParent(this);
            children.add((Category) c);
        }
    }

    @Override
    public int compare(Category category, Category t1) {
        return compareById(category, t1);
    }

    /**
     * Depth-first: attaches newCategory under the first node in this subtree whose id equals its
     * parentId, trying children in name order. Returns false for null or when no such node exists,
     * so a parent has to be inserted before its children.
     */
    public boolean insert(Category newCategory) {
        if (newCategory == null) {
            return false;
        }

        if (newCategory.getParentId() == id) {
            newCategory.setParent(this);
            children.add(newCategory);
            return true;
        } else {
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i).insert(newCategory)) {
                    return true;
                }
            }

        }

        return false;
    }


    /**
     * Returns null, not an empty array, when there are no children, so callers must check for
     * null.
     */
    public Category[] getChildren() {
        if (children == null || children.size() == 0)
            return null;
        if (isLeaf())
            return null;

        Category[] result;
        result = new Category[children.size()];
        for (int i = 0; i < children.size(); i++) {
            result[i] = children.get(i);
        }
        return result;
    }

    /**
     * Get the names of the direct children of the given category, searched in this subtree
     *
     * @return the child names, or null if the category is not found in this subtree or has no children
     */
    public String[] getChildNames(Category category) {
        if (category == null || isLeaf())
            return null;

        // Matches by id, so any Category object with the same id finds this node.
        if (category.getId() == id) {
            String[] result = new String[children.size()];
            for (int i = 0; i < children.size(); i++)
                result[i] = children.get(i).getName();

            return result;
        } else {
            for (int i = 0; i < children.size(); i++) {
                String[] candidate = children.get(i).getChildNames(category);
                if (candidate != null) {
                    return candidate;
                }
            }
        }

        return null;
    }

    /**
     * A leaf gives an empty array here, unlike getChildren, which gives null.
     */
    public int[] getChildIds() {
        int[] result;
        result = new int[children.size()];
        for (int i = 0; i < children.size(); i++)
            result[i] = children.get(i).getId();
        return result;
    }

    public boolean isLeaf() {
        return children.size() == 0;
    }

    public void setParent(Category parentCategory) {
        parent = parentCategory;
    }

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    /**
     * Ascending id order.
     */
    public int compareById(Category category, Category t1) {
        return category.getId() - t1.getId();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(parentId);
        // The parent is not written: it writes its children, this one among them. The Parcel
        // constructor sets it on each child instead.

        Category[] categories = new Category[children.size()];
        for (int i = 0; i < children.size(); i++)
            categories[i] = children.get(i);
        dest.writeParcelableArray(categories, 0);
    }
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return null;
        }
    };
}
