/*
 * Drives the main screen and the screens it opens under Robolectric, and checks the intent each
 * share or social action starts and the log entries tagged "Analytics". Each test reads
 * Robolectric's queue of started activities and begins from the activity start() returns. The
 * shopping-list test depends on its step order: it first shares an empty list, then a list with a
 * chosen recipe, then a list whose ingredients are all ticked. The recipe and about tests build
 * RecipeActivity or AboutAppActivity from the intent the main screen started, then click buttons
 * on that screen.
 */
package com.torsavo.miasmat.share;

import static com.torsavo.miasmat.lists.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.activities.AboutAppActivity;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.activities.RecipeActivity;
import com.torsavo.miasmat.dao.Ingredient;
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
import org.robolectric.shadows.ShadowLog;

/** Sharing: the shopping list, a recipe, the social links. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /**
     * Rebuilt before every test by setUp; tests that open another screen keep that screen in a
     * local instead.
     */
    private MiasMatActivity activity;

    @Before
    public void setUp() {
        activity = start();
    }

    /**
     * True when any entry under the "Analytics" tag contains text as a substring, so an entry
     * logged earlier in the same test also counts.
     */
    private static boolean analyticsSent(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void shoppingListByEmailCarriesUntickedIngredientsWithAmounts() {
        // With nothing chosen, sharing shows the empty-list message, and a null from
        // getNextStartedActivity proves that nothing was launched.
        activity.showShoppingTab();
        toolbarItem(activity, R.id.mm_toolbar_shopping_list_share_email);
        assertEquals(activity.getString(R.string.mm_shopping_list_is_empty_message), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Choosing the first recipe gives the list content, so the next share goes through a
        // chooser wrapping a SENDTO intent with a mailto: address, and the recipe's name must
        // appear in its body text.
        Recipe recipe = choose(activity, 0);
        toolbarItem(activity, R.id.mm_toolbar_shopping_list_share_email);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(recipe.getName()));
        // The analytics entry is matched by the share-by-email action string, not by the recipe.
        assertTrue(analyticsSent(activity.getString(R.string.mm_ga_event_share_shopping_list_action_email)));

        // Each unticked ingredient is a line with the amount the list shows; ticked ones leave.
        ShoppingListManager list = activity.getShoppingListManager();
        for (int i = 0; i < list.getItemCount(); i++) {
            if (list.getItem(i) instanceof Ingredient) {
                Ingredient ingredient = (Ingredient) list.getItem(i);
                String amount = ingredient.formatAmount(activity, list.getIngredientAmount(ingredient), list.getMode());
                String line = "- " + TextFormatter.capitalize(ingredient.getName()) + (amount == null ? "" : ": " + amount);
                assertTrue(line + " in " + text, text.contains(line));
                // Each line is checked before select() marks its ingredient, so once the loop ends
                // the SMS share below finds nothing to send.
                ingredient.select();
            }
        }
        // With every ingredient ticked the list is not empty but has nothing valid, so a different
        // message shows and again no activity starts.
        toolbarItem(activity, R.id.mm_toolbar_shopping_list_share_sms);
        assertEquals(activity.getString(R.string.mm_shopping_list_has_no_valid_sharing_items_message), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recipeSharedToFacebookOpensItsShareAddress() {
        // Tapping the first card's name starts the recipe screen for a result. That start arrives
        // later, hence the wait, and the test pins its request code at 3.
        Recipe recipe = tapCard(activity, 0, R.id.mm_recipe_item_recipe_name);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        // The recipe screen is built from that same intent, so it shows the tapped recipe.
        RecipeActivity screen = Robolectric.buildActivity(RecipeActivity.class, started.intent).setup().get();

        toolbarItem(screen, R.id.mm_toolbar_recipe_activity_share_facebook);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The expected address is the leading string resource followed by recipe.getPostUrl()
        // passed through TextFormatter.urlEncode.
        assertEquals(screen.getString(R.string.mm_share_facebook_url_leading)
                + TextFormatter.urlEncode(recipe.getPostUrl()), view.getDataString());
        // Here the analytics entry is found by the recipe's name.
        assertTrue(analyticsSent(recipe.getName()));
    }

    @Test
    public void drawerSocialItemsOpenThePagesAndSnapchatNeedsItsApp() {
        // The first social drawer item must start a VIEW intent whose data is that item's URI
        // string; the next item's data must equal its app URI string.
        drawerItem(activity, R.id.mm_navigationview_social_media_facebook);
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals(activity.getString(R.string.mm_facebook_uri), facebook.getDataString());

        drawerItem(activity, R.id.mm_navigationview_social_media_pinterest);
        assertEquals(activity.getString(R.string.mm_pinterest_app_uri), shadowOf(activity).getNextStartedActivity().getDataString());

        // The third item starts nothing; the dialog shown in its place must contain that service's
        // name string.
        drawerItem(activity, R.id.mm_navigationview_social_media_snapchat);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(dialogMessage().contains(activity.getString(R.string.mm_about_app_snapchat_name)));
    }

    @Test
    public void aboutScreenMailButtonWritesToTheContactAddress() {
        drawerItem(activity, R.id.mm_navigationview_about_app);
        // The about screen is built from the intent the drawer item started for a result.
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).clearNextStartedActivities();
        Activity about = Robolectric.buildActivity(AboutAppActivity.class, open).setup().get();
        // Before any activity resolves the e-mail intent, the button starts nothing.
        about.findViewById(R.id.mm_email_button).performClick();
        assertNull("no mail app: nothing starts", shadowOf(about).getNextStartedActivity());

        // Registering a made-up mail app for exactly the intent ShareIntents.createEmailIntent
        // builds makes the package manager resolve it. The second click then starts a SENDTO
        // intent addressed to the contact address resource.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(ShareIntents.createEmailIntent(about), mailApp);
        about.findViewById(R.id.mm_email_button).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:" + about.getString(R.string.mm_contact_email_address)), mail.getData());

        // Another button on the same screen starts a view of its own URI string.
        about.findViewById(R.id.mm_instagram_button).performClick();
        assertEquals(about.getString(R.string.mm_instagram_uri), shadowOf(about).getNextStartedActivity().getDataString());
    }
}
