/*
 * Ranks recipes for a free-text term by counting case-insensitive literal occurrences in each
 * recipe's name, ingredient names and category names, optionally limited to a given recipe list.
 * Each of the three matchers runs its own query and adds the ids it matches to a shared set. The
 * union of those ids is then loaded through RecipeTable.queryByIds and scored by rankRecipes with
 * weights of 10, 1 and 5. A SortedList keeps the highest score first, and the result is copied
 * into a plain list. With no database, the result is an empty list.
 */
package com.torsavo.miasmat.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;

import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.dao.categorytree.CategoryRepository;
import com.torsavo.miasmat.util.TextFormatter;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecipeSearch {

	public static ArrayList<Recipe> searchRecipes(String searchTerm, Context context, ArrayList<Recipe> prefilteredRecipes) {
		ArrayList<Recipe> searchResult;
		SQLiteDatabase db = DatabaseManager.getDatabase(context);
		if (db == null) {
			searchResult = new ArrayList<>(0);
		} else {
			// An empty trimmed term matches every name, because the empty pattern is found
			// length+1 times in each string.
			searchTerm = searchTerm.trim();
			
			String idList = null;
			// A null or empty list means no restriction at all, not an empty result.
			if (prefilteredRecipes != null && prefilteredRecipes.size() > 0) {
				int[] ids = new int[prefilteredRecipes.size()];
				for (int i = 0; i < prefilteredRecipes.size(); i++) {
					ids[i] = prefilteredRecipes.get(i).getId();
				}
				idList = TextFormatter.formatIntArray(ids);
			}
			
			// Find and count matches for name, ingredients and categories separately:
			Set<Integer> resultSet = new TreeSet<>();
			SparseIntArray recipesWithMatchingNames = matchNames(db, searchTerm, idList, resultSet);
			SparseIntArray recipesWithMatchingIngredients = matchIngredients(db, searchTerm, idList, resultSet);
			SparseIntArray recipesWithMatchingCategories = matchCategories(context, db, searchTerm, idList, resultSet);
			
			// Combine results, weigh name higher than ingredients, 
			// and categories higher than ingredients, but lower than name:
			int[] recipeIds = new int[resultSet.size()];
			int x = 0;
			for (Integer i : resultSet) {
				recipeIds[x++] = i;
			}
			android.support.v7.util.SortedList<ScoredRecipe> scoredRecipes = rankRecipes(context, recipeIds, recipesWithMatchingNames, recipesWithMatchingIngredients, recipesWithMatchingCategories);
			
			// Copies the recipes in ranked order and drops the scores.
			searchResult = new ArrayList<>(scoredRecipes.size());
			for (int i = 0; i < scoredRecipes.size(); i++) {
				ScoredRecipe recipe = scoredRecipes.get(i);
				searchResult.add(recipe.recipe);
			}
		}
		
		return searchResult;
	}

	private static SparseIntArray matchNames(SQLiteDatabase db, String searchTerm, String recipeIds, Set<Integer> resultSet) {
		SparseIntArray recipesWithMatchingNames = new SparseIntArray(20);
		// Pattern.quote makes regex characters in the term literal, and (?i) ignores case.
		Pattern p = Pattern.compile("(?i)" + Pattern.quote(searchTerm));
		String sql = "SELECT _id, name FROM mm_recipes";
		if (recipeIds != null) {
			sql += " WHERE _id IN " + recipeIds;
		}
		Cursor cur = db.rawQuery(sql, null);
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			int id = cur.getInt(0);
			Matcher m = p.matcher(cur.getString(1));
			int numMatches = 0;
			// Counts occurrences that do not overlap, so "aa" in "aaaa" counts 2.
			while (m.find()) {
				numMatches++;
			}
			if (numMatches > 0) {
				resultSet.add(id);
				recipesWithMatchingNames.append(id, numMatches);
			}
			cur.moveToNext();
		}
		cur.close();
		return recipesWithMatchingNames;
	}

	private static SparseIntArray matchIngredients(SQLiteDatabase db, String searchTerm, String recipeIds, Set<Integer> resultSet) {
		SparseIntArray recipesWithMatchingIngredients = new SparseIntArray(20);
		Pattern p = Pattern.compile("(?i)" + Pattern.quote(searchTerm));
		String sql = "SELECT r._id, i.name FROM mm_recipes AS r "
				+ " INNER JOIN mm_ingredient_in_recipe AS ir "
				+ " ON r._id = ir.recipe_id "
				+ "INNER JOIN mm_ingredients AS i "
				+ " ON i._id = ir.ingredient_id";
		if (recipeIds != null) {
			sql += " WHERE r._id IN " + recipeIds;
		}
		Cursor cur = db.rawQuery(sql, null);
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			int recipeId = cur.getInt(0);
			int numMatches = 0;
			// This inner loop consumes the rows of a recipe that arrive next to each other and
			// advances the cursor; rows of the same recipe that come later add to its count.
			while (!cur.isAfterLast() && cur.getInt(0) == recipeId) {
				Matcher m = p.matcher(cur.getString(1));
				while (m.find()) {
					numMatches++;
				}
				cur.moveToNext();
			}
			if (numMatches > 0) {
				resultSet.add(recipeId);
				recipesWithMatchingIngredients.append(recipeId, recipesWithMatchingIngredients.get(recipeId, 0) + numMatches);
			}
		}
		cur.close();
		return recipesWithMatchingIngredients;
	}
	

	private static SparseIntArray matchCategories(Context context, SQLiteDatabase db, String searchTerm, String recipeIds, Set<Integer> resultSet) {
		SparseIntArray recipesWithMatchingCategories = new SparseIntArray(20);
		Pattern p = Pattern.compile("(?i)" + Pattern.quote(searchTerm));
		
		String sql = "SELECT r._id, t.name FROM mm_recipes AS r"
				+ " INNER JOIN wp_posts AS p "
				+ " ON p.recipe_id = r._id"
				+ " INNER JOIN wp_term_relationships AS tr "
				+ " ON tr.object_id = p._id"
				+ " INNER JOIN wp_term_taxonomy AS tt "
				+ " ON tt.term_taxonomy_id = tr.term_taxonomy_id"
				+ " INNER JOIN wp_terms AS t "
				+ " ON t.term_id = tt.term_id"
				+ " WHERE tt.taxonomy = \"category\""
				+ " AND t.name IN " + TextFormatter.formatStringArray(CategoryRepository.getAllNames(context));
		if (recipeIds != null) {
			sql += " AND r._id IN " + recipeIds;
		}
		Cursor cur = db.rawQuery(sql, null);
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			int id = cur.getInt(0);
			Matcher m = p.matcher(cur.getString(1));
			int numMatches = 0;
			while (m.find()) {
				numMatches++;
			}
			if (numMatches > 0) {
				resultSet.add(id);
				// A recipe in several matching categories gets the sum of their counts.
				recipesWithMatchingCategories.append(id, recipesWithMatchingCategories.get(id, 0) + numMatches);
			}
			cur.moveToNext();
		}
		cur.close();
		return recipesWithMatchingCategories;
	}

	/**
	 * Pairs a recipe with its total weighted score.
	 */
	private static class ScoredRecipe {
		public int score = 0;
		public Recipe recipe = null;
		
		ScoredRecipe(Recipe recipe, int score) {
			this.recipe = recipe;
			this.score = score;
		}
	}
	
	private static android.support.v7.util.SortedList<ScoredRecipe> rankRecipes(Context context, int[] recipeIds, 
			SparseIntArray recipesWithMatchingNames, SparseIntArray recipesWithMatchingIngredients,
			SparseIntArray recipesWithMatchingCategories) {
		// Only recipes that queryByIds returns are scored; the sorted list, not this order, sets
		// the result order.
		ArrayList<Recipe> recipes = RecipeTable.queryByIds(context, recipeIds);
		android.support.v7.util.SortedList<ScoredRecipe> scoredRecipes = new android.support.v7.util.SortedList<ScoredRecipe>(ScoredRecipe.class, new RankingCallback());
		final int nameWeight = 10;
		final int ingWeight = 1;
		final int catWeight = 5;
		for (Recipe recipe : recipes) {
			// -1 marks a missing entry; stored counts are at least 1 because only counts above 0
			// are appended, so the two never collide.
			int nameScore = recipesWithMatchingNames.get(recipe.getId(), -1);
			int ingScore = recipesWithMatchingIngredients.get(recipe.getId(), -1);
			int catScore = recipesWithMatchingCategories.get(recipe.getId(), -1);
			// Example: 1 name match, 3 ingredient matches and 2 category matches give 10 + 3 + 10
			// = 23.
			int totalScore = 0;
			if (nameScore != -1) {
				totalScore += nameScore * nameWeight;
			}
			if (ingScore != -1) {
				totalScore += ingScore * ingWeight;
			}
			if (catScore != -1) {
				totalScore += catScore * catWeight;
			}
			ScoredRecipe scored = new ScoredRecipe(recipe, totalScore);
			// Because areItemsTheSame always returns false, add never replaces an existing entry,
			// so every recipe is kept, ties included.
			scoredRecipes.add(scored);
		}
		return scoredRecipes;
	}
	
	private static class RankingCallback extends android.support.v7.util.SortedList.Callback<ScoredRecipe> {
		
		@Override
		public boolean areContentsTheSame(ScoredRecipe oldItem, ScoredRecipe newItem) {
			return false;
		}
		
		@Override
		public boolean areItemsTheSame(ScoredRecipe item1, ScoredRecipe item2) {
			return false;
		}
		
		// Highest score first
		@Override
		public int compare(ScoredRecipe recipe1, ScoredRecipe recipe2) {
			// Example: a recipe scoring 23 sorts before one scoring 10, since 10 - 23 is negative.
			return recipe2.score - recipe1.score;
		}
		
		@Override
		public void onInserted(int position, int count) {
			// Not used.
		}
		
		@Override
		public void onRemoved(int position, int count) {
			// Not used.
		}

		@Override
		public void onMoved(int fromPosition, int toPosition) {
			// Not used.
		}
		
		@Override
		public void onChanged(int position, int count) {
			// Not used.
		}
	}
}
