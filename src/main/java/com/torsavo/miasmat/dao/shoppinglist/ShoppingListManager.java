/*
 * Owns the current shopping list and the mode that decides which list type backs it: by recipe in
 * either order, or by shop group with or without summing. A mode switch builds a new list, from
 * the old one when there is one so its recipes carry over. Most public methods are synchronized on
 * the manager and delegate to the list, because the nested AsyncTasks change the list on a
 * background thread and then call refresh in onPostExecute. State goes to a Bundle under "shli0"
 * plus a file save task, and restoreList rebuilds a list from saved recipes, amounts and
 * selections.
 */
package com.torsavo.miasmat.dao.shoppinglist;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseIntArray;

import com.torsavo.miasmat.activities.TrackedScreen;
import com.torsavo.miasmat.analytics.AnalyticsEvents;
import com.torsavo.miasmat.database.RecipeTable;
import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListItem;
import com.torsavo.miasmat.gui.fragments.shoppinglist.UserDefinedShoppingListItem;
import com.torsavo.miasmat.shoppinglistfiles.ShoppingListFiles;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ShoppingListManager implements ShoppingListView {
	private static final String TAG = ShoppingListManager.class.getSimpleName();

	/**
	 * Default mode for a manager that has not been restored.
	 */
	private ListMode mode = ListMode.BY_SHOP_GROUP_SUMMING;
	private ShoppingListBase list;

	public ShoppingListManager(Context context) {
		createList(context);
	}

	private synchronized void setMode(Context context, ListMode mode) {
		this.mode = mode;

		createList(context);
	}

	/**
	 * Always builds an empty list for the current mode; any recipes in the previous list are
	 * dropped.
	 */
	private synchronized void createList(Context context) {
		switch (mode) {
			case BY_RECIPE_ASCENDING:
				list = new RecipeShoppingList(null, true, this);
				break;
			case BY_RECIPE_DESCENDING:
				list = new RecipeShoppingList(null, false, this);
				break;
			case BY_SHOP_GROUP:
				list = new ShoppingListByShopGroup(context, null, false, this);
				break;
			case BY_SHOP_GROUP_SUMMING:
				list = new ShoppingListByShopGroup(context, null, true, this);
				break;
		}
	}

	/**
	 * Saving also starts a background file save on every call, not only when the list changed.
	 */
	public synchronized void saveState(Bundle outState) {
		outState.putSerializable("shli0", mode);

		if (list != null) {
			list.saveState(outState);
		}

		new ShoppingListFiles.ShoppingListSaveTask(this, getActivity()).execute();
	}

	public synchronized void restoreState(Bundle state) {
		// Both recipe modes use the same Bundle constructor; the list object is rebuilt from the
		// saved state rather than from the current one.
		mode = (ListMode) state.getSerializable("shli0");

		switch (mode) {
			case BY_RECIPE_ASCENDING:
				list = new RecipeShoppingList(state, this);
				break;
			case BY_RECIPE_DESCENDING:
				list = new RecipeShoppingList(state, this);
				break;
			case BY_SHOP_GROUP:
				list = new ShoppingListByShopGroup(state, this);
				break;
			case BY_SHOP_GROUP_SUMMING:
				list = new ShoppingListByShopGroup(state, this);
				break;
		}

		onRecipeCountChanged(getRecipeCount());
	}

	/**
	 * Unlike createList, this carries the current contents into the new list. Asking for the
	 * current mode does nothing.
	 */
	private synchronized void changeMode(Context context, ListMode mode) {
		if (this.mode == mode) {
			return;
		}

		// With no list to copy from, an empty list is built for the new mode.
		if (list == null) {
			setMode(context, mode);
			return;
		}

		this.mode = mode;
		switch (this.mode) {
			case BY_RECIPE_ASCENDING:
				list = new RecipeShoppingList(list, true, this);
				break;
			case BY_RECIPE_DESCENDING:
				list = new RecipeShoppingList(list, false, this);
				break;
			case BY_SHOP_GROUP:
				list = new ShoppingListByShopGroup(context, list, false, this);
				break;
			case BY_SHOP_GROUP_SUMMING:
				list = new ShoppingListByShopGroup(context, list, true, this);
				break;
		}
	}

	public ListMode getMode() {
		return mode;
	}

	public synchronized android.support.v7.util.SortedList<ShopGroupSection.RecipeIdNamePair> getRecipeNames(Ingredient ingredient) {
		// Every switch in this class maps summing mode to ShoppingListByShopGroup, so the cast
		// holds there; other modes give null.
		return mode == ListMode.BY_SHOP_GROUP_SUMMING ? ((ShoppingListByShopGroup) list).getRecipeNames(ingredient) : null;
	}

	public synchronized void removeIngredient(Ingredient ingredient) {
		if (list != null) {
			list.onIngredientRemoved(ingredient);
		}
	}

	/**
	 * Every id is removed first, then the view is refreshed and the recipe count updated once for
	 * the whole batch.
	 */
	public synchronized void removeRecipesById(Context context, int[] recipeIds) {
		for (int id: recipeIds) {
			list.removeRecipeById(id);
		}

		refresh();
		updateRecipeCount();
	}

	/**
	 * An id the table does not return is ignored. graphical is false, so only onRecipeCountChanged
	 * reaches the view.
	 */
	public synchronized void addRecipeById(Context context, int id, int scale) {
		ArrayList<Recipe> recipes = RecipeTable.queryByIds(context, new int[]{id});
		if (recipes.size() == 0) {
			return;
		}

		setRecipeAmount(context, recipes.get(0), scale, false);
	}

	/**
	 * scale is a delta. currentQuantity is used only when the recipe is already listed. A count of 2
	 * with scale -2 removes it, and scale +1 makes it 3.
	 */
	public synchronized void setRecipeAmount(Context context, Recipe recipe, int scale, boolean graphical) {
		// The Integer.MIN_VALUE default is never used in the arithmetic, because currentQuantity
		// matters only when containsRecipe is true.
		int currentQuantity = list.getRecipeQuantity(recipe, Integer.MIN_VALUE);

		if (list.containsRecipe(recipe)) {
			if (currentQuantity + scale <= 0) {
				list.removeRecipe(recipe);
				if (graphical) {
					refresh();
				}
			} else {
				// A null result means redraw the whole list; an array lists the changed row
				// positions.
				int[] positions = list.changeServings(recipe, scale);
				if (positions == null) {
					if (graphical) {
						refresh();
					}
				} else if (graphical) {
					onItemsChanged(positions);
				}
			}
		} else {
			// A recipe not yet listed cannot be added with zero or fewer servings.
			if (scale <= 0) {
				return;
			}

			int[] positions = list.addRecipe(context, recipe, scale);
			if (positions == null) {
				if (graphical) {
					refresh();
				}
			} else if (graphical) {
				onItemsChanged(positions);
			}
		}

		onRecipeCountChanged(getRecipeCount());
	}

	public synchronized String[] restoreList(Context context, ArrayList<Recipe> recipes, String mode, SparseIntArray amounts, JSONArray savedRecipes, ArrayList<UserDefinedShoppingListItem> userItems) {
		ArrayList<String> missing = new ArrayList<String>();

		// ListMode.valueOf throws IllegalArgumentException for a name that matches no mode.
		this.mode = ListMode.valueOf(mode);
		switch (this.mode) {
			case BY_RECIPE_ASCENDING:
				list = new RecipeShoppingList(null, true, this);
				break;
			case BY_RECIPE_DESCENDING:
				list = new RecipeShoppingList(null, false, this);
				break;
			case BY_SHOP_GROUP:
				list = new ShoppingListByShopGroup(context, null, false, this);
				break;
			case BY_SHOP_GROUP_SUMMING:
				list = new ShoppingListByShopGroup(context, null, true, this);
				break;
		}

		for (int i = 0; i < recipes.size(); i++) {
			// A recipe missing from amounts gets 0 from SparseIntArray.get, and setRecipeAmount
			// then skips it.
			int amount = amounts.get(recipes.get(i).getId());
			setRecipeAmount(context, recipes.get(i), amount, false);
		}

		// Expected shape: each entry has "id", "name" and "selectedIngredients", an array of
		// objects holding "groupName" and an "ids" array of ingredient ids.
		if (savedRecipes != null) {
			for (int i = 0; i < savedRecipes.length(); ++i) {
				try {
					JSONObject savedRecipe = savedRecipes.getJSONObject(i);
					int id = savedRecipe.optInt("id");
					String name = savedRecipe.optString("name");

					// Saved recipes that did not make it into the list are reported back by name
					// instead of having selections applied.
					if (!list.hasRecipe(id)) {
						missing.add(name);
						continue;
					}

					JSONArray selectedGroups = savedRecipe.optJSONArray("selectedIngredients");
					for (int j = 0; j < selectedGroups.length(); ++j) {
						JSONObject selectedGroup = selectedGroups.optJSONObject(j);
						String groupName = selectedGroup.optString("groupName");
						JSONArray ids = selectedGroup.optJSONArray("ids");

						for (int k = 0; k < ids.length(); ++k) {
							int ingredientId = ids.optInt(k);

							list.selectIngredient(id, ingredientId, groupName);
						}
					}
				} catch (JSONException e) {
					// Malformed entries are skipped.
				}
			}
		}

		setUserItems(userItems);

		// Copies the missing names in their order of discovery; an empty array means every saved
		// recipe was found.
		String[] missingRecipes = new String[missing.size()];
		for (int i = 0; i < missing.size(); ++i) {
			missingRecipes[i] = missing.get(i);
		}

		return missingRecipes;
	}

	public void setUserItems(ArrayList<UserDefinedShoppingListItem> items) {
		if (list != null) {
			list.setUserItems(items);
		}
	}

	public synchronized ShoppingListItem getItem(int position) {
		return list.getItem(position);
	}

	public synchronized int getItemCount() {
		return list.getTotalCount();
	}

	public synchronized int getRecipeAmount(Recipe recipe) {
		return list.getRecipeQuantity(recipe, 0);
	}

	public synchronized int getRecipeQuantity(int id) {
		return list.getQuantityOr(id, 0);
	}

	public synchronized int getRecipeCount() {
		// With no list there are no recipes, so 0.
		return list == null ? 0 : list.getRecipes().size();
	}

	public synchronized float getIngredientAmount(Ingredient ingredient) {
		return list.getIngredientAmount(ingredient);
	}

	public synchronized void onItemChecked(TrackedScreen screen) {
		list.incrementChecked(screen, mode);
	}

	public synchronized void onItemUnchecked() {
		list.decrementChecked();
	}

	public synchronized String getSummary() {
		return list.getListName();
	}

	public synchronized void saveList(String name, TrackedScreen screen) {
		new ShoppingListFiles.ShoppingListSaveTask(this, name, false, getActivity()).execute();
		AnalyticsEvents.sendShoppingListSaved(screen);
	}

	public synchronized void reloadList(Context context) {
		createList(context);
	}

	public boolean isEmpty() {
		// A missing list counts as empty.
		return list == null ? true : list.isEmpty();
	}

	public ShoppingListBase getList() {
		return list;
	}

	public void checkAll() {
		if (list != null) {
			list.checkAll();
		}
	}

	public void uncheckAll() {
		if (list != null) {
			list.uncheckAll();
		}
	}

	/**
	 * The order of ids follows HashMap iteration and is not sorted.
	 */
	public synchronized int[] getRecipeIds() {
		HashMap<Integer, Recipe> recipes = list.getRecipes();
		int[] ids = new int[recipes.size()];

		int index = 0;
		for (int id : recipes.keySet()) {
			ids[index++] = recipes.get(id).getId();
		}

		return ids;
	}

	public synchronized HashMap<Integer, Recipe> getRecipes() {
		return list.getRecipes();
	}

	public synchronized ArrayList<UserDefinedShoppingListItem> getUserItems() {
		return list.getUserItems();
	}

	public String buildShareText(boolean withAmounts) {
		return list.buildShareText(withAmounts);
	}

	/**
	 * Runs changeMode on a background thread, then refreshes the view in onPostExecute, which
	 * AsyncTask runs on the UI thread.
	 */
	public static class SetModeTask extends AsyncTask<Void, Void, Void> {
		private Context context;
		private ListMode mode;
		private ShoppingListManager manager;

		public SetModeTask(ShoppingListManager manager, Context context, ListMode mode) {
			this.manager = manager;
			this.context = context;
			this.mode = mode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			manager.changeMode(context, mode);

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			manager.refresh();
		}
	}

	/**
	 * Replaces the list with an empty one for the current mode in the background, then refreshes
	 * the view.
	 */
	public static class LoadTask extends AsyncTask<Void, Void, Void> {
		private Context context;
		private ShoppingListManager manager;

		public LoadTask(ShoppingListManager manager, Context context) {
			this.manager = manager;
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			manager.reloadList(context);

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			manager.refresh();
		}
	}
	/**
	 * amount is a servings delta passed to setRecipeAmount, and refresh becomes its graphical
	 * flag.
	 */
	public static class AddRecipeTask extends AsyncTask<Void, Void, Void> {
		private Context context;
		private ShoppingListManager manager;
		private Recipe recipe;
		private int amount;
		private boolean refresh;

		public AddRecipeTask(ShoppingListManager manager, Context context, Recipe recipe, int amount, boolean refresh) {
			this.manager = manager;
			this.context = context;
			this.recipe = recipe;
			this.amount = amount;
			this.refresh = refresh;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			manager.setRecipeAmount(context, recipe, amount, refresh);
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			// The view is refreshed here whatever the refresh flag was.
			manager.refresh();
		}
	}


	/**
	 * The two recipe modes differ only in the ascending flag, the two shop group modes only in the
	 * summing flag.
	 */
	public enum ListMode {BY_RECIPE_ASCENDING, BY_RECIPE_DESCENDING, BY_SHOP_GROUP, BY_SHOP_GROUP_SUMMING}
}
