/*
 * Wraps a recipe's ingredient list together with the recipe name and ID. When grouped, it derives
 * the distinct group labels in first-seen order and a map from ingredient ID to group name. The
 * row counts add one row per group label, so a list with group headings among its ingredients can
 * size itself from getItemCount or getRowCount, and matchesGroupName tests an ingredient's group.
 * The whole structure is Parcelable: ingredients are read back through Ingredient.CREATOR, and the
 * ID map is written as parallel arrays only when grouped.
 */
package com.torsavo.miasmat.dao;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A recipe's ingredients, optionally grouped by each ingredient's group name, which is used as the
 * group label.
 */
public class IngredientsInRecipe implements Parcelable {
    private String name;
    private int recipeId;
    private boolean grouped;
    private String[] groups;
    /**
     * Maps ingredient ID to group name. It is empty when the list is not grouped.
     */
    private SparseArray<String> groupNameById;

    /**
     * Kept by reference, not copied, so checks made on these Ingredient objects show up in
     * countChecked.
     */
    private ArrayList<Ingredient> ingredients;
    
    public static final Parcelable.Creator<IngredientsInRecipe> CREATOR = new Parcelable.Creator<IngredientsInRecipe>() {
        public IngredientsInRecipe createFromParcel(Parcel in) {
            return new IngredientsInRecipe(in);
        }

        public IngredientsInRecipe[] newArray(int size) {
            return null;
        }
    };
    
    public IngredientsInRecipe(ArrayList<Ingredient> ingredients, int recipeId, String name, boolean grouped) {
        this.ingredients = ingredients;
        this.recipeId = recipeId;
        this.name = name;
        this.grouped = grouped;
        
        // An ungrouped list gets no group labels, so the counts below add nothing for groups.
        if (!grouped) {
            groups = new String[0];
            groupNameById = new SparseArray<String>(0);
        } else {
            // Keeps first-seen order. For example, group names "Dough", "Filling", "Dough" give groups
            // ["Dough", "Filling"].
            Set<String> tempGroups = new LinkedHashSet<String>(ingredients.size()); // to not keep duplicate group items
            groupNameById = new SparseArray<String>(ingredients.size());
            
            for (int i = 0; i < ingredients.size(); i++) {
                // Keyed by ingredient ID. A repeated ID keeps the last group name, because append falls
                // back to put for keys that are not increasing.
                groupNameById.append(ingredients.get(i).getIngredientId(), ingredients.get(i).getGroupName());
                // Ingredients without a group name all fall into one "" group, since getGroupName never
                // returns null.
                tempGroups.add(ingredients.get(i).getGroupName());
            }
            groups = new String[tempGroups.size()];
            groups = tempGroups.toArray(groups);
        }
    }
    
    public int getRecipeId() {
        return recipeId;
    }
    
    public String getName() {
        return name;
    }
    
    public String[] getGroups() {
        return groups;
    }
    
    public boolean matchesGroupName(int ingredientIndex, String groupItem) {
        return ingredients.get(ingredientIndex).getGroupName().equals(groupItem);
    }

    /**
     * Is the number of group items plus ingredients plus one header row.
     */
    public int getRowCount() {
        // With 5 ingredients in 2 groups this is 5 + 2 + 1 = 8. Ungrouped, the same list gives 6.
        return ingredients.size() + groups.length + 1;
    }
    
    public int getItemCount() {
        return ingredients.size() + groups.length;
    }
    
    public int getIngredientCount() {
        return ingredients == null ? 0 : ingredients.size();
    }
    
    public Ingredient getIngredient(int position) {
        return ingredients.get(position);
    }

    /**
     * Scans every ingredient on each call.
     */
    public int countChecked() {
        int checked = 0;
        for (Ingredient ingredient : ingredients) {
            if (ingredient.isChecked()) {
                ++checked;
            }
        }
        return checked;
    }
    
    public boolean isGrouped() {
        return grouped;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeInt(recipeId);
        out.writeByte((byte) (grouped ? 1 : 0));
        // The counts are written ahead of the list and the group array so the reader can allocate
        // before reading, and the reader must follow this exact order.
        out.writeInt(ingredients.size());
        out.writeTypedList(ingredients);
        out.writeInt(groups.length);
        out.writeStringArray(groups);
        
        // write the SparseArray
        if (grouped) {
            int[] keys = new int[groupNameById.size()];
            String[] values = new String[groupNameById.size()];
            for (int i = 0; i < groupNameById.size(); i++) {
                keys[i] = groupNameById.keyAt(i);
                values[i] = groupNameById.get(keys[i]);
            }
            
            out.writeInt(groupNameById.size());
            out.writeIntArray(keys);
            out.writeStringArray(values);
        }
    }
    
    /**
     * Reads in write order. When the list is not grouped no map data follows, and groupNameById
     * stays null here.
     */
    private IngredientsInRecipe(Parcel in) {
        name = in.readString();
        recipeId = in.readInt();
        grouped = in.readByte() != 0;
        
        int ingredientCount = in.readInt();
        ingredients = new ArrayList<Ingredient>(ingredientCount);
        in.readTypedList(ingredients, Ingredient.CREATOR);
        
        int groupsLength = in.readInt();
        groups = new String[groupsLength];
        // readStringArray fills an array of the written length, which is why groupsLength is read
        // first.
        in.readStringArray(groups);

        // read the SparseArray
        if (grouped) {
            int sparseArraySize = in.readInt();
            groupNameById = new SparseArray<String>(sparseArraySize);
            int[] keys = new int[sparseArraySize];
            String[] values = new String[sparseArraySize];
            in.readIntArray(keys);
            in.readStringArray(values);
            for (int i = 0; i < sparseArraySize; i++) {
                groupNameById.put(keys[i], values[i]);
            }
        }
    }
}
