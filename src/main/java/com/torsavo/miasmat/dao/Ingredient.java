package com.torsavo.miasmat.dao;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.torsavo.miasmat.dao.shoppinglist.ShoppingListManager;
import com.torsavo.miasmat.database.AllergenTable;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListItem;
import com.torsavo.miasmat.util.TextFormatter;

/**
 * Shopping-list row for one ingredient of a recipe. Its parcel layout is fixed by writeToParcel
 * and the Parcel constructor, which must list the same fields in the same order.
 */
public class Ingredient implements ShoppingListItem {
    private int ingredientId;
    private float amount;
    private String unitName;
    private int categoryId;
    private String name;
    private String description;
    private String category;
    private int position;
    private float weight;
    private boolean vegetarian;
    private boolean vegan;
    private float calories;
    private float fat;
    private String allergenSummary;
    private float protein;
    private String notes;
    private String extra;

    private String[] allergens;

    private boolean checked = false;
    
    public static final Parcelable.Creator<Ingredient> CREATOR = new Parcelable.Creator<Ingredient>() {
        public Ingredient createFromParcel(Parcel in) {
            return new Ingredient(in);
        }

        public Ingredient[] newArray(int size) {
            return null;
        }
    };
    
    public Ingredient(Context context, int ingredientId, float amount, String unitName, int categoryId, String name, String description, String category, int position, float weight, boolean vegetarian, boolean vegan, float calories, float fat, String allergenSummary, float protein, String notes, String extra) {
        this.ingredientId = ingredientId;
        this.amount = amount;
        this.unitName = unitName;
        this.categoryId = categoryId;
        this.name = name;
        this.description = description;
        this.category = category;
        this.position = position;
        this.weight = weight;
        this.vegetarian = vegetarian;
        this.vegan = vegan;
        this.calories = calories;
        this.fat = fat;
        this.allergenSummary = allergenSummary;
        this.protein = protein;
        this.notes = notes;
        this.extra = extra;

        // Returns before the allergens are loaded. Until the background thread calls setAllergens,
        // allergens stays null.
        loadAllergens(context, categoryId);
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them. The leading int is the view
     * type, which is read and discarded. The extra field is not in the parcel, so an unparcelled
     * copy has extra null.
     */
    private Ingredient(Parcel in) {
        in.readInt(); // skip item type
        ingredientId = in.readInt();
        amount = in.readFloat();
        unitName = in.readString();
        categoryId = in.readInt();
        name = in.readString();
        description = in.readString();
        category = in.readString();
        position = in.readInt();
        weight = in.readFloat();
        vegetarian = in.readByte() != 0;
        vegan = in.readByte() != 0;
        calories = in.readFloat();
        fat = in.readFloat();
        allergenSummary = in.readString();
        protein = in.readFloat();
        notes = in.readString();
        allergens = in.createStringArray();
        checked = in.readByte() != 0;
    }
    
    /**
     * Called from the loader thread started in loadAllergens.
     */
    private synchronized void setAllergens(String[] allergens) {
        this.allergens = allergens;
    }

    /**
     * Starts one new thread per Ingredient. The thread keeps the context until the allergen query
     * returns.
     */
    private void loadAllergens(final Context context, final int categoryId) {
        Thread loadThread = new Thread() {
            @Override
            public void run() {
                String[] allergenNames = AllergenTable.getAllergenNamesForIngredient(context, categoryId);
                setAllergens(allergenNames);
            }
        };
        loadThread.setName("GetAllergensAsynchronouslyThread");
        loadThread.start();
    }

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

    public String formatAllergens(Context context, float portions, ShoppingListManager.ListMode listMode) {
        // The literal text "null" counts as no summary, as in hasNotes.
        if (allergenSummary != null && !allergenSummary.isEmpty() && !allergenSummary.equals("null")) {
            return TextFormatter.formatAmount(context, portions, listMode, this);
        } else {
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The view type goes first to match the value the Parcel constructor skips.
        out.writeInt(getViewType());
        out.writeInt(ingredientId);
        out.writeFloat(amount);
        out.writeString(unitName);
        out.writeInt(categoryId);
        out.writeString(name);
        out.writeString(description);
        out.writeString(category);
        out.writeInt(position);
        out.writeFloat(weight);
        out.writeByte((byte) (vegetarian ? 1 : 0));
        out.writeByte((byte) (vegan ? 1 : 0));
        out.writeFloat(calories);
        out.writeFloat(fat);
        out.writeString(allergenSummary);
        out.writeFloat(protein);
        out.writeString(notes);
        // Allergens may still be null if the loader thread has not finished. Parcel writes a null
        // array as length -1, and createStringArray reads it back as null.
        out.writeStringArray(allergens);
        out.writeByte((byte) (checked ? 1 : 0));
    }

    public int getCategoryId() {
        return categoryId;
    }


    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public int getPosition() {
        return position;
    }

    public boolean isVegetarian() {
        return vegetarian;
    }

    public boolean isVegan() {
        return vegan;
    }

    public float getCalories() {
        return calories;
    }

    public String getAllergenSummary() {
        return allergenSummary;
    }

    public float getProtein() {
        return protein;
    }

    /**
     * Never returns null: null or empty notes become "". The text "null" is returned as is, unlike
     * in hasNotes.
     */
    public String getNotes() {
        return (notes != null && !notes.isEmpty()) ? notes : "";
    }

    public float getFat() {
        return fat;
    }

    public float getAmount() {
        return amount;
    }

    public int getIngredientId() {
        return ingredientId;
    }

    /**
     * The literal text "null" counts as no notes.
     */
    public boolean hasNotes() {
        return notes != null && !notes.isEmpty() && notes.compareTo("null") != 0;
    }
}
