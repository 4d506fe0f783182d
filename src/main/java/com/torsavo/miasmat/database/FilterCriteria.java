/*
 * Holds one recipe filter and turns its names into SQL IN-list fragments. applyFilter copies
 * another filter's values into this object and then runs RecipeTable's query on a background
 * thread, which also calls the callback with the result. The time defaults decide whether a bound
 * counts as unchanged; only the Context constructor reads the seek bar maximum into them. Arrays
 * are stored by reference in every setter and constructor.
 */
package com.torsavo.miasmat.database;

import android.content.Context;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.dao.Recipe;

import java.util.ArrayList;

/**
 * Criteria read by RecipeTable.queryByFilter. allergens holds names that getAllergenIdsSql maps to
 * ids through RecipeFilterManager's map.
 */
public class FilterCriteria {
	
	private String[] allergens;
	private String[] categories;
	private String[] tags;
	private boolean vegetarian;
	private boolean vegan;
	private int minTimeValue;
	private int maxTimeValue;
	private int defaultMinTime;
	private int defaultMaxTime;
	private String difficulty;
	
	public FilterCriteria(Context context) {
		defaultMinTime = 0;
		// isMaxTimeDefault compares maxTimeValue against this resource value.
		defaultMaxTime = context.getResources().getInteger(R.integer.mm_filter_recipes_activity_time_seeker_max);

		allergens = new String[0];
		categories = new String[0];
		tags = new String[0];
		vegetarian = false;
		vegan = false;
		minTimeValue = defaultMinTime;
		maxTimeValue = defaultMaxTime;
		// "Alle" is the value isAllDifficulties checks for.
		difficulty = "Alle";
	}
	
	/**
	 * Leaves defaultMinTime and defaultMaxTime at 0, so here isMinTimeDefault and isMaxTimeDefault
	 * compare with 0.
	 */
	public FilterCriteria(String[] categories, String[] tags, String[] allergens, boolean vegetarian, boolean vegan, 
			int minValue, int maxValue, String difficulty) {
		setCriteria(categories, tags, allergens, vegetarian, vegan, minValue, maxValue, difficulty);
	}
	
	public void applyFilter(Context context, FilterCriteria otherFilter, RecipesCallback callback) {
		// This object's own fields are overwritten first, so the getters show the latest request
		// even while a thread from an earlier call is still querying.
		setCriteria(otherFilter.getCategories(), otherFilter.getTags(), otherFilter.getAllergens(), otherFilter.isVegetarian(), 
				otherFilter.isVegan(), otherFilter.getMinTimeValue(), otherFilter.getMaxTimeValue(), otherFilter.getDifficulty());
		runFilterAsync(context, callback);
	}

	private void runFilterAsync(final Context context, final RecipesCallback callback) {
		// The thread reads a snapshot, so a later applyFilter cannot change the criteria it queries.
		final FilterCriteria criteria = new FilterCriteria(context);
		criteria.setCriteria(categories, tags, allergens, vegetarian, vegan, minTimeValue, maxTimeValue, difficulty);
		Thread filterThread = new Thread() {
			@Override
			public void run() {
				ArrayList<Recipe> recipes = RecipeTable.queryByFilter(context, criteria);
				// This runs on FilterRecipesThread, not the main thread, so the callback must post
				// any UI work itself.
				callback.onRecipesFiltered(recipes);
			}
		};
		filterThread.setName("FilterRecipesThread");
		filterThread.start();
	}
	
	public void setCriteria(String[] categories, String[] tags, String[] allergens,
			boolean vegetarian, boolean vegan, int minValue, 
			int maxValue, String difficulty) {
		
		this.categories = categories;
		this.tags = tags;
		this.allergens = allergens;
		this.vegetarian = vegetarian;
		this.vegan = vegan;
		this.minTimeValue = minValue;
		this.maxTimeValue = maxValue;
		this.difficulty = difficulty;
	}
	
	/**
	 * Only categories and tags count here; allergens, diet flags, times and difficulty are
	 * ignored.
	 */
	public boolean isUnfiltered() {
		return (categories == null || categories.length == 0) 
				&& (tags == null || tags.length == 0);
	}
	
	public String[] getCategories() {
		return categories;
	}

	public String[] getTags() {
		return tags;
	}

	public String[] getAllergens() {
		return allergens;
	}

	public boolean isVegetarian() {
		return vegetarian;
	}

	public boolean isVegan() {
		return vegan;
	}

	public String getDifficulty() {
		return difficulty;
	}
	
	/**
	 * Tests difficulty against "Alle".
	 */
	public boolean isAllDifficulties() {
		// compareTo is case-sensitive, so "alle" does not match, and a null difficulty throws.
		return difficulty.compareTo("Alle") == 0;
	}

	public int getMinTimeValue() {
		return minTimeValue;
	}

	public int getMaxTimeValue() {
		return maxTimeValue;
	}
	
	public boolean isMaxTimeDefault() {
		return maxTimeValue == defaultMaxTime;
	}
	
	public boolean isMinTimeDefault() {
		return minTimeValue == defaultMinTime;
	}
	
	public String getAllergenIdsSql() {
		// Returns null when there are no allergens; every name must be in the allergen map.
		// Example: ids 3 and 7 give (3, 7).
		return RecipeFilterManager.formatIdList(RecipeFilterManager.getAllergenIds(allergens));
	}
	
	public String getCategoriesSql() {
		// Returns null for no categories; otherwise each name is quoted, so {"Soup", "Bread"}
		// gives ("Soup", "Bread").
		boolean filter = categories != null && categories.length > 0;
		if (!filter) {
			return null;
		}
		String list = "(";
		for (int i = 0; i < categories.length - 1; i++) {
			list += "\"" + categories[i] + "\", ";
		}
		list += "\"" + categories[categories.length - 1] + "\")";
		return list;
	}
	
	public String getTagsSql() {
		// Same format as getCategoriesSql, built from tags.
		boolean filter = tags != null && tags.length > 0;
		if (!filter) {
			return null;
		}
		String list = "(";
		for (int i = 0; i < tags.length - 1; i++) {
			list += "\"" + tags[i] + "\", ";
		}
		list += "\"" + tags[tags.length - 1] + "\")";
		return list;
	}
	
	/**
	 * Example with both lists set: categories {"A"} and tags {"B", "C"} give ("A", "B", "C"). The
	 * category loop writes every entry with a trailing comma, and the last tag closes the list.
	 */
	public String getCombinedSql() {
		boolean filterCategories = categories != null && categories.length > 0;
		boolean filterTags = tags != null && tags.length > 0;
		String list = null;
		if (filterCategories && !filterTags) {
			list = getCategoriesSql();
		} else if (!filterCategories && filterTags) {
			list = getTagsSql();
		} else if (!filterCategories && !filterTags){
			return null;
		} else {
			list = "(";
			for (int i = 0; i < categories.length; i++) {
				list += "\"" + categories[i] + "\", ";
			}
			for (int i = 0; i < tags.length - 1; i++) {
				list += "\"" + tags[i] + "\", ";
			}
			list += "\"" + tags[tags.length - 1] + "\")";
		}
		return list;
	}
}
