/*
 * Builds and launches share intents for two things: the shopping list, whose text comes from
 * ShoppingListManager.buildShareText, and a single recipe, shared as its name plus post URL.
 * E-mail, SMS and generic shares go through a chooser and record an analytics event first, while
 * Facebook and Twitter open a share URL with ACTION_VIEW. The public helpers at the end give the
 * pieces of the shopping list's text: headers, footer, separators, recipe lines and item lines,
 * with appendItem reporting whether a real item line was written.
 */
package com.torsavo.miasmat.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.activities.RecipeActivity;
import com.torsavo.miasmat.analytics.AnalyticsEvents;
import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.dao.shoppinglist.BaseSection;
import com.torsavo.miasmat.dao.shoppinglist.RecipeSection;
import com.torsavo.miasmat.dao.shoppinglist.ShoppingListManager;
import com.torsavo.miasmat.gui.dialogs.ShoppingDialogs;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListHeaderRecipeGroup;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListHeaderRecipeName;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListHeaderShopGroup;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListHeaderUserDefinedItems;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListItem;
import com.torsavo.miasmat.gui.fragments.shoppinglist.UserDefinedShoppingListItem;

import java.util.ArrayList;

/**
 * Shares the shopping list or a recipe through e-mail, SMS, Facebook, Twitter or any app that
 * takes text, and builds the shopping list's share text for the list classes.
 */
public class RecipeSharer {

    /*
     Shopping list
     */

    public static void shareByEmail(MiasMatActivity activity) {
        // Each shopping-list share builds the text first; null means a dialog has already been
        // shown, so nothing is launched.
        String text = buildShoppingListText(activity);
        if (text != null) {
            // ACTION_SENDTO with a bare mailto: limits the choice to mail apps and leaves the
            // recipient for the user to fill in.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.mm_share_shopping_list_subject));
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // The event is recorded when the chooser opens, whether or not the user goes on to
            // complete the share.
            AnalyticsEvents.sendShoppingListEmailShare(activity);
            startChooser(activity, intent);
        }
    }

    public static void shareBySms(MiasMatActivity activity) {
        String text = buildShoppingListText(activity);
        if (text != null) {
            Intent intent = smsIntent(text);
            AnalyticsEvents.sendShoppingListSmsShare(activity);
            startChooser(activity, intent);
        }
    }

    public static void shareByOther(MiasMatActivity activity) {
        String text = buildShoppingListText(activity);
        if (text != null) {
            // Unlike the SMS share, this ACTION_SEND intent carries a subject and is offered to
            // any app that accepts plain text.
            Intent intent = sendIntent(activity.getString(R.string.mm_share_shopping_list_subject), text);
            AnalyticsEvents.sendShoppingListOtherShare(activity);
            startChooser(activity, intent);
        }
    }

    /**
     * Null after showing the dialog that tells why there is nothing to share.
     */
    private static String buildShoppingListText(MiasMatActivity activity) {
        ShoppingListManager manager = activity.getShoppingListManager();
        // An empty list and a list with nothing shareable get different dialogs; the second case
        // is known only after buildShareText returns null.
        if (manager.isEmpty()) {
            ShoppingDialogs.showShoppingListEmptyDialog(activity);
            return null;
        }
        String text = manager.buildShareText(true);
        if (text == null) {
            ShoppingDialogs.showNoValidSharingItemsDialog(activity);
        }
        return text;
    }

    /*
     Recipe
     */

    public static void shareByEmail(RecipeActivity activity, Recipe recipe) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, recipeSubject(activity, recipe));
        intent.putExtra(Intent.EXTRA_TEXT, recipeText(recipe));
        AnalyticsEvents.sendRecipeEmailShare(activity, recipe.getName());
        startChooser(activity, intent);
    }

    public static void shareBySms(RecipeActivity activity, Recipe recipe) {
        Intent intent = smsIntent(recipeText(recipe));
        AnalyticsEvents.sendRecipeSmsShare(activity, recipe.getName());
        startChooser(activity, intent);
    }

    public static void shareToFacebook(RecipeActivity activity, Recipe recipe) {
        // The post URL goes through TextFormatter.urlEncode and is appended to a share-page prefix
        // from resources; this view intent is started directly, without a chooser.
        String url = activity.getString(R.string.mm_share_facebook_url_leading)
                + TextFormatter.urlEncode(recipe.getPostUrl());
        AnalyticsEvents.sendRecipeFacebookShare(activity, recipe.getName());
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void shareToTwitter(RecipeActivity activity, Recipe recipe) {
        // The URL is the leading resource, the encoded recipe name, the middle resource and the
        // encoded post URL, in that order, so each value lands between its own fixed parts.
        String url = activity.getString(R.string.mm_share_twitter_url_leading)
                + TextFormatter.urlEncode(recipe.getName())
                + activity.getString(R.string.mm_share_twitter_url_middle)
                + TextFormatter.urlEncode(recipe.getPostUrl());
        AnalyticsEvents.sendRecipeTwitterShare(activity, recipe.getName());
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void shareToOther(RecipeActivity activity, Recipe recipe) {
        Intent intent = sendIntent(recipeSubject(activity, recipe), recipeText(recipe));
        AnalyticsEvents.sendRecipeOtherShare(activity, recipe.getName());
        startChooser(activity, intent);
    }

    private static String recipeSubject(Activity activity, Recipe recipe) {
        // Used by both the e-mail and the generic recipe share: a resource prefix followed by the
        // raw recipe name.
        return activity.getString(R.string.mm_share_recipe_subject_leading) + recipe.getName();
    }

    private static String recipeText(Recipe recipe) {
        // Example: a recipe named Pancakes gives "Pancakes", a newline, then its post URL.
        return recipe.getName() + "\n" + recipe.getPostUrl();
    }

    private static Intent smsIntent(String text) {
        // No number follows smsto:, so the messaging app asks for the recipient; the text goes in
        // the sms_body extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        return intent;
    }

    private static Intent sendIntent(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * The chooser shows "no app" instead of failing when nothing on the device takes the intent.
     */
    private static void startChooser(Activity activity, Intent intent) {
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.mm_share_chooser_title)));
    }

    /*
     Text of the shopping list, called by RecipeShoppingList and ShoppingListByShopGroup
     */

    public static String getHeader(Activity activity, boolean withAmounts, ShoppingListManager.ListMode mode) {
        // Both by-recipe orders share one header; every other mode gets the shop-group header.
        switch (mode) {
            case BY_RECIPE_ASCENDING:
            case BY_RECIPE_DESCENDING:
                return activity.getString(R.string.mm_share_shopping_list_header_by_recipe);
            default:
                return activity.getString(R.string.mm_share_shopping_list_header_by_shop_group);
        }
    }

    public static String getFooter(Activity activity, boolean withAmounts) {
        return activity.getString(R.string.mm_share_shopping_list_footer);
    }

    public static void appendSeparator(StringBuilder sb, boolean withAmounts) {
        sb.append('\n');
    }

    public static String buildRecipeLine(Activity activity, Recipe recipe, int count, boolean withAmounts) {
        if (!withAmounts) {
            return recipe.getName();
        }
        // Only a count of exactly 1 picks the singular resource; count 4 for Pancakes gives
        // "Pancakes (4 " plus the plural resource plus ")".
        String unit = activity.getString(count == 1 ? R.string.mm_share_one_portion : R.string.mm_share_multiple_portions);
        return recipe.getName() + " (" + count + " " + unit + ")";
    }

    /**
     * Appends one item of a section: a heading, an unticked ingredient (with the amount the list
     * shows) or an unticked own item. Ticked items and empty own items are left out. recipes, when
     * given, turns a recipe heading into its recipe line with the portions. Returns true when a
     * content line was added.
     */
    public static boolean appendItem(ShoppingListManager manager, StringBuilder sb, boolean withAmounts,
                                     ShoppingListItem item, BaseSection section, ArrayList<Recipe> recipes) {
        Activity activity = manager.getActivity();
        if (item instanceof Ingredient) {
            Ingredient ingredient = (Ingredient) item;
            // Ticked ingredients are left out and do not count as content.
            if (ingredient.isChecked()) {
                return false;
            }
            sb.append("- ").append(TextFormatter.capitalize(ingredient.getName()));
            if (withAmounts) {
                // The amount is the one the manager holds for this ingredient, formatted for the
                // current list mode; when formatAmount returns null, only the dash and name are
                // written.
                String amount = ingredient.formatAmount(activity, manager.getIngredientAmount(ingredient), manager.getMode());
                if (amount != null) {
                    sb.append(": ").append(amount);
                }
            }
            sb.append('\n');
            return true;
        } else if (item instanceof UserDefinedShoppingListItem) {
            UserDefinedShoppingListItem userItem = (UserDefinedShoppingListItem) item;
            String text = userItem.getText();
            // Selected own items are skipped like ticked ingredients, as are blank ones; the text
            // is trimmed, so "  eggs " is written as "- eggs".
            if (userItem.isSelected() || text == null || text.trim().isEmpty()) {
                return false;
            }
            sb.append("- ").append(text.trim()).append('\n');
            return true;
        } else if (item instanceof ShoppingListHeaderRecipeName) {
            String heading = ((ShoppingListHeaderRecipeName) item).getText();
            // Without a recipe list or outside a RecipeSection the heading keeps the item's own
            // text; otherwise the recipe with the section's id replaces it with its recipe line,
            // using the portion count from the manager.
            if (recipes != null && section instanceof RecipeSection) {
                int recipeId = ((RecipeSection) section).getRecipeId();
                for (Recipe recipe : recipes) {
                    if (recipe.getId() == recipeId) {
                        heading = buildRecipeLine(activity, recipe, manager.getRecipeQuantity(recipeId), withAmounts);
                    }
                }
            }
            appendHeading(sb, heading);
        } else if (item instanceof ShoppingListHeaderRecipeGroup) {
            // Recipe group headings follow the previous line directly with a trailing colon and no
            // blank line before them, unlike the other headings.
            sb.append(((ShoppingListHeaderRecipeGroup) item).getText()).append(":\n");
        } else if (item instanceof ShoppingListHeaderShopGroup) {
            appendHeading(sb, ((ShoppingListHeaderShopGroup) item).getText());
        } else if (item instanceof ShoppingListHeaderUserDefinedItems) {
            appendHeading(sb, ((ShoppingListHeaderUserDefinedItems) item).getText());
        }
        // Every heading branch ends here with false, so callers can tell whether a section
        // produced any item line.
        return false;
    }

    /**
     * A heading starts after one blank line.
     */
    private static void appendHeading(StringBuilder sb, String heading) {
        // length is taken before any newline is added: first the last line is ended, then a second
        // newline makes the blank line, unless the text already ends in two.
        int length = sb.length();
        if (length > 0 && sb.charAt(length - 1) != '\n') {
            sb.append('\n');
        }
        if (length > 1 && !(sb.charAt(sb.length() - 1) == '\n' && sb.charAt(sb.length() - 2) == '\n')) {
            sb.append('\n');
        }
        // Example: "- Milk\n" gets one more newline and then "Dairy\n", giving "-
        // Milk\n\nDairy\n"; an empty builder gets the heading with no blank line before it.
        sb.append(heading).append('\n');
    }
}
