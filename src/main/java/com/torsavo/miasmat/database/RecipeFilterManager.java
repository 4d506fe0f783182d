package com.torsavo.miasmat.database;

import android.content.Context;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.dao.categorytree.CategoryRepository;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the default filter and a reusable search filter. allergenIds is static and replaced by
 * each initialize.
 */
public class RecipeFilterManager {
	
	private FilterCriteria searchFilter;
	private FilterCriteria filter;
	private static HashMap<String, Integer> allergenIds = null;
	private String[] allergenNames = null;
	private String[] categoryNames = null;
	private String[] tagNames = null;
	private static ArrayList<Recipe> cachedRecipes = null;

	public RecipeFilterManager(Context context) {
		initialize(context);
	}
	
	/**
	 * Default filter: every category and tag, no allergens, not vegetarian or vegan, time range 0
	 * to the seek bar maximum, difficulty "Alle".
	 */
	public void initialize(Context context) {
		searchFilter = new FilterCriteria(context);
		filter = new FilterCriteria(context);
		
		allergenIds = AllergenTable.getAllergenIdMap(context);
		allergenNames = AllergenTable.getAllergenNames(context);
		categoryNames = WpTermsTable.findRecipeCategoryNames(context);
		tagNames = WpTermsTable.findTagNames(context);
		int maxTime = context.getResources().getInteger(R.integer.mm_filter_recipes_activity_time_seeker_max);
		filter.setCriteria(categoryNames, tagNames, new String[0], false, false, 0, maxTime, "Alle");
	}
	
	public void search(Context context, FilterCriteria otherFilter, RecipesCallback callback) {
		searchFilter.applyFilter(context, otherFilter, callback);
	}
	
	/**
	 * "Alle" as the top level searches all top-level categories. "Alle" as the subcategory
	 * searches every subcategory of the top level, or the top level itself when it has none.
	 * Allergens, flags, times and difficulty come from the default filter.
	 */
	public void searchByCategory(Context context, String topLevelName, String subcategoryName, RecipesCallback callback) {
		String[] categories;
		String[] tags;
		if (topLevelName.compareTo("Alle") == 0) {
			categories = CategoryRepository.getTopLevelNames(context);
			tags = new String[]{};
		} else {
			if (subcategoryName.compareTo("Alle") == 0) {
				tags = CategoryRepository.getSubcategoryNames(context, topLevelName);
			} else {
				tags = new String[]{subcategoryName};
			}
			categories = tags == null || tags.length == 0 ? new String[]{topLevelName} : new String[]{};
		}
		FilterCriteria tempFilter = new FilterCriteria(categories, tags, filter.getAllergens(), filter.isVegetarian(), 
				filter.isVegan(), filter.getMinTimeValue(), filter.getMaxTimeValue(), 
				filter.getDifficulty());
		searchFilter.applyFilter(context, tempFilter, callback);
	}
	
	/**
	 * allergenName must be in the map loaded by initialize; a missing key unboxes null and throws.
	 */
	public static int getAllergenId(String allergenName) {
		return allergenIds.get(allergenName);
	}
	
	/**
	 * Returns null, not an empty array, for null or empty input.
	 */
	public static int[] getAllergenIds(String[] allergenNames) {
		if (allergenNames == null || allergenNames.length == 0) {
			return null;
		}
		int[] ids = new int[allergenNames.length];
		for (int i = 0; i < allergenNames.length; i++) {
			ids[i] = getAllergenId(allergenNames[i]);
		}
		return ids;
	}
	
	/**
	 * Example: {3, 7, 12} gives "(3, 7, 12)"; null or empty gives null.
	 */
	public static String formatIdList(int[] ids) {
		if (ids == null || ids.length == 0) {
			return null;
		}
		String list = "(";
		for (int i = 0; i < ids.length - 1; i++) {
			list += ids[i] + ", ";
		}
		list += ids[ids.length - 1] + ")";
		return list;
	}
	
	public String[] getAllergenNames() {
		return allergenNames;
	}
	
	public String[] getCategoryNames() {
		return categoryNames;
	}
	
	public String[] getTagNames() {
		return tagNames;
	}

	public FilterCriteria getFilter() {
		return filter;
	}
}
