/*
 * Merges the ingredients of many recipes that belong to one shop group into a single sorted
 * section, keyed by ShoppingListByShopGroup.ingredientKey. For each key it keeps the first
 * Ingredient seen, the summed amount and the summed servings, plus, when trackRecipes is set, the
 * recipes that contributed. addIngredients and removeIngredients move these totals together and
 * drop a key once its servings reach zero, telling the listener. The rows shown are a shop-group
 * header followed by the sorted ingredients, and the whole state, maps included, travels through a
 * Parcel.
 */
package com.torsavo.miasmat.dao.shoppinglist;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.util.SortedList;

import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.IngredientsInRecipe;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListHeaderShopGroup;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListItem;
import com.torsavo.miasmat.util.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;

public class ShopGroupSection extends BaseSection {
	/**
	 * Passed to every ingredientKey call and to the ingredient sort; recipesByKey exists only when
	 * this is true.
	 */
	private boolean trackRecipes;
	private int groupId;
    /**
     * One row per key: later ingredients with the same key only change the totals.
     */
    private SortedList<Ingredient> ingredients;
    /**
     * Summed amount per key, in the base unit when TextFormatter can convert the ingredient.
     */
    private HashMap<String, Float> totalAmounts;
    /**
     * Summed servings per key, not a count of recipes; a key is dropped once this reaches zero or
     * below.
     */
    private HashMap<String, Integer> counts;
    /**
     * Key to row position, filled only by rebuildIndex; adding a row does not update it.
     */
    private HashMap<String, Integer> indexByKey;
    /**
     * The recipes that added each key, sorted with RecipeNameDiffCallback.
     */
    private HashMap<String, SortedList<RecipeIdNamePair>> recipesByKey;


    public ShopGroupSection(String groupName, int groupId, boolean trackRecipes, ShoppingListManager listener) {
        super();

		this.name = groupName;
		this.groupId = groupId;
		this.trackRecipes = trackRecipes;
		ingredients = new SortedList<Ingredient>(Ingredient.class, new IngredientDiffCallback(this, trackRecipes));
		indexByKey = new HashMap<>(30);
        totalAmounts = new HashMap<>(30);
        counts = new HashMap<>(30);
		if (trackRecipes)
			recipesByKey = new HashMap<>(30);
        this.listener = listener;
    }


    /**
     * Reads fields in the order writeToParcel writes them; the listener is not stored and stays
     * null until setListener.
     */
    private ShopGroupSection(Parcel in) {
		name = in.readString();
		groupId = in.readInt();
		trackRecipes = in.readByte() != 0;
		int ingredientCount = in.readInt();
		Ingredient[] ingredientArray = new Ingredient[ingredientCount];
		in.readTypedArray(ingredientArray, Ingredient.CREATOR);
		ingredients = new SortedList<Ingredient>(Ingredient.class, new IngredientDiffCallback(this, trackRecipes));
		// Re-adding through SortedList sorts the rows again with the callback.
		for (Ingredient ingredient : ingredientArray) {
			ingredients.add(ingredient);
		}
		indexByKey = (HashMap<String, Integer>)in.readSerializable();
		totalAmounts = (HashMap<String, Float>)in.readSerializable();
		counts = (HashMap<String, Integer>)in.readSerializable();

		if (trackRecipes) {
			// recipesByKey arrives flattened: key count, keys, pairs per key, total pair count,
			// then all pairs in key order; e.g. keys a, b with counts 2, 1 and pairs p0, p1, p2
			// give a → p0, p1 and b → p2.
			int recipeKeysAndCountsSize = in.readInt();
			String[] recipeKeys = new String[recipeKeysAndCountsSize];
			int[] recipeCounts = new int[recipeKeysAndCountsSize];
			in.readStringArray(recipeKeys);
			in.readIntArray(recipeCounts);
			int recipeItemsSize = in.readInt();
			ArrayList<RecipeIdNamePair> pairs = new ArrayList<>(recipeItemsSize);
			in.readTypedList(pairs, RecipeIdNamePair.CREATOR);
			recipesByKey = new HashMap<>(recipeItemsSize);
			int pos = 0;
			for (int i = 0; i < recipeKeys.length; i++) {
				int currElementCnt = recipeCounts[i];
				SortedList<RecipeIdNamePair> currItems = new SortedList<RecipeIdNamePair>(RecipeIdNamePair.class, new RecipeNameDiffCallback());
				for (int j = 0; j < currElementCnt; j++) {
					currItems.add(pairs.get(pos));
					pos++;
				}
				recipesByKey.put(recipeKeys[i], currItems);
			}
		}
    }

	public static final Creator<ShopGroupSection> CREATOR = new Creator<ShopGroupSection>() {
		@Override
		public ShopGroupSection createFromParcel(Parcel in) {
			return new ShopGroupSection(in);
		}

		@Override
		public ShopGroupSection[] newArray(int size) {
			return new ShopGroupSection[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(groupId);
		dest.writeByte((byte) (trackRecipes ? 1 : 0));
		dest.writeInt(ingredients.size());
		Ingredient[] array = new Ingredient[ingredients.size()];
		for (int i = 0; i < ingredients.size(); i++) {
			array[i] = ingredients.get(i);
		}
		dest.writeTypedArray(array, 0);
		dest.writeSerializable(indexByKey);
		dest.writeSerializable(totalAmounts);
		dest.writeSerializable(counts);
		if (trackRecipes) {
			String[] keys = new String[recipesByKey.size()];
			// A local array that hides the counts field, which was already written above; keys and
			// counts are filled in the same pass, so index i matches in both.
			int[] counts = new int[recipesByKey.size()];
			ArrayList<RecipeIdNamePair> allItems = new ArrayList<>(recipesByKey.size() * 2);
			int index = 0;
			for (String key : recipesByKey.keySet()) {
				SortedList<RecipeIdNamePair> items = recipesByKey.get(key);
				keys[index] = key;
				counts[index] = items.size();
				for (int i = 0; i < items.size(); i++) {
					allItems.add(items.get(i));
				}
				index++;
			}
			dest.writeInt(recipesByKey.size());
			dest.writeStringArray(keys);
			dest.writeIntArray(counts);
			dest.writeInt(allItems.size());
			dest.writeTypedList(allItems);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Handles only ingredients whose getShopGroupId equals groupId. Each adds a value scaled by
	 * servings / getPortions(); e.g. getQuantity() 200, getPortions() 4, servings 2 adds
	 * 200 * 2 / 4 = 100. A negative servings lowers the totals instead.
	 */
	public void addIngredients(IngredientsInRecipe recipe, int servings) {
		for (int i = 0; i < recipe.getIngredientCount(); i++) {
			Ingredient ingredient = recipe.getIngredient(i);
			// Ingredients of other shop groups are skipped.
			if (ingredient.getShopGroupId() == groupId) {
				String key = ShoppingListByShopGroup.ingredientKey(ingredient, trackRecipes);
				Float prevAmount = totalAmounts.get(key);
				Float addedAmount;
				if (TextFormatter.canConvert(ingredient)) {
					addedAmount =  TextFormatter.convertAmount(ingredient.getQuantity(), ingredient.getUnit(), ingredient.getBaseUnit(),
							ingredient.getGramsPerDeciliter(), ingredient.getGramsPerDimensionless()) * servings / ingredient.getPortions();
				} else {
					addedAmount = ingredient.getQuantity() * servings / ingredient.getPortions();
				}

				// First time this key is seen: this Ingredient becomes the row, and the totals
				// start from this addition.
				if (prevAmount == null) {
					ingredients.add(ingredient);
					totalAmounts.put(key, addedAmount);
					counts.put(key, servings);
					addRecipeEntry(key, ingredient.getRecipeId(), recipe.getName());
				} else {
					Float newAmount = prevAmount + addedAmount;
					// E.g. adding a recipe with 2 servings and again with 3 leaves the count at 5.
					Integer newCount = counts.get(key) + servings;
					// Reached only with negative servings; then the whole key goes, its row
					// included, along with one recipe entry for this recipe.
					if (newCount <= 0) {
						removeIngredient(ingredient);
						removeRecipeEntry(ingredient, recipe.getRecipeId());
					} else {
						totalAmounts.put(key, newAmount);
						counts.put(key, newCount);
						addRecipeEntry(key, ingredient.getRecipeId(), recipe.getName());
					}
				}

			}
		}
	}

	@Override
	public void selectAll() {
		for (int i = 0; i < ingredients.size(); i++) {
			ingredients.get(i).select();
		}
	}

	@Override
	public void deselectAll() {
		for (int i = 0; i < ingredients.size(); i++) {
			ingredients.get(i).deselect();
		}
	}

	public void addRecipe(IngredientsInRecipe recipe, int num) {
		addIngredients(recipe, num);
	}

    @Override
    public ShoppingListItem getItem(int position) {
        // Position 0 builds a new header on each call; ingredient rows are shifted by one.
        return position == 0 ? new ShoppingListHeaderShopGroup(name, listener) : ingredients.get(position - 1);
    }

    @Override
    public int getItemCount() {
        // An empty group reports no rows at all, not a lone header; e.g. 3 ingredients give 4.
        return ingredients.size() == 0 ? 0 : ingredients.size() + 1;
    }

    @Override
    public boolean isEmpty() {
        return getItemCount() == 0;
    }

	public boolean hasUnselectedItems() {
		if (ingredients.size() == 0)
			return false;

		for (int i = 0; i < ingredients.size(); i++) {
			if (!ingredients.get(i).isChecked()) {
				return true;
			}
		}
		return false;
	}


	@Override
	public boolean isAllSelected() {
		return ingredients.size() > 0 && !hasUnselectedItems();
	}

	/**
	 * Same scaling as addIngredients, subtracted; keys not present are ignored, and recipe entries
	 * are removed only when the key goes. E.g. with a count of 5, removing 2 servings keeps 3, and
	 * removing 3 more drops the key.
	 */
	public void removeIngredients(IngredientsInRecipe recipe, int servings) {
		if (recipe == null)
			return;
		for (int i = 0; i < recipe.getIngredientCount(); i++) {
			Ingredient ingredient = recipe.getIngredient(i);
			if (ingredient.getShopGroupId() == groupId) {
				String key = ShoppingListByShopGroup.ingredientKey(ingredient, trackRecipes);

				Float prevAmount = totalAmounts.get(key);

				Float removedAmount;
				if (TextFormatter.canConvert(ingredient)) {
					removedAmount =  TextFormatter.convertAmount(ingredient.getQuantity(), ingredient.getUnit(), ingredient.getBaseUnit(),
							ingredient.getGramsPerDeciliter(), ingredient.getGramsPerDimensionless()) * servings / ingredient.getPortions();
				} else {
					removedAmount = ingredient.getQuantity() * servings / ingredient.getPortions();
				}

				if (prevAmount != null) {
					Float newAmount = prevAmount - removedAmount;
					Integer newCount = counts.get(key) - servings;

					if (newCount <= 0) {
						removeIngredient(ingredient);
						removeRecipeEntry(ingredient, recipe.getRecipeId());
					} else {
						totalAmounts.put(key, newAmount);
						counts.put(key, newCount);
					}
				}
			}
		}
	}

	/**
	 * listener must be set before this runs, since it is called directly; after parceling it is
	 * null until setListener.
	 */
	private void removeIngredient(Ingredient ingredient) {
		String key = ShoppingListByShopGroup.ingredientKey(ingredient, trackRecipes);

		totalAmounts.remove(key);
		counts.remove(key);
		indexByKey.remove(key);
		ingredients.remove(ingredient);
		listener.removeIngredient(ingredient);
	}

	/**
	 * Creates the list on first use for a key and stores it back.
	 */
	private void addRecipeEntry(String key, int recipeId, String recipeName) {
		if (trackRecipes) {
			SortedList<RecipeIdNamePair> values = recipesByKey.get(key);
			if (values == null)
				values = new SortedList<RecipeIdNamePair>(RecipeIdNamePair.class, new RecipeNameDiffCallback());
			values.add(new RecipeIdNamePair(recipeId, recipeName));
			recipesByKey.put(key, values);
		}
	}

	/**
	 * Removes only the first pair with this recipe id, and drops the key once its list is empty;
	 * does nothing when not tracking.
	 */
	public void removeRecipeEntry(Ingredient ingredient, int recipeId) {
		if (trackRecipes) {
			String key = ShoppingListByShopGroup.ingredientKey(ingredient, trackRecipes);
			SortedList<RecipeIdNamePair> values = recipesByKey.get(key);
			if (values != null) {
				for (int i = 0; i < values.size(); i++) {
					RecipeIdNamePair entry = values.get(i);
					if (entry.recipeId == recipeId) {
						values.remove(entry);
						break;
					}
				}
				if (values.size() == 0) {
					recipesByKey.remove(key);
				} else {
					recipesByKey.put(key, values);
				}
			}
		}
	}

	/**
	 * Acts only when exactly one recipe contributed to this key: finds the first row from another
	 * recipe whose ingredient id also appears in that recipe, and swaps in that recipe's
	 * Ingredient with updateItemAt, which may move it in the sort. recipesById must hold the
	 * contributing recipe id.
	 */
	public void replaceIngredient(Ingredient ingredient, HashMap<Integer, IngredientsInRecipe> recipesById) {
		String key = ShoppingListByShopGroup.ingredientKey(ingredient, trackRecipes);
		SortedList<RecipeIdNamePair> values = recipesByKey.get(key);
		if (values != null && values.size() == 1) {
			int recipeId = values.get(0).recipeId;
			IngredientsInRecipe recipe = recipesById.get(recipeId);
			boolean replaced = false;
			for (int i = 0; i < ingredients.size(); i++) {
				Ingredient ie = ingredients.get(i);

				if (ie.getRecipeId() == recipeId) {
					// skip the ingredient from the recipe
					continue;
				}

				for (int j = 0; j < recipe.getIngredientCount(); j++) {
					Ingredient newIe = recipe.getIngredient(j);
					if (newIe.getIngredientId() == ie.getIngredientId()) {
						ingredients.updateItemAt(i, newIe);
						replaced = true;
						break;
					}
				}

				if (replaced)
					break;
			}
		}
	}

	/**
	 * Null when not tracking, or when the key has no recipes.
	 */
	public SortedList<RecipeIdNamePair> getRecipesFor(Ingredient ingredient) {
		if (!trackRecipes)
			return null;

		String key = ShoppingListByShopGroup.ingredientKey(ingredient, trackRecipes);
		return recipesByKey.get(key);
	}

	/**
	 * Maps each key to its current row position; positions shift whenever rows are added or
	 * removed, so call this after such changes. E.g. rows x, y give x → 0, y → 1.
	 */
	public void rebuildIndex() {
		indexByKey.clear();
		if (ingredients.size() == 0) {
			indexByKey.clear();
		} else {
			for (int i = 0; i < ingredients.size(); i++) {
				Ingredient ie = ingredients.get(i);
				indexByKey.put(ShoppingListByShopGroup.ingredientKey(ie, trackRecipes), i);
			}
		}
	}

	public int getGroupId() {
		return groupId;
	}

	/**
	 * Parceled as the id, then the name.
	 */
	public static class RecipeIdNamePair implements Parcelable {
		public int recipeId;
		public String recipeName;

		public RecipeIdNamePair(int recipeId, String recipeName) {
			this.recipeId = recipeId;
			this.recipeName = recipeName;
		}

		public RecipeIdNamePair(Parcel in) {
			recipeId = in.readInt();
			recipeName = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(recipeId);
			dest.writeString(recipeName);
		}

		public static final Creator<RecipeIdNamePair> CREATOR = new Creator<RecipeIdNamePair>() {
			@Override
			public RecipeIdNamePair createFromParcel(Parcel in) {
				return new RecipeIdNamePair(in);
			}

			@Override
			public RecipeIdNamePair[] newArray(int size) {
				return new RecipeIdNamePair[size];
			}
		};
	}

	public int getIngredientCount() {
        return ingredients.size();
    }

	/**
	 * Counts checked ingredients; the header row is not included.
	 */
	public int countSelected() {
		int result = 0;
		for (int i = 0; i < ingredients.size(); i++) {
			if (ingredients.get(i).isChecked())
				result++;
		}
		return result;
	}

	/**
	 * Null for a key that is not in the section.
	 */
	public Float getAmount(Ingredient ingredient) {
		return totalAmounts.get(ShoppingListByShopGroup.ingredientKey(ingredient, trackRecipes));
	}
}
