/*
 * Builds a shopping list whose rows are grouped into one section per shop group read from
 * ShopGroupTable. Recipes are kept in three inherited maps keyed by recipe id: recipes, quantities
 * (servings) and ingredientsByRecipe. Each add, servings change or removal updates those maps and
 * pushes the ingredients to every section, then calls rebuildIndex on each section. Adding and
 * removing also call recalculateTotals, which refreshes the item, checked and row counters that
 * getItem relies on. getItem maps one flat row position onto the non-empty sections in order, then
 * onto the user-defined items after them.
 */
package com.torsavo.miasmat.dao.shoppinglist;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import com.torsavo.miasmat.database.RecipeTable;
import com.torsavo.miasmat.database.ShopGroupTable;
import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.IngredientsInRecipe;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListItem;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListNoRecipesSelected;
import com.torsavo.miasmat.util.RecipeSharer;
import com.torsavo.miasmat.util.TextFormatter;

import java.util.ArrayList;

public class ShoppingListByShopGroup extends ShoppingListBase {
	/**
	 * Passed to every section when it is built, and also decides whether removeRecipe drops
	 * per-recipe entries; saved in the Bundle under "shgrma0".
	 */
	private boolean summing;

	/**
	 * Sections must exist before addRecipesToSections, which walks them. A null listBase gives the
	 * empty sections with no recipes.
	 */
	public ShoppingListByShopGroup(Context context, ShoppingListBase listBase, boolean summing, ShoppingListManager manager) {
		super(listBase, manager);

		// Must be set before createSections, because each new section copies the flag at
		// construction.
		this.summing = summing;

		createSections(context);

		if (listBase != null) {
			addRecipesToSections();
		}
	}

	public ShoppingListByShopGroup(Bundle state, ShoppingListManager manager) {
		super(state, manager);
	}

	@Override
	public void restoreState(Bundle state) {
		super.restoreState(state);

		// Read before createSections below, so sections built here get the restored flag rather
		// than the field's default of false.
		summing = state.getBoolean("shgrma0");

		// Sections restored by the base class are reused; the shop group table is queried only
		// when none came back.
		if (sections == null || sections.isEmpty()) {
			createSections(getListener().getActivity());
		}

		// Every section, whether restored or just built, is given the current listener.
		for (BaseSection section : sections) {
			section.setListener(listener);
		}
	}

	@Override
	public void saveState(Bundle state) {
		super.saveState(state);

		state.putBoolean("shgrma0", summing);
	}

	/**
	 * One section per entry of the SparseArray, in its key order, so section order follows shop
	 * group ids. Replaces any existing section list.
	 */
	private void createSections(Context context) {
		SparseArray<String> shopGroups = ShopGroupTable.queryAll(context);

		sections = new ArrayList<>(shopGroups.size());
		for (int i = 0; i < shopGroups.size(); i++) {
			int id = shopGroups.keyAt(i);
			String name = shopGroups.get(id);

			ShopGroupSection section = new ShopGroupSection(name, id, summing, listener);
			sections.add(section);
		}
	}

	/**
	 * Every recipe's ingredients, scaled by its stored servings (0 if absent), are offered to
	 * every section; the section decides what it keeps.
	 */
	private void addRecipesToSections() {
		if (ingredientsByRecipe == null) {
			return;
		}

		for (int i = 0; i < sections.size(); i++) {
			ShopGroupSection section = (ShopGroupSection) sections.get(i);

			for (Integer id: recipes.keySet()) {
				section.addIngredients(ingredientsByRecipe.get(id), quantities.get(id, 0));
			}
		}

		recalculateTotals();
	}

	@Override
	public int[] addRecipe(Context context, Recipe newRecipe, int scale) {
		if (quantities.get(newRecipe.getId(), 0) != 0) {
			return changeServings(newRecipe, scale);
		}

		// The recipe is new: add its ingredients to every section.
		IngredientsInRecipe ingredients = RecipeTable.queryIngredients(context, newRecipe.getId());
		// Nothing is stored when the recipe has no ingredient data, and the empty array tells the
		// manager there are no rows to update.
		if (ingredients == null) {
			return new int[0];
		}
		// The maps are filled before the sections, so later changeServings and removeRecipe calls
		// find the recipe.
		recipes.put(newRecipe.getId(), newRecipe);
		quantities.put(newRecipe.getId(), scale);
		ingredientsByRecipe.put(newRecipe.getId(), ingredients);
		for (int i = 0; i < sections.size(); i++) {
			ShopGroupSection section = (ShopGroupSection) sections.get(i);

			section.addIngredients(ingredients, scale);
			section.rebuildIndex();
		}

		recalculateTotals();
		// A null result makes ShoppingListManager.setRecipeAmount redraw the whole list instead of
		// single rows.
		return null;
	}

	@Override
	public int[] changeServings(Recipe recipe, int scale) {
		IngredientsInRecipe ingredients;

		// scale is a change in servings, not a new total. A recipe that is not listed gives an
		// empty array and nothing changes.
		int currentCount = quantities.get(recipe.getId(), 0);
		if (currentCount == 0) {
			return new int[]{};
		}
		ingredients = ingredientsByRecipe.get(recipe.getId());
		if (ingredients == null) {
			return null;
		}

		// A count of 2 with scale -3 reaches -1, so the recipe is removed outright rather than
		// left at zero or below.
		if (currentCount + scale <= 0) {
			return removeRecipe(recipe);
		}
		for (int i = 0; i < sections.size(); i++) {
			ShopGroupSection section = (ShopGroupSection) sections.get(i);

			section.addRecipe(ingredients, scale);
			section.rebuildIndex();
		}

		// The stored count becomes the old count plus the delta: 2 with scale +1 gives 3.
		quantities.put(recipe.getId(), quantities.get(recipe.getId()) + scale);
		return null;
	}

	@Override
	public int[] removeRecipeById(int id) {
		Recipe recipe = recipes.get(id);
		// An id not in the list gives an empty array and leaves everything unchanged.
		if (recipe == null) {
			return new int[]{};
		}

		return removeRecipe(recipe);
	}

	@Override
	public int[] removeRecipe(Recipe recipe) {
		IngredientsInRecipe ingredients = ingredientsByRecipe.get(recipe.getId());
		if (ingredients == null) {
			return new int[]{};
		}

		// The stored servings tell each section how much of each ingredient to subtract.
		int servings = quantities.get(recipe.getId());
		for (int i = 0; i < sections.size(); i++) {
			ShopGroupSection section = (ShopGroupSection) sections.get(i);

			section.removeIngredients(ingredients, servings);
			// Runs per section, before rebuildIndex, so the index reflects both the subtraction
			// and the dropped entries.
			removeRecipeEntries(section, ingredients);

			section.rebuildIndex();
		}

		// The map entries go only after the loop, so removeRecipeEntries still sees this
		// recipe in ingredientsByRecipe.
		quantities.delete(recipe.getId());
		recipes.remove(recipe.getId());
		ingredientsByRecipe.remove(recipe.getId());

		recalculateTotals();

		return null;
	}

	/**
	 * Only in summing mode. Each ingredient of the removed recipe whose shop group id equals this
	 * section's group id loses its recipe entry. replaceIngredient then gets the whole recipe map.
	 */
	private void removeRecipeEntries(ShopGroupSection section,
	                                     IngredientsInRecipe ingredients) {
		if (!summing) {
			return;
		}

		for (int i = 0; i < ingredients.getIngredientCount(); i++) {
			Ingredient ingredient = ingredients.getIngredient(i);
			// The ingredient's shop group id is matched to the group id here, in getIngredientAmount
			// and in getRecipeNames. All three must agree.
			if (ingredient.getShopGroupId() == section.getGroupId()) {
				section.removeRecipeEntry(ingredient, ingredient.getRecipeId());
				section.replaceIngredient(ingredient, ingredientsByRecipe);
			}
		}
	}

	@Override
	public ShoppingListItem getItem(int position) {
		// With no section rows, row 0 is the "no recipes selected" placeholder.
		if (position == 0 && sectionRowCount == 0) {
			return new ShoppingListNoRecipesSelected();
		}

		// sectionRowCount is the sum of the sections' item counts, so the walk ends once all
		// section rows are passed. Empty sections are skipped.
		int previousGroupCounts = 0;
		int i = 0;
		// Example: section counts 3, 0 and 4 give sectionRowCount 7. Position 5 passes the first
		// section (prev 3), skips the empty one, and lands in the third at index 5 - 3 = 2.
		while (previousGroupCounts < sectionRowCount) {
			ShopGroupSection section = (ShopGroupSection) sections.get(i);
			if (section.getItemCount() == 0) {
				i++;
				continue;
			}

			if (position > previousGroupCounts + section.getItemCount() - 1) {
				previousGroupCounts += section.getItemCount();
				i++;
				continue;
			}

			// The arithmetic reduces to position - previousGroupCounts, the row's index inside
			// this section.
			return section.getItem(position - (previousGroupCounts + section.getItemCount() - 1) + section.getItemCount() - 1);
		}

		// Rows past the sections are user items. When there are no section rows, the placeholder
		// takes row 0, so position 1 maps to user item 0.
		return getUserItemAt(sectionRowCount == 0 ? position - sectionRowCount - 1 : position - sectionRowCount);
	}

	@Override
	public float getIngredientAmount(Ingredient ingredient) {
		for (int i = 0; i < sections.size(); i++) {
			ShopGroupSection section = (ShopGroupSection) sections.get(i);
			if (section.getGroupId() != ingredient.getShopGroupId()) {
				continue;
			}

			Float amount = section.getAmount(ingredient);
			return amount == null ? 0.0f : amount;
		}

		return 0.0f;
	}

	/**
	 * Returns the recipe list of the first section matching the ingredient's shop group id, or
	 * null when no section matches.
	 */
	public android.support.v7.util.SortedList<ShopGroupSection.RecipeIdNamePair> getRecipeNames(Ingredient ingredient) {
		for (BaseSection base: sections) {
			ShopGroupSection section = (ShopGroupSection) base;

			if (section.getGroupId() != ingredient.getShopGroupId()) {
				continue;
			}

			return section.getRecipesFor(ingredient);
		}

		return null;
	}

	@Override
	public void checkAll() {
		// The base class state is updated first, then each section selects its own rows.
		super.checkAll();

		if (sections != null) {
			for (BaseSection section: sections) {
				section.selectAll();
			}
		}
	}

	@Override
	public void uncheckAll() {
		super.uncheckAll();

		if (sections != null) {
			for (BaseSection section: sections) {
				section.deselectAll();
			}
		}
	}

	@Override
	public void selectIngredient(int recipeId, int ingredientId, String groupName) {
		// The recipe must be in ingredientsByRecipe; restoreList calls this only after
		// list.hasRecipe(id).
		IngredientsInRecipe ingredients = ingredientsByRecipe.get(recipeId);

		for (int i = 0; i < ingredients.getIngredientCount(); ++i) {
			Ingredient ingredient = ingredients.getIngredient(i);

			if (ingredientId != ingredient.getIngredientId()) {
				continue;
			}

			// A null or empty groupName selects the ingredient in every group. Already checked
			// ingredients are skipped so checkedCount counts each one once.
			if ((groupName == null || groupName.isEmpty() || groupName.compareTo(ingredient.getGroupName()) == 0)
					&& !ingredient.isChecked()) {
				ingredient.select();
				++checkedCount;
			}
		}
	}

	@Override
	public String getListName() {
		return "";
	}

	/**
	 * itemCount sums ingredients and checkedCount sums selected ones. sectionRowCount sums section
	 * rows and is the row count that getItem walks.
	 */
	private void recalculateTotals() {
		// All three counters start from zero, so calling this repeatedly never adds to stale
		// totals.
		itemCount = 0;
		sectionRowCount = 0;
		checkedCount = 0;

		for (int i = 0; i < sections.size(); i++) {
			ShopGroupSection section = (ShopGroupSection) sections.get(i);

			itemCount += section.getIngredientCount();
			checkedCount += section.countSelected();

			sectionRowCount += section.getItemCount();
		}
	}

	/**
	 * With trackRecipes the key is the ingredient id followed by either the base unit or the
	 * unit. Otherwise the a/b/c markers split the fields: recipe 12 with ingredient 3 gives
	 * "a12b3", and recipe 1 with ingredient 23 gives "a1b23".
	 */
	public static String ingredientKey(Ingredient ingredient, boolean trackRecipes) {
		return trackRecipes
				? TextFormatter.canConvert(ingredient)
						? ingredient.getIngredientId() + ingredient.getBaseUnit()
						: ingredient.getIngredientId() + ingredient.getUnit()
				: ingredient.hasGroupName()
						? "a" + ingredient.getRecipeId() + "b" + ingredient.getGroupName() + "c" + ingredient.getIngredientId()
						: "a" + ingredient.getRecipeId() + "b" + ingredient.getIngredientId();
	}

	@Override
	public String buildShareText(boolean withAmounts) {
		// Becomes true only when RecipeSharer.appendItem reports that it wrote at least one item.
		boolean anythingAdded = false;
		Activity context = listener.getActivity();

		StringBuilder builder = new StringBuilder();

		builder.append(RecipeSharer.getHeader(context, withAmounts, listener.getMode()));

		RecipeSharer.appendSeparator(builder, withAmounts);

		// One line per listed recipe with its servings count, each followed by a separator.
		for (Integer recipeId : recipes.keySet()) {
			Recipe recipe = recipes.get(recipeId);
			int count = quantities.get(recipeId);

			builder.append(RecipeSharer.buildRecipeLine(context, recipe, count, withAmounts));
			RecipeSharer.appendSeparator(builder, withAmounts);
		}

		RecipeSharer.appendSeparator(builder, withAmounts);

		for (BaseSection section: sections) {
			// A section whose rows are all selected contributes nothing; in other sections
			// appendItem decides for each row.
			if (section.isAllSelected()) {
				continue;
			}

			for (int i = 0; i < section.getItemCount(); i++) {
				ShoppingListItem item = section.getItem(i);

				anythingAdded |= RecipeSharer.appendItem(listener, builder, withAmounts, item, section, null);
			}
		}

		if (!userSection.isEmpty() && !userSection.isAllSelected()) {
			for (int i = 0; i < userSection.getItemCount() - 1; ++i) {
				ShoppingListItem item = userSection.getItem(i);

				anythingAdded |= RecipeSharer.appendItem(listener, builder, withAmounts, item, userSection, null);
			}
		}

		// When no item was written, null is returned, so text holding only the header and recipe
		// lines is never shared.
		if (anythingAdded) {
			RecipeSharer.appendSeparator(builder, withAmounts);
			builder.append(RecipeSharer.getFooter(context, withAmounts));
			return builder.toString();
		}

		return null;
	}
}
