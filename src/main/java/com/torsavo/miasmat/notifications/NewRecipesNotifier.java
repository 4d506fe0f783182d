/*
 * Turns the mm_recipes_new array of a server reply into one notification listing the new recipe
 * titles; tapping it opens MiasMatActivity with the recipe ids attached, and the ids are then
 * logged to analytics. The title, short text and expanded text are built from the titles in reply
 * order, naming the last ones first. Any parse or notify error is printed and the notification is
 * not shown.
 */
package com.torsavo.miasmat.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.analytics.AnalyticsEvents;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewRecipesNotifier {

    /**
     * Counts above this get the plural title.
     */
    private static final int MAX_SINGULAR_RECIPES = 1;

    private static final String NOTIFICATION_CHANNEL_ID = "mm_new_recipes";

    public static void showNewRecipesNotification(JSONObject jsonObject, Context context) {

        try {

            // getJSONArray throws if the key is missing, which lands in the catch; an empty array
            // returns before anything is built.
            JSONArray newRecipes = jsonObject.getJSONArray("mm_recipes_new");

            if (newRecipes == null || newRecipes.length() == 0) {
                return;
            }

            String[] recipeTitles = new String[newRecipes.length()];
            int[] recipeIds = new int[newRecipes.length()];

            // The two arrays stay parallel by index; a missing name becomes "" and a missing id 0
            // through the opt getters.
            for (int i = 0; i < newRecipes.length(); i++) {
                JSONObject jsonRecipe = newRecipes.getJSONObject(i);
                recipeTitles[i] = jsonRecipe.optString("name");
                recipeIds[i] = jsonRecipe.optInt("id");
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, getNotificationChannel(context))
                    .setSmallIcon(getNotificationIcon())
                    .setAutoCancel(true)
                    .setColor(ContextCompat.getColor(context, R.color.mm_color_main))
                    .setContentTitle(buildTitle(recipeTitles))
                    .setContentText(buildText(recipeTitles))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(buildBigText(recipeTitles)));

            Intent openMiasMat = new Intent(context, MiasMatActivity.class);

            openMiasMat.setAction(Intent.ACTION_MAIN);
            openMiasMat.addCategory(Intent.CATEGORY_LAUNCHER);
            // CLEAR_TOP with SINGLE_TOP brings an existing MiasMatActivity to the front and hands
            // it this intent instead of stacking a new instance.
            openMiasMat.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            openMiasMat.putExtra("com.torsavo.miasmat.action.NewRecipes", true);
            openMiasMat.putExtra("notification_new_recipes_ids", recipeIds);

            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any earlier pending
            // intent, so a tap always carries the latest ids.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openMiasMat, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed id means each new notification replaces an earlier one still showing.
            notificationManager.notify(666, notificationBuilder.build());

            AnalyticsEvents.notifyRecipesCreated(context, recipeIds);

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * From Android 8 (API 26) a notification needs a channel; it is created once, and creating it
     * again changes nothing.
     */
    private static String getNotificationChannel(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.mm_notification_channel_new_recipes), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        return NOTIFICATION_CHANNEL_ID;
    }

    private static int getNotificationIcon() {

        if (isLollipopOrNewer()) {
            return R.drawable.mm_notification;
        }

        return R.drawable.mm_notification;
    }

    private static String buildTitle(String[] recipeTitles) {

        // Zero titles never reach here, so anything not plural is exactly one recipe.
        boolean manyRecipes = recipeTitles.length > MAX_SINGULAR_RECIPES;

        int recipeCount = recipeTitles.length;

        return manyRecipes ? recipeCount + " nye oppskrifter" : "1 ny oppskrift";
    }

    private static String buildText(String[] recipeTitles) {

        // E.g. ["A","B","C"] gives "C og 2 til.".
        return recipeTitles.length == 1 ? recipeTitles[0] : recipeTitles[recipeTitles.length - 1] + " og " + (recipeTitles.length - 1) + " til.";
    }

    private static String buildBigText(String[] recipeTitles) {

        if (recipeTitles.length == 1) return recipeTitles[0];

        String bigText = "";

        // Walks backwards from the last title over at most three, e.g. five titles give titles 4,
        // 3 and 2 on separate lines followed by "... og 2 til." on a new line; two titles give the
        // second, then the first.
        int shownCount = recipeTitles.length > 3 ? 3 : recipeTitles.length;

        for (int i = shownCount, j = recipeTitles.length - 1; i > 0; i--, j--) {

            if (i == 1) {
                bigText += recipeTitles[j];
            } else {
                bigText += recipeTitles[j] + "\n";
            }
        }

        if (recipeTitles.length > 3) {
            bigText += "\n... og " + (recipeTitles.length - 3) + " til.";
        }

        return bigText;
    }

    private static boolean isLollipopOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
