/*
 * Turns a stored shopping list, held as a JSON object, into a result Intent for the calling
 * activity when the open button is clicked. onClick reads the file version, and both branches go
 * through returnResult. That method copies the scalar fields, splits the recipes into parallel id
 * and count arrays, builds the user-defined items, logs an analytics event and finishes the
 * activity with RESULT_OK. Every field is read with opt getters, so absent keys yield 0, false or
 * an empty string instead of throwing.
 */
package com.torsavo.miasmat.gui.fragments.shoppinglists;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.torsavo.miasmat.analytics.AnalyticsEvents;
import com.torsavo.miasmat.activities.TrackedScreen;
import com.torsavo.miasmat.gui.fragments.shoppinglist.UserDefinedShoppingListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listener to handle clicks of the open list button in a shopping list import dialog
 */
public class ImportShoppingListClickListener implements View.OnClickListener {
    /**
     * The activity that receives the result and is then finished; returnResult casts it to
     * TrackedScreen, so it must implement that type.
     */
    private Activity activity;
    private JSONObject json;

    public ImportShoppingListClickListener(Activity activity, JSONObject json) {
        this.activity = activity;
        this.json = json;
    }

    @Override
    public void onClick(View v) {
        int version = json.optInt("fileVersion");
        // Version 1, any other version and a missing version (optInt gives 0) all take the same
        // path.
        switch (version) {
            case 1:
                returnResult();
                break;
            default:
                returnResult();
        }
    }

    private void returnResult() {
        //Parse the json input
        int fileVersion = json.optInt("fileVersion");
        boolean isBackup = json.optBoolean("isAutomaticBackup");
        String name = json.optString("name");
        String dateExplicit = json.optString("dateExplicit");
        String timestamp = json.optString("timestamp");
        String sortOrder = json.optString("sortOrder");
        String notes = json.optString("notes");

        // Reads ids and counts into parallel arrays, so recipeIds[i] and recipeCounts[i] describe
        // the same recipe. A missing id or count becomes 0, and a missing array an empty one.
        JSONArray recipesArray = json.optJSONArray("recipes");
        JSONArray udiArray = json.optJSONArray("userDefinedItems");
        if (recipesArray == null) recipesArray = new JSONArray();
        if (udiArray == null) udiArray = new JSONArray();

        int[] ids = new int[recipesArray.length()];
        int[] counts = new int[recipesArray.length()];

        for (int i = 0; i < recipesArray.length(); i++) {
            JSONObject recipeObject = recipesArray.optJSONObject(i);

            int id = recipeObject.optInt("id");
            int count = recipeObject.optInt("count");

            ids[i] = id;
            counts[i] = count;
        }

        // Each user-defined item is built straight from its JSON object, and the list is sized to
        // the array length up front.
        ArrayList<UserDefinedShoppingListItem> values = new ArrayList<>(udiArray.length());
        for (int i = 0; i < udiArray.length(); i++) {
            JSONObject udiObject = udiArray.optJSONObject(i);

            UserDefinedShoppingListItem newItem = new UserDefinedShoppingListItem(udiObject, 1);

            values.add(newItem);
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("loadShoppingList", true);
        resultIntent.putExtra("fileVersion", fileVersion);
        resultIntent.putExtra("isAutomaticBackup", isBackup);
        resultIntent.putExtra("name", name);
        resultIntent.putExtra("dateExplicit", dateExplicit);
        resultIntent.putExtra("timestamp", timestamp);
        resultIntent.putExtra("sortOrder", sortOrder);
        resultIntent.putExtra("recipeIds", ids);
        resultIntent.putExtra("recipeCounts", counts);
        // The raw recipes array is also passed as a JSON string, alongside the parsed id and count
        // arrays.
        resultIntent.putExtra("recipesArray", recipesArray.toString());
        resultIntent.putExtra("userDefinedItems", values);
        resultIntent.putExtra("notes", notes);

        AnalyticsEvents.sendShoppingListLoaded((TrackedScreen) this.activity);

        // setResult must come before finish so that the result reaches the activity that started
        // this one.
        this.activity.setResult(Activity.RESULT_OK, resultIntent);
        this.activity.finish();
    }
}
