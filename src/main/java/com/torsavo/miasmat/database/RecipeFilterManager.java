package com.torsavo.miasmat.database;

import android.content.Context;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.dao.categorytree.CategoryRepository;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the default filter and a reusable search filter. categoryIds is static and replaced by
 * each initialize.
 */
public class RecipeFilterManager {
	
	private FilterCriteria searchFilter;
	private FilterCriteria filter;
	private static HashMap<String, Integer> categoryIds = null;
	private String[] ingredientNames = null;
	private String[] categoryNames = null;
	private String[] tagNames = null;
	private static ArrayList<Recipe> cachedRecipes = null;

	public RecipeFilterManager(Context context) {
		initialize(context);
	}
	
	/**
	 * Default filter: every category and tag, no allergen ids, not strict or exact, time range 0
	 * to the seek bar maximum, sort order "Alle".
	 */
	public void initialize(Context context) {
		searchFilter = new FilterCriteria(context);
		filter = new FilterCriteria(context);
		
		categoryIds = AllergenTable.getAllergenIdMap(context);
		ingredientNames = AllergenTable.getAllergenNames(context);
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
	 * Allergen ids, flags, times and sort order come from the default filter.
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
		FilterCriteria tempFilter = new FilterCriteria(categories, tags, filter.getTagIds(), filter.isStrict(), 
				filter.isExact(), filter.getMinTimeValue(), filter.getMaxTimeValue(), 
				filter.getSortOrder());
		searchFilter.applyFilter(context, tempFilter, callback);
	}
	
	/**
	 * categoryName must be in the map loaded by initialize; a missing key unboxes null and throws.
	 */
	public static int getCategoryId(String categoryName) {
		int id = categoryIds.get(categoryName);
		return id;
	}
	
	/**
	 * Returns null, not an empty array, for null or empty input.
	 */
	public static int[] getCategoryIds(String[] categoryNames) {
		if (categoryNames == null || categoryNames.length == 0) {
			return null;
		}
		int[] ids = new int[categoryNames.length];
		for (int i = 0; i < categoryNames.length; i++) {
			ids[i] = getCategoryId(categoryNames[i]);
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
	
	public String[] getIngredientNames() {
		return ingredientNames;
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
