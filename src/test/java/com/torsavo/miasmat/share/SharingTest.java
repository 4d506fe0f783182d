package com.torsavo.miasmat.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.TestApp;
import com.torsavo.miasmat.activities.AboutAppActivity;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.activities.RecipeActivity;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.dao.shoppinglist.ShoppingListManager;
import com.torsavo.miasmat.intents.ShareIntents;
import com.torsavo.miasmat.util.TextFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** Sharing (issue 8): the shopping list, a recipe, the social links. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    private MiasMatActivity activity;

    @Before
    public void start() {
        activity = TestApp.startMainScreen();
        waitFor(() -> activity.getRecipeSource().getRecipeCount() > 0);
        shadowOf(activity).clearNextStartedActivities();
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static void menuItem(Activity screen, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) screen.findViewById(R.id.mm_main_toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drawerItem(int id) {
        ((NavigationView) activity.findViewById(R.id.mm_navigationview)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean analyticsSent(String action) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.contains(action)) return true;
        }
        return false;
    }

    private Recipe chooseFirstRecipe() {
        Recipe recipe = activity.getRecipeSource().getRecipe(0);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.mm_filtered_recipes_recyclerview);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mm_recipe_item_plus_button).performClick();
        waitFor(() -> activity.getRecipeQuantity(recipe.getId()) == 1);
        return recipe;
    }

    @Test
    public void shoppingListByEmailCarriesUntickedIngredientsWithAmounts() {
        activity.showShoppingTab();
        menuItem(activity, R.id.mm_toolbar_shopping_list_share_email);
        assertEquals(activity.getString(R.string.mm_shopping_list_is_empty_message), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Recipe recipe = chooseFirstRecipe();
        menuItem(activity, R.id.mm_toolbar_shopping_list_share_email);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(recipe.getName()));
        // The first ingredient line carries the amount as the list shows it.
        ShoppingListManager manager = activity.getShoppingListManager();
        com.torsavo.miasmat.dao.Ingredient ingredient = null;
        for (int i = 0; i < manager.getItemCount() && ingredient == null; i++) {
            if (manager.getItem(i) instanceof com.torsavo.miasmat.dao.Ingredient) {
                ingredient = (com.torsavo.miasmat.dao.Ingredient) manager.getItem(i);
            }
        }
        String amount = ingredient.formatAllergens(activity, manager.getIngredientAmount(ingredient), manager.getMode());
        assertTrue(text, text.contains("- " + TextFormatter.capitalize(ingredient.getName()) + (amount == null ? "" : ": " + amount)));
        assertTrue(analyticsSent(activity.getString(R.string.mm_ga_event_share_shopping_list_action_email)));

        // With every line ticked there is nothing to share.
        for (int i = 0; i < manager.getItemCount(); i++) {
            if (manager.getItem(i) instanceof com.torsavo.miasmat.dao.Ingredient) {
                manager.getItem(i).select();
            }
        }
        menuItem(activity, R.id.mm_toolbar_shopping_list_share_sms);
        assertEquals(activity.getString(R.string.mm_shopping_list_has_no_valid_sharing_items_message), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recipeSharedToFacebookOpensItsShareAddress() {
        Recipe recipe = activity.getRecipeSource().getRecipe(0);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.mm_filtered_recipes_recyclerview);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mm_recipe_item_recipe_name).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(started.intent.toString(), 3, started.requestCode);
        Intent open = started.intent;
        RecipeActivity screen = Robolectric.buildActivity(RecipeActivity.class, open).setup().get();

        menuItem(screen, R.id.mm_toolbar_recipe_activity_share_facebook);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(screen.getString(R.string.mm_share_facebook_url_leading)
                + TextFormatter.urlEncode(recipe.getFormattedTags()), view.getDataString());
        assertTrue(analyticsSent(recipe.getName()));
    }

    @Test
    public void drawerSocialItemsOpenThePagesAndSnapchatNeedsItsApp() {
        drawerItem(R.id.mm_navigationview_social_media_facebook);
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals(activity.getString(R.string.mm_facebook_uri), facebook.getDataString());

        drawerItem(R.id.mm_navigationview_social_media_pinterest);
        assertEquals(activity.getString(R.string.mm_pinterest_app_uri), shadowOf(activity).getNextStartedActivity().getDataString());

        drawerItem(R.id.mm_navigationview_social_media_snapchat);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(dialogMessage().contains(activity.getString(R.string.mm_about_app_snapchat_name)));
    }

    @Test
    public void aboutScreenMailButtonWritesToTheContactAddress() {
        drawerItem(R.id.mm_navigationview_about_app);
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).clearNextStartedActivities();
        Activity about = Robolectric.buildActivity(AboutAppActivity.class, open).setup().get();
        about.findViewById(R.id.mm_email_button).performClick();
        assertNull("no mail app: nothing is started", shadowOf(about).getNextStartedActivity());
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(ShareIntents.createEmailIntent(about), mailApp);

        about.findViewById(R.id.mm_email_button).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:" + about.getString(R.string.mm_contact_email_address)), mail.getData());

        about.findViewById(R.id.mm_instagram_button).performClick();
        assertEquals(about.getString(R.string.mm_instagram_uri), shadowOf(about).getNextStartedActivity().getDataString());
    }
}
