/*
 * Turns one recipe's ingredients into the flat row list of a shopping-list section: a recipe-name
 * header first, then the ingredients either in order or under a header for each group. Rows stay
 * as built, and only Ingredient rows count when deciding what is selected.
 */
package com.torsavo.miasmat.dao.shoppinglist;

import android.os.Parcel;
import android.os.Parcelable;

import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.IngredientsInRecipe;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListHeaderRecipeGroup;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListHeaderRecipeName;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListItem;

import java.util.ArrayList;

public class RecipeSection extends BaseSection {

	private static final String LOG_TAG = RecipeSection.class.getSimpleName();
	private ArrayList<ShoppingListItem> items;
	private int servings;
	private int recipeId;


	public static final Creator<RecipeSection> CREATOR = new Creator<RecipeSection>() {
		@Override
		public RecipeSection createFromParcel(Parcel in) {
			return new RecipeSection(in);
		}

		@Override
		public RecipeSection[] newArray(int size) {
			return new RecipeSection[size];
		}
	};

	public RecipeSection(IngredientsInRecipe ingredients, int servings, ShoppingListManager listener) {
		super();
		if (ingredients == null)
			throw new RuntimeException("RecipeSection created with IngredientsInRecipe = null");
		// Must be set before fill, which hands the listener to each header it creates.
		this.listener = listener;
		fill(ingredients, servings);
		this.recipeId = ingredients.getRecipeId();
	}


	/**
	 * Reads in the order writeToParcel writes; the listener is not stored, so it stays null until
	 * setListener is called.
	 */
	private RecipeSection(Parcel in) {
		name = in.readString();
		items = in.readArrayList(ShoppingListItem.class.getClassLoader());
		servings = in.readInt();
		this.recipeId = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeList(items);
		dest.writeInt(servings);
		dest.writeInt(recipeId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void fill(IngredientsInRecipe ingredients, int servings) {
		name = ingredients.getName();
		this.servings = servings;
		items = new ArrayList<>(ingredients.getRowCount());

		items.add(new ShoppingListHeaderRecipeName(name, listener));
		if (!ingredients.isGrouped()) {
			for (int i = 0; i < ingredients.getIngredientCount(); i++) {
				items.add(ingredients.getIngredient(i));
			}
		} else {
			// An ingredient gets a row under each group whose name it matches, and no row if it
			// matches no group.
			for (String grp : ingredients.getGroups()) {
				items.add(new ShoppingListHeaderRecipeGroup(grp, listener));
				for (int i = 0; i < ingredients.getIngredientCount(); i++) {
					if (ingredients.matchesGroupName(i, grp)) {
						items.add(ingredients.getIngredient(i));
					}
				}
			}
		}
	}

	/**
	 * Calls select() on every item, headers included. deselectAll undoes this with deselect().
	 */
	@Override
	public void selectAll() {
		for (ShoppingListItem item : items) {
			item.select();
		}
	}

	@Override
	public void deselectAll() {
		for (ShoppingListItem item : items) {
			item.deselect();
		}
	}
	/**
	 * Only changes the stored count; the rows are not rebuilt.
	 */
	public void addServings(int servings) {
		this.servings += servings;
	}

	@Override
	public ShoppingListItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public boolean isEmpty() {
		return items.size() == 0;
	}

	/**
	 * Headers never count; e.g. a name header and two checked ingredients give false.
	 */
	public boolean hasUnselectedItems() {
		if (isEmpty())
			return false;

		for (int i = 0; i < items.size(); i++) {
			ShoppingListItem item = items.get(i);
			if (item instanceof Ingredient) {
				if (!((Ingredient) item).isChecked()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isAllSelected() {
		// A section holding only its name header has one row and no unchecked ingredient, so it
		// reports true.
		return items.size() > 0 && !hasUnselectedItems();
	}

	public int getServings() {
		return servings;
	}

	public int getRecipeId() {
		return recipeId;
	}
}
