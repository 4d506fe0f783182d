/*
 * Keeps one shared SQLite database and one recipe filter in static fields. Either initialize or
 * getDatabase opens them lazily. isReady needs the state to be READY and both objects to be
 * present. updateDatabase applies a server JSON update on a background thread inside one
 * transaction, stores the new database version, may show a notification, and afterwards broadcasts
 * the ids of new recipes locally. search and searchByCategory hand off to the filter, so the
 * database must be opened before either is called.
 */
package com.torsavo.miasmat.database;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.activities.ActivityCallbacks;
import com.torsavo.miasmat.preferences.AppPreferences;
import com.torsavo.miasmat.preferences.DeletedRecipesPreferences;
import com.torsavo.miasmat.notifications.NewRecipesNotifier;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseManager {

	public static enum DbState {
		NOT_READY,
		READY
	}
	
	public static DbState state = DbState.NOT_READY;

	private static SQLiteDatabase database;
	private static RecipeFilterManager recipeFilter;
	
	public static void initialize(ActivityCallbacks callbacks) {
		openDatabase(callbacks.getContext());
		// onDatabaseReady is called even when openDatabase returned early because the context was
		// null, so the callback cannot assume the database is open.
		callbacks.onDatabaseReady();
	}
	
	public static boolean isReady() {
		return state != DbState.NOT_READY && database != null && recipeFilter != null;
	}
	
	private static void openDatabase(Context context) {
		// Once ready, a second call keeps the existing connection and filter instead of opening
		// new ones.
		if (context == null || isReady()) {
			return;
		}
		// The version stored by the last update is passed to DatabaseHelper as the schema version.
		int version = AppPreferences.getDatabaseVersion(context);
		database = new DatabaseHelper(context, "miasmat", version).getWritableDatabase();
		recipeFilter = new RecipeFilterManager(context);
		// State is set last, so isReady stays false if opening the database or building the filter
		// throws.
		state = DbState.READY;
	}
	
	public synchronized static void updateDatabase(final JSONObject json, final Context context) {
		// The method returns at once and the work runs on UpdateDBThread; the only completion
		// signal is the broadcast, which is sent only when the JSON lists new recipes.
		Thread updateThread = new Thread() {
			@Override
			public void run() {
				SQLiteDatabase database = getDatabase(context);
				// With no open database and nothing to open it from, the update is dropped without
				// notice.
				if (database == null) {
					return;
				}
				try {
					// Every table step below shares this transaction, so any throw before
					// setTransactionSuccessful lets endTransaction roll all of them back.
					database.beginTransaction();
					com.google.android.gms.analytics.Tracker tracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(R.xml.global_tracker);
					RecipeTable.applyUpdates(database, json, tracker, context);
					RecipeTable.applyNewRecipes(database, json);
					RecipeTable.applyDeletions(database, json);
					// This writes preferences, not the database, so a rollback does not undo it.
					DeletedRecipesPreferences.saveDeletedRecipes(context, json);
					IngredientInRecipeTable.replaceForRecipes(database, json);
					IngredientInRecipeTable.deleteForDeletedRecipes(database, json);
					WpTermRelationshipsTable.replaceTermRelationships(database, json);
					WpTermRelationshipsTable.deleteDeletedRecipeRelationships(database, json);
					WpPostsTable.replacePosts(database, json);
					WpPostsTable.deleteDeletedRecipePosts(database, json);
					IngredientTable.updateIngredients(database, json, tracker, context);
					IngredientTable.insertNewIngredients(database, json);
					IngredientTable.deleteIngredients(database, json);
					AllergenInIngredientTable.replaceForIngredients(database, json);
					AllergenInIngredientTable.deleteForDeletedIngredients(database, json);
					ShopGroupTable.replaceAll(database, json);
					AllergenTable.replaceAll(database, json);
					UnitTable.replaceUnits(database, json);
					ConversionTable.replaceAll(database, json);
					RecipeDifficultyTable.replaceDifficulties(database, json);
					WpTermTaxonomyTable.replaceTermTaxonomies(database, json);
					WpTermsTable.replaceAllTerms(database, json);
					VersionTable.importVersionsTracked(database, json, tracker, context);
					try {
						// A missing mm_versions object makes the next line throw, and catching it
						// here lets the table changes still commit; optInt gives 0 when the key is
						// absent.
						JSONObject version = json.optJSONObject("mm_versions");
						AppPreferences.setDatabaseVersion(version.optInt("MM_DATABASE_VERSION"), context);
					} catch (Exception e) {
						e.printStackTrace();
					}
					database.setTransactionSuccessful();
					// The notification is shown after the transaction is marked successful but
					// before endTransaction commits it.
					if (AppPreferences.shouldShowNotifications(context)) {
						NewRecipesNotifier.showNewRecipesNotification(json, context);
					}
				} finally {
					database.endTransaction();
				}
				// Once committed, the open screens hear of the new recipes (NewRecipesReceiver).
				sendNewRecipesBroadcast(json, context);
			}
		};
		updateThread.setName("UpdateDBThread");
		updateThread.start();
	}
	
	/**
	 * Sends the local "com.torsavo.miasmat.action.NewRecipes" broadcast with the same extras as
	 * the new-recipes notification, when the update brought new recipes.
	 */
	private static void sendNewRecipesBroadcast(JSONObject json, Context context) {
		JSONArray newRecipes = json.optJSONArray("mm_recipes_new");
		if (newRecipes == null || newRecipes.length() == 0) {
			return;
		}
		int[] recipeIds = new int[newRecipes.length()];
		for (int i = 0; i < newRecipes.length(); i++) {
			// Each element must be a JSON object; an element without an id contributes 0.
			recipeIds[i] = newRecipes.optJSONObject(i).optInt("id");
		}
		Intent intent = new Intent("com.torsavo.miasmat.action.NewRecipes");
		// The boolean extra uses the action string itself as its key.
		intent.putExtra("com.torsavo.miasmat.action.NewRecipes", true);
		intent.putExtra("notification_new_recipes_ids", recipeIds);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	public static void reset() {
		// recipeFilter is left in place, but isReady turns false, so the next getDatabase reopens
		// the database and builds a new filter.
		state = DbState.NOT_READY;
		if (database != null) {
			database.close();
			database = null;
		}
	}
	
	public static SQLiteDatabase getDatabase(Context context) {
		// Returns null when no database is open and the context is null.
		if (database == null) {
			openDatabase(context);
		}
		return database;
	}
	
	public static void search(Context context, FilterCriteria criteria, RecipesCallback callback) {
		// recipeFilter stays null until openDatabase has run, so initialize or getDatabase must be
		// called first.
		recipeFilter.search(context, criteria, callback);
	}
	
	public static void searchByCategory(Context context, String topLevelName, String subcategoryName, RecipesCallback callback) {
		recipeFilter.searchByCategory(context, topLevelName, subcategoryName, callback);
	}
	
	public static RecipeFilterManager getRecipeFilter() {
		return recipeFilter;
	}
}
