/*
 * Receives filter results; FilterCriteria calls it on its background FilterRecipesThread.
 */
package com.torsavo.miasmat.database;

import com.torsavo.miasmat.dao.Recipe;

import java.util.ArrayList;

public interface RecipesCallback {
	public void onRecipesFiltered(ArrayList<Recipe> recipes);
}
