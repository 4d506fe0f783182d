/*
 * Builds and sends Google Analytics hits for screen views, filtered searches, recipe and
 * ingredient views, favorites, setting changes, link clicks, shares, shopping list actions, sort
 * orders, quick filters and recipe notifications. Category, action and often label strings are
 * read from string resources through the activity of the given TrackedScreen, and most public
 * methods only pick those strings before handing off to one of the two private sendEvent
 * overloads. Each send sets the tracker's screen name first, so the hit is filed under the screen
 * that produced it. All methods are static synchronized, so they take the class lock and run one
 * at a time. The two notification methods look up recipes by id on a new background thread and
 * send one event per recipe found.
 */
package com.torsavo.miasmat.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torsavo.miasmat.R;
import com.torsavo.miasmat.activities.TrackedScreen;
import com.torsavo.miasmat.dao.FilteredRecipeList;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.dao.shoppinglist.ShoppingListManager;
import com.torsavo.miasmat.database.RecipeTable;
import com.torsavo.miasmat.preferences.AppPreferences;

import java.util.ArrayList;

/**
 * Has no fields; the only state involved is the Tracker each TrackedScreen supplies and the screen
 * name written onto it before every hit.
 */
public class AnalyticsEvents {

    /**
     * Turns the screen's name resource id into its string through the activity's Resources;
     * getString throws Resources.NotFoundException if the id is not a string resource.
     */
    private static synchronized String getScreenName(TrackedScreen trackedScreen) {
        return trackedScreen.getActivity().getResources().getString(trackedScreen.getScreenNameResId());
    }

    /**
     * Sends an event with category and action but no label. The screen name is set on the tracker
     * right before sending because a value set on a GA Tracker stays on it and applies to every
     * later hit it sends.
     */
    private static synchronized void sendEvent(TrackedScreen trackedScreen, String category, String action) {
        Tracker tracker = trackedScreen.getTracker();
        tracker.setScreenName(getScreenName(trackedScreen));
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }

    /**
     * Same as the overload above but adds a label, which the callers use for a recipe name, an
     * enum constant name, a "1"/"0" flag or free text.
     */
    private static synchronized void sendEvent(TrackedScreen trackedScreen, String category, String action, String label) {
        Tracker tracker = trackedScreen.getTracker();
        tracker.setScreenName(getScreenName(trackedScreen));
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    /**
     * Reports a view of the screen under its own name resource.
     */
    public static synchronized void sendScreenView(TrackedScreen trackedScreen) {
        Tracker tracker = trackedScreen.getTracker();
        tracker.setScreenName(getScreenName(trackedScreen));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Reports a view under any string resource the caller picks instead of the screen's own name.
     * That name stays set on the tracker and is used by its later hits until another method here
     * sets the name again.
     */
    public static synchronized void sendScreenViewFromResource(TrackedScreen trackedScreen, int viewResourceId) {
        Tracker tracker = trackedScreen.getTracker();
        tracker.setScreenName(trackedScreen.getActivity().getResources().getString(viewResourceId));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Sends the filter state of one search as a series of events in a single category, one per
     * field: six fixed hits, then one per selected category and one per allergen. For example, two
     * categories and one allergen give 6 + 2 + 1 = 9 hits. Both string arrays must be present in
     * the bundle, even if empty, because the loops below iterate over them directly.
     */
    public static synchronized void sendSearchEvent(TrackedScreen trackedScreen, Bundle bundle) {
        Tracker tracker = trackedScreen.getTracker();
        String screenName = getScreenName(trackedScreen);
        Resources resources = trackedScreen.getActivity().getResources();

        // Get content
        String searchString = bundle.getString("searchString", "");
        // When a time bound is missing, the default is the matching minimum or maximum integer of
        // the time seeker, so an unset range is reported as the full range.
        int timeLower = bundle.getInt("timeLower", resources.getInteger(R.integer.mm_filter_recipes_activity_time_seeker_min));
        int timeUpper = bundle.getInt("timeUpper", resources.getInteger(R.integer.mm_filter_recipes_activity_time_seeker_max));
        String difficulty = bundle.getString("difficulty", "");
        // Missing flags default to false and are reported below as "0".
        boolean isVegetarian = bundle.getBoolean("vegetarian", false);
        boolean isVegan = bundle.getBoolean("vegan", false);
        String[] categories = bundle.getStringArray("categories");
        String[] allergens = bundle.getStringArray("allergens");

        // Set action types
        String category = resources.getString(R.string.mm_ga_event_search);
        String actionTimeLower = resources.getString(R.string.mm_ga_event_search_action_time_lower);
        String actionTimeUpper = resources.getString(R.string.mm_ga_event_search_action_time_upper);
        String actionDifficulty = resources.getString(R.string.mm_ga_event_search_action_difficulty);
        String actionSearchText = resources.getString(R.string.mm_ga_event_search_action_search_text);
        String actionVegetarian = resources.getString(R.string.mm_ga_event_search_action_vegetarian);
        String actionVegan = resources.getString(R.string.mm_ga_event_search_action_vegan);
        String actionCategory = resources.getString(R.string.mm_ga_event_search_action_category);
        String actionAllergy = resources.getString(R.string.mm_ga_event_search_action_allergen);

        // Send events
        tracker.setScreenName(screenName);
        // Each hit carries the value as its label, so a lower bound of 30 is sent as the label
        // "30" under the time-lower action.
        tracker.send(new HitBuilders.EventBuilder(category, actionTimeLower).setLabel(Integer.toString(timeLower)).build());
        tracker.send(new HitBuilders.EventBuilder(category, actionTimeUpper).setLabel(Integer.toString(timeUpper)).build());
        tracker.send(new HitBuilders.EventBuilder(category, actionDifficulty).setLabel(difficulty).build());
        tracker.send(new HitBuilders.EventBuilder(category, actionSearchText).setLabel(searchString).build());
        // Booleans are encoded as the labels "1" and "0", the same encoding used for setting
        // changes further down.
        tracker.send(new HitBuilders.EventBuilder(category, actionVegetarian).setLabel(isVegetarian ? "1" : "0").build());
        tracker.send(new HitBuilders.EventBuilder(category, actionVegan).setLabel(isVegan ? "1" : "0").build());
        // One hit per selected category, each with the same action and the category as its label;
        // an empty array sends none.
        for (String cat : categories) {
            tracker.send(new HitBuilders.EventBuilder(category, actionCategory).setLabel(cat).build());
        }
        for (String allergen : allergens) {
            tracker.send(new HitBuilders.EventBuilder(category, actionAllergy).setLabel(allergen).build());
        }
    }

    /**
     * Records that a recipe was opened, using the recipe name as the label.
     */
    public static synchronized void sendRecipeView(TrackedScreen trackedScreen, String recipeName) {
        Resources resources = trackedScreen.getActivity().getResources();
        String cat = resources.getString(R.string.mm_ga_event_recipes_category);
        String action = resources.getString(R.string.mm_ga_event_recipes_action_view);
        sendEvent(trackedScreen, cat, action, recipeName);
    }

    /**
     * Same pattern as the recipe view, with its own category and the ingredient name as the label.
     */
    public static synchronized void sendIngredientView(TrackedScreen trackedScreen, String ingredientName) {
        Resources resources = trackedScreen.getActivity().getResources();
        String cat = resources.getString(R.string.mm_ga_event_ingredients_category);
        String action = resources.getString(R.string.mm_ga_event_ingredients_action_view);
        sendEvent(trackedScreen, cat, action, ingredientName);
    }

    /**
     * The action depends on the new state: true sends the "set" action and false sends the
     * "remove" action, both labelled with the recipe name.
     */
    public static synchronized void sendFavoriteEvent(TrackedScreen trackedScreen, String recipeName, boolean isFavorite) {
        Resources resources = trackedScreen.getActivity().getResources();
        String cat = resources.getString(R.string.mm_ga_event_favorite_category);
        String action = isFavorite ? resources.getString(R.string.mm_ga_event_favorite_action_set)
                : resources.getString(R.string.mm_ga_event_favorite_action_remove);
        sendEvent(trackedScreen, cat, action, recipeName);
    }

    /**
     * Compares the changed key with each tracked preference key in turn. On the first match it
     * reads that preference's current stored value from AppPreferences as the "1"/"0" label and
     * picks the matching action. Keys that match none of them send nothing. settingsKey must be
     * non-null, because compareTo is called on it.
     */
    public static synchronized void sendSettingChanged(TrackedScreen trackedScreen, String settingsKey) {
        Resources resources = trackedScreen.getActivity().getResources();
        String cat = resources.getString(R.string.mm_ga_event_settings_category);
        // A null action marks "no tracked key matched" and is checked before sending.
        String action = null;
        String label = "";

        String numberAsFractionsKey = resources.getString(R.string.mm_preferences_numbers_as_fractions_key);
        String commaAsSeparatorKey = resources.getString(R.string.mm_preferences_comma_as_decimal_separator_key);
        String downloadWifiOnlyKey = resources.getString(R.string.mm_preferences_download_on_wifi_only_key);
        String showNotificationsKey = resources.getString(R.string.mm_preferences_show_notifications_key);
        String screenOnShopKey = resources.getString(R.string.mm_preferences_shopping_list_keep_screen_on_key);
        String screenOnRecipeKey = resources.getString(R.string.mm_preferences_recipe_activity_keep_screen_on_key);
        String leftHandKey = resources.getString(R.string.mm_preferences_left_handed_layout_key);

        if (settingsKey.compareTo(numberAsFractionsKey) == 0) {
            // The label is the value stored when this runs, so it reports whatever value the
            // preference holds at the time of the call.
            label = AppPreferences.isNumbersAsFractions(trackedScreen.getActivity()) ? "1" : "0";
            action = resources.getString(R.string.mm_ga_event_settings_action_number_as_fractions);
        } else if (settingsKey.compareTo(commaAsSeparatorKey) == 0) {
            label = AppPreferences.isCommaDecimalSeparator(trackedScreen.getActivity()) ? "1" : "0";
            action = resources.getString(R.string.mm_ga_event_settings_action_comma_separator);
        } else if (settingsKey.compareTo(downloadWifiOnlyKey) == 0) {
            label = AppPreferences.isDownloadOnWifiOnly(trackedScreen.getActivity()) ? "1" : "0";
            action = resources.getString(R.string.mm_ga_event_settings_action_wifi_only);
        } else if (settingsKey.compareTo(showNotificationsKey) == 0) {
            label = AppPreferences.shouldShowNotifications(trackedScreen.getActivity()) ? "1" : "0";
            action = resources.getString(R.string.mm_ga_event_settings_action_show_notifications);
        } else if (settingsKey.compareTo(screenOnShopKey) == 0) {
            label = AppPreferences.isShoppingListKeepScreenOn(trackedScreen.getActivity()) ? "1" : "0";
            action = resources.getString(R.string.mm_ga_event_settings_action_screen_on_in_shopping_list);
        } else if (settingsKey.compareTo(screenOnRecipeKey) == 0) {
            label = AppPreferences.isRecipeKeepScreenOn(trackedScreen.getActivity()) ? "1" : "0";
            action = resources.getString(R.string.mm_ga_event_settings_action_screen_on_in_recipe_activity);
        } else if (settingsKey.compareTo(leftHandKey) == 0) {
            label = AppPreferences.isLeftHandedLayout(trackedScreen.getActivity()) ? "1" : "0";
            action = resources.getString(R.string.mm_ga_event_settings_action_lefty);
        }

        // Untracked setting keys stop here without sending a hit.
        if (action != null) {
            sendEvent(trackedScreen, cat, action, label);
        }
    }

    /**
     * Sends a click event without a label; the helpers below only choose which action string to
     * pass here.
     */
    public static synchronized void sendClick(TrackedScreen trackedScreen, String action) {
        String cat = trackedScreen.getActivity().getResources().getString(R.string.mm_ga_event_clicks_category);
        sendEvent(trackedScreen, cat, action);
    }

    /**
     * Each of the following link helpers passes one fixed click action resource to sendClick and
     * nothing else.
     */
    public static synchronized void sendWebsiteClick(TrackedScreen trackedScreen) {
        String action = trackedScreen.getActivity().getResources().getString(R.string.mm_ga_event_clicks_action_website);
        sendClick(trackedScreen, action);
    }

    public static synchronized void sendContactClick(TrackedScreen trackedScreen) {
        String action = trackedScreen.getActivity().getResources().getString(R.string.mm_ga_event_clicks_action_contact);
        sendClick(trackedScreen, action);
    }

    public static synchronized void sendFacebookClick(TrackedScreen trackedScreen) {
        String action = trackedScreen.getActivity().getResources().getString(R.string.mm_ga_event_clicks_action_facebook);
        sendClick(trackedScreen, action);
    }

    public static synchronized void sendInstagramClick(TrackedScreen trackedScreen) {
        String action = trackedScreen.getActivity().getResources().getString(R.string.mm_ga_event_clicks_action_instagram);
        sendClick(trackedScreen, action);
    }

    public static synchronized void sendBloglovinClick(TrackedScreen trackedScreen) {
        String action = trackedScreen.getActivity().getResources().getString(R.string.mm_ga_event_clicks_action_bloglovin);
        sendClick(trackedScreen, action);
    }

    public static synchronized void sendSnapchatClick(TrackedScreen trackedScreen) {
        String action = trackedScreen.getActivity().getResources().getString(R.string.mm_ga_event_clicks_action_snapchat);
        sendClick(trackedScreen, action);
    }

    public static synchronized void sendPinterestClick(TrackedScreen trackedScreen) {
        String action = trackedScreen.getActivity().getResources().getString(R.string.mm_ga_event_clicks_action_pinterest);
        sendClick(trackedScreen, action);
    }

    /**
     * Share event without a label, used by the shopping list share helpers.
     */
    public static synchronized void sendShareEvent(TrackedScreen trackedScreen, String action) {
        String cat = trackedScreen.getActivity().getResources().getString(R.string.mm_ga_event_share_category);
        sendEvent(trackedScreen, cat, action);
    }

    /**
     * Share event with a label, used by the recipe share helpers to attach the recipe name.
     */
    public static synchronized void sendShareWithLabel(TrackedScreen trackedScreen, String action, String label) {
        String cat = trackedScreen.getActivity().getResources().getString(R.string.mm_ga_event_share_category);
        sendEvent(trackedScreen, cat, action, label);
    }

    /**
     * The three shopping list share helpers differ only in the action resource (email, SMS,
     * other).
     */
    public static synchronized void sendShoppingListEmailShare(TrackedScreen trackedScreen) {
        String action = trackedScreen.getActivity().getResources().getString(R.string.mm_ga_event_share_shopping_list_action_email);
        sendShareEvent(trackedScreen, action);
    }

    public static synchronized void sendShoppingListSmsShare(TrackedScreen trackedScreen) {
        String action = trackedScreen.getActivity().getResources().getString(R.string.mm_ga_event_share_shopping_list_action_sms);
        sendShareEvent(trackedScreen, action);
    }

    public static synchronized void sendShoppingListOtherShare(TrackedScreen trackedScreen) {
        String action = trackedScreen.getActivity().getResources().getString(R.string.mm_ga_event_share_shopping_list_action_other);
        sendShareEvent(trackedScreen, action);
    }

    /**
     * The recipe share helpers each pick one action resource per channel and pass the recipe name
     * as the label.
     */
    public static synchronized void sendRecipeEmailShare(TrackedScreen trackedScreen, String recipeName) {
        String action = trackedScreen.getActivity().getResources().getString(R.string.mm_ga_event_share_recipe_action_email);
        sendShareWithLabel(trackedScreen, action, recipeName);
    }

    public static synchronized void sendRecipeSmsShare(TrackedScreen trackedScreen, String recipeName) {
        String action = trackedScreen.getActivity().getResources().getString(R.string.mm_ga_event_share_recipe_action_sms);
        sendShareWithLabel(trackedScreen, action, recipeName);
    }

    public static synchronized void sendRecipeFacebookShare(TrackedScreen trackedScreen, String recipeName) {
        String action = trackedScreen.getActivity().getResources().getString(R.string.mm_ga_event_share_recipe_action_facebook);
        sendShareWithLabel(trackedScreen, action, recipeName);
    }

    public static synchronized void sendRecipeTwitterShare(TrackedScreen trackedScreen, String recipeName) {
        String action = trackedScreen.getActivity().getResources().getString(R.string.mm_ga_event_share_recipe_action_twitter);
        sendShareWithLabel(trackedScreen, action, recipeName);
    }

    public static synchronized void sendRecipeOtherShare(TrackedScreen trackedScreen, String recipeName) {
        String action = trackedScreen.getActivity().getResources().getString(R.string.mm_ga_event_share_recipe_action_other);
        sendShareWithLabel(trackedScreen, action, recipeName);
    }

    /**
     * Sends two hits: first the completion event with no label, then a second event that records
     * the list mode. mode must be non-null, because name() is called on it.
     */
    public static synchronized void sendShoppingListCompleted(TrackedScreen trackedScreen, ShoppingListManager.ListMode mode) {
        Resources resources = trackedScreen.getActivity().getResources();
        String cat = resources.getString(R.string.mm_ga_event_shopping_list_category);
        String action = resources.getString(R.string.mm_ga_event_shopping_list_action_completed_shopping_list);
        String actionMode = resources.getString(R.string.mm_ga_event_shopping_list_action_completed_shopping_list_ordering);
        sendEvent(trackedScreen, cat, action);
        // name() returns the enum constant's identifier as written in code, not a localized
        // string, so the label stays the same in every locale.
        sendEvent(trackedScreen, cat, actionMode, mode.name());
    }

    /**
     * Save and load events below differ only in their action resource and have no label.
     */
    public static synchronized void sendShoppingListSaved(TrackedScreen trackedScreen) {
        Resources resources = trackedScreen.getActivity().getResources();
        String cat = resources.getString(R.string.mm_ga_event_shopping_list_category);
        String action = resources.getString(R.string.mm_ga_event_shopping_list_action_save);
        sendEvent(trackedScreen, cat, action);
    }

    public static synchronized void sendShoppingListLoaded(TrackedScreen trackedScreen) {
        Resources resources = trackedScreen.getActivity().getResources();
        String cat = resources.getString(R.string.mm_ga_event_shopping_list_category);
        String action = resources.getString(R.string.mm_ga_event_shopping_list_action_load);
        sendEvent(trackedScreen, cat, action);
    }

    /**
     * Shares the ordering category with the filtered-recipe sort event below; the action tells the
     * two apart and the label is the enum constant name.
     */
    public static synchronized void sendShoppingListOrdered(TrackedScreen trackedScreen, ShoppingListManager.ListMode mode) {
        Resources resources = trackedScreen.getActivity().getResources();
        String cat = resources.getString(R.string.mm_ga_event_ordering_category);
        String action = resources.getString(R.string.mm_ga_event_action_ordering_shopping_list);
        sendEvent(trackedScreen, cat, action, mode.name());
    }

    /**
     * Records the chosen recipe sort order, labelled with the SortOrder constant name; order must
     * be non-null.
     */
    public static synchronized void sendFilteredRecipesOrdered(TrackedScreen trackedScreen, FilteredRecipeList.SortOrder order) {
        Resources resources = trackedScreen.getActivity().getResources();
        String cat = resources.getString(R.string.mm_ga_event_ordering_category);
        String action = resources.getString(R.string.mm_ga_event_action_ordering_filtered_recipes);
        sendEvent(trackedScreen, cat, action, order.name());
    }

    /**
     * The four fixed quick filter helpers all use the "select" action and differ only in the label
     * resource they send.
     */
    public static synchronized void sendQuickFilterAll(TrackedScreen trackedScreen) {
        Resources resources = trackedScreen.getActivity().getResources();
        String cat = resources.getString(R.string.mm_ga_event_quick_filter_category);
        String action = resources.getString(R.string.mm_ga_event_quick_filter_action_select);
        String label = resources.getString(R.string.mm_ga_event_quick_filter_label_all);
        sendEvent(trackedScreen, cat, action, label);
    }

    public static synchronized void sendQuickFilterSelectedRecipes(TrackedScreen trackedScreen) {
        Resources resources = trackedScreen.getActivity().getResources();
        String cat = resources.getString(R.string.mm_ga_event_quick_filter_category);
        String action = resources.getString(R.string.mm_ga_event_quick_filter_action_select);
        String label = resources.getString(R.string.mm_ga_event_quick_filter_label_selected_recipes);
        sendEvent(trackedScreen, cat, action, label);
    }

    public static synchronized void sendQuickFilterCurrentSearch(TrackedScreen trackedScreen) {
        Resources resources = trackedScreen.getActivity().getResources();
        String cat = resources.getString(R.string.mm_ga_event_quick_filter_category);
        String action = resources.getString(R.string.mm_ga_event_quick_filter_action_select);
        String label = resources.getString(R.string.mm_ga_event_quick_filter_label_current_search);
        sendEvent(trackedScreen, cat, action, label);
    }

    public static synchronized void sendQuickFilterFavorites(TrackedScreen trackedScreen) {
        Resources resources = trackedScreen.getActivity().getResources();
        String cat = resources.getString(R.string.mm_ga_event_quick_filter_category);
        String action = resources.getString(R.string.mm_ga_event_quick_filter_action_select);
        String label = resources.getString(R.string.mm_ga_event_quick_filter_label_favorites);
        sendEvent(trackedScreen, cat, action, label);
    }

	/**
	 * Uses a separate text-search action, with the caller's text as the label.
	 */
	public static synchronized void sendQuickFilterTextSearch(TrackedScreen trackedScreen, String label) {
		Resources resources = trackedScreen.getActivity().getResources();
		String cat = resources.getString(R.string.mm_ga_event_quick_filter_category);
		String action = resources.getString(R.string.mm_ga_event_quick_filter_action_text_search);
		sendEvent(trackedScreen, cat, action, label);
	}

    /**
     * Uses the same category and "select" action as the fixed quick filter helpers but takes the
     * label from the caller, so these hits are grouped with them in reports.
     */
    public static synchronized void sendQuickFilterSelect(TrackedScreen trackedScreen, String selectType) {
        Resources resources = trackedScreen.getActivity().getResources();
        String cat = resources.getString(R.string.mm_ga_event_quick_filter_category);
        String action = resources.getString(R.string.mm_ga_event_quick_filter_action_select);
        sendEvent(trackedScreen, cat, action, selectType);
    }

    /**
     * Produces the same hit as sendQuickFilterSelect for the same string; only the parameter name
     * differs.
     */
    public static synchronized void sendQuickFilterChoice(TrackedScreen trackedScreen, String choiceType) {
        Resources resources = trackedScreen.getActivity().getResources();
        String cat = resources.getString(R.string.mm_ga_event_quick_filter_category);
        String action = resources.getString(R.string.mm_ga_event_quick_filter_action_select);
        sendEvent(trackedScreen, cat, action, choiceType);
    }

    /**
     * Takes a plain Context rather than a TrackedScreen, so it can run where no activity exists. A
     * null or empty id array returns at once without starting a thread. Once the thread is started
     * this method returns and frees the class lock, so the thread's hits are sent outside that
     * lock.
     */
    public static synchronized void notifyRecipesCreated(final Context context, final int[] recipeIdArray) {
        if (recipeIdArray != null && recipeIdArray.length > 0) {
            Thread notificationThread = new Thread() {
                @Override
                public void run() {
                    Resources resources = context.getResources();
                    String cat = resources.getString(R.string.mm_ga_event_notifications_category);
                    String action = resources.getString(R.string.mm_ga_event_notifications_action_created);
                    // The database lookup runs on the worker thread; a null or empty result skips
                    // the send block.
                    ArrayList<Recipe> recipeList = RecipeTable.queryByIds(context, recipeIdArray);
                    if (recipeList != null && recipeList.size() > 0) {
                        // Track the service instead of the activity
                        Tracker tracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(R.xml.global_tracker);
                        tracker.setScreenName(resources.getString(R.string.mm_ga_screen_update_service));
                        // Sends one event per recipe returned, labelled with the recipe name.
                        for (Recipe recipe : recipeList) {
                            tracker.send(new HitBuilders.EventBuilder().setCategory(cat).setAction(action).setLabel(recipe.getName()).build());
                        }
                    }
                }
            };

            // Names the thread so it can be told apart in thread dumps and the debugger.
            notificationThread.setName("TrackNotificationCreatedThread");
            notificationThread.start();
        }
    }

    /**
     * Same shape as notifyRecipesCreated but reports through the screen's own tracker. Each
     * sendEvent call from the worker thread takes the class lock, so it waits while any other
     * method here is running.
     */
    public static synchronized void notifyRecipesOpened(final TrackedScreen trackedScreen, final int[] recipeIdArray) {
        if (recipeIdArray != null && recipeIdArray.length > 0) {
            Thread notificationThread = new Thread() {
                @Override
                public void run() {
                    // Resources and the database are reached through the captured screen's
                    // activity from the worker thread, after this method has already returned.
                    Resources resources = trackedScreen.getActivity().getResources();
                    String cat = resources.getString(R.string.mm_ga_event_notifications_category);
                    String action = resources.getString(R.string.mm_ga_event_notifications_action_opened);
                    ArrayList<Recipe> recipeList = RecipeTable.queryByIds(trackedScreen.getActivity(), recipeIdArray);
                    if (recipeList != null && recipeList.size() > 0) {
                        for (Recipe recipe : recipeList) {
                            // Each call sets the screen name again before sending, so if other
                            // methods change the name between hits, every hit is still filed under
                            // this screen.
                            sendEvent(trackedScreen, cat, action, recipe.getName());
                        }
                    }
                }
            };

            notificationThread.setName("TrackNotificationOpenedThread");
            notificationThread.start();
        }
    }
}
