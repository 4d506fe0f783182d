/*
 * Holds one ingredient line of a recipe, with its amount, unit, group and shop group, and acts as
 * a shopping list item that can be checked and unchecked. The public constructor stores every
 * value and then starts a background thread that fetches allergen names from AllergenTable and
 * stores them through a synchronized setter, so allergens stays null until that thread finishes.
 * The item moves between components as a Parcelable, with writeToParcel and the private
 * constructor using the same field order. formatAmount hands the case where a unit is present to
 * TextFormatter.
 */
package com.torsavo.miasmat.dao;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.torsavo.miasmat.dao.shoppinglist.ShoppingListManager;
import com.torsavo.miasmat.database.AllergenTable;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListItem;
import com.torsavo.miasmat.util.TextFormatter;

public class Ingredient implements ShoppingListItem {
    private int recipeId;
    private float portions;
    private String portionsUnit;
    private int ingredientId;
    private String name;
    private String baseUnit;
    private String description;
    private int shopGroupId;
    private float energyPerUnit;
    private boolean vegetarian;
    private boolean vegan;
    private float gramsPerDeciliter;
    private float gramsPerDimensionless;
    private String unit;
    private float quantity;
    private String groupName;
    private String shopGroupName;

    /**
     * Set by the loader thread after construction, or read from the parcel. It is null until then.
     */
    private String[] allergens;

    /**
     * Shopping list check state. select and deselect change it, and it is written as the last byte
     * of the parcel.
     */
    private boolean checked = false;
    
    /**
     * IngredientsInRecipe reads its typed ingredient list through this creator.
     */
    public static final Parcelable.Creator<Ingredient> CREATOR = new Parcelable.Creator<Ingredient>() {
        public Ingredient createFromParcel(Parcel in) {
            return new Ingredient(in);
        }

        public Ingredient[] newArray(int size) {
            return null;
        }
    };
    
    public Ingredient(Context context, int recipeId, float portions, String portionsUnit, int ingredientId, String name, String baseUnit, String description, int shopGroupId, float energyPerUnit, boolean vegetarian, boolean vegan, float gramsPerDeciliter, float gramsPerDimensionless, String unit, float quantity, String groupName, String shopGroupName) {
        this.recipeId = recipeId;
        this.portions = portions;
        this.portionsUnit = portionsUnit;
        this.ingredientId = ingredientId;
        this.name = name;
        this.baseUnit = baseUnit;
        this.description = description;
        this.shopGroupId = shopGroupId;
        this.energyPerUnit = energyPerUnit;
        this.vegetarian = vegetarian;
        this.vegan = vegan;
        this.gramsPerDeciliter = gramsPerDeciliter;
        this.gramsPerDimensionless = gramsPerDimensionless;
        this.unit = unit;
        this.quantity = quantity;
        this.groupName = groupName;
        this.shopGroupName = shopGroupName;

        // Runs last, after every field is set. The constructor returns before the allergens are
        // loaded.
        loadAllergens(context, ingredientId);
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them. The leading int is the view
     * type, which is read and discarded. The shopGroupName field is not in the parcel, so an
     * unparcelled copy has shopGroupName null.
     */
    private Ingredient(Parcel in) {
        in.readInt(); // skip item type
        recipeId = in.readInt();
        portions = in.readFloat();
        portionsUnit = in.readString();
        ingredientId = in.readInt();
        name = in.readString();
        baseUnit = in.readString();
        description = in.readString();
        shopGroupId = in.readInt();
        energyPerUnit = in.readFloat();
        vegetarian = in.readByte() != 0;
        vegan = in.readByte() != 0;
        gramsPerDeciliter = in.readFloat();
        gramsPerDimensionless = in.readFloat();
        unit = in.readString();
        quantity = in.readFloat();
        groupName = in.readString();
        allergens = in.createStringArray();
        checked = in.readByte() != 0;
    }
    
    /**
     * Called from the loader thread and synchronized on this Ingredient.
     */
    private synchronized void setAllergens(String[] allergens) {
        this.allergens = allergens;
    }

    private void loadAllergens(final Context context, final int ingredientId) {
        Thread loadThread = new Thread() {
            @Override
            public void run() {
                // The database query runs on the new thread with the Context passed to the
                // constructor.
                String[] allergenNames = AllergenTable.getAllergenNamesForIngredient(context, ingredientId);
                setAllergens(allergenNames);
            }
        };
        loadThread.setName("GetAllergensAsynchronouslyThread");
        loadThread.start();
    }

    /**
     * View type 0 marks ingredient rows in the shopping list. The same value is written as the
     * leading int of the parcel.
     */
    @Override
    public int getViewType() {
        return 0;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public void select() {
        checked = true;
    }

    @Override
    public void deselect() {
        checked = false;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The amount, list mode and this ingredient are passed on to TextFormatter. Without a usable
     * unit the caller gets null instead of a text.
     */
    public String formatAmount(Context context, float amount, ShoppingListManager.ListMode listMode) {
        // The literal text "null" counts as no unit, as in hasGroupName.
        if (unit != null && !unit.isEmpty() && !unit.equals("null")) {
            return TextFormatter.formatAmount(context, amount, listMode, this);
        } else {
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Parcel values are read back by position, so any field added here must be read at the
        // same point in the Parcel constructor.
        out.writeInt(getViewType());
        out.writeInt(recipeId);
        out.writeFloat(portions);
        out.writeString(portionsUnit);
        out.writeInt(ingredientId);
        out.writeString(name);
        out.writeString(baseUnit);
        out.writeString(description);
        out.writeInt(shopGroupId);
        out.writeFloat(energyPerUnit);
        out.writeByte((byte) (vegetarian ? 1 : 0));
        out.writeByte((byte) (vegan ? 1 : 0));
        out.writeFloat(gramsPerDeciliter);
        out.writeFloat(gramsPerDimensionless);
        out.writeString(unit);
        out.writeFloat(quantity);
        out.writeString(groupName);
        // writeStringArray accepts null, so a parcel written before the allergens load carries
        // none, and createStringArray then returns null.
        out.writeStringArray(allergens);
        out.writeByte((byte) (checked ? 1 : 0));
    }

    public int getIngredientId() {
        return ingredientId;
    }


    public String getName() {
        return name;
    }

    public String getBaseUnit() {
        return baseUnit;
    }

    public String getDescription() {
        return description;
    }

    public int getShopGroupId() {
        return shopGroupId;
    }

    public boolean isVegetarian() {
        return vegetarian;
    }

    public boolean isVegan() {
        return vegan;
    }

    public float getGramsPerDeciliter() {
        return gramsPerDeciliter;
    }

    public String getUnit() {
        return unit;
    }

    public float getQuantity() {
        return quantity;
    }

    /**
     * Never returns null: a null or empty group name becomes "". The text "null" is returned as is, unlike
     * in hasGroupName.
     */
    public String getGroupName() {
        return (groupName != null && !groupName.isEmpty()) ? groupName : "";
    }

    public float getGramsPerDimensionless() {
        return gramsPerDimensionless;
    }

    public float getPortions() {
        return portions;
    }

    public int getRecipeId() {
        return recipeId;
    }

    /**
     * The literal text "null" counts as no group name.
     */
    public boolean hasGroupName() {
        return groupName != null && !groupName.isEmpty() && groupName.compareTo("null") != 0;
    }
}
