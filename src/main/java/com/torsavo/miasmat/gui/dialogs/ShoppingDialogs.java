/*
 * Builds and shows the app's AlertDialogs for saving, overwriting, emptying and deleting shopping
 * lists, plus several one-button notices. The save dialog validates the typed name, checks on a
 * background thread whether a file with that name exists, and then either saves through the
 * activity or opens the overwrite dialog, whose neutral button leads back to the save dialog with
 * the name filled in. The empty and delete confirmations only call back into the host or the
 * adapter; the notice dialogs just close.
 */
package com.torsavo.miasmat.gui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.dao.shoppinglist.ShoppingListHost;
import com.torsavo.miasmat.gui.fragments.shoppinglists.ShoppingListAdapter;
import com.torsavo.miasmat.shoppinglistfiles.ShoppingListFiles;

import java.util.regex.Pattern;

public class ShoppingDialogs {

    public static void showSaveShoppingListDialog(final MiasMatActivity activity, final String listName) {

        // Inflated with a null parent because the dialog supplies the container through setView.
        View view = LayoutInflater.from(activity).inflate(R.layout.mm_save_shopping_list_file_dialog, null);
        final EditText fileNameInput = (EditText) view.findViewById(R.id.mm_save_shopping_list_file_dialog_edittext);

        // The empty message makes the dialog lay out a message area at creation, which the
        // validation errors below later fill through setMessage.
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.MiasMatTheme_MiasMatAlertDialogRedText)
                .setView(view)
                .setMessage("")
                .setTitle(R.string.mm_save_shopping_list_dialog_title)
                .setPositiveButton(R.string.mm_save_shopping_list_dialog_positive, new DialogInterface.OnClickListener() {
                    // The real handler is attached after show(); this empty listener only makes
                    // the positive button exist.
                    @Override public void onClick(DialogInterface dialog, int which) { }
                })
                .setNegativeButton(R.string.mm_save_shopping_list_dialog_negative, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        // Prefills the current list name when there is one, so saving again needs no retyping.
        if (listName != null) {
            fileNameInput.setText(listName);
        }

        // getButton only returns the button after show(); replacing its View listener bypasses the
        // dialog's automatic dismiss, so invalid input keeps the dialog open with an error
        // message.
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                // Trimmed first, so "  Middag " is checked and saved as "Middag", and a name of
                // only spaces counts as empty.
                final String fileName = fileNameInput.getText().toString().trim();

                // Allowed are ASCII letters and digits, the six escaped letters, underscore, space
                // and hyphen; find() succeeds on the first other character, e.g. the "/" in "a/b".
                String regex = "[^a-zA-Z0-9\u00e6\u00f8\u00e5\u00c6\u00d8\u00c5_ -]";
                Pattern pattern = Pattern.compile(regex);
                boolean hasIllegalCharacters = pattern.matcher(fileName).find();

                // Empty is tested first, so an empty name shows the no-filename message rather
                // than the illegal-characters one.
                if (fileName.isEmpty()) {
                    dialog.setMessage(activity.getString(R.string.mm_save_shopping_list_dialog_no_filename_provided));
                } else if (hasIllegalCharacters) {
                    dialog.setMessage(activity.getString(R.string.mm_save_shopping_list_dialog_illegal_characters));
                } else {

                    // The existence check reads storage, so it runs off the UI thread; the
                    // overwrite dialog and the dismiss are posted back with runOnUiThread, while
                    // saveShoppingList for a new name is called on this background thread.
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            if (ShoppingListFiles.shoppingListExists(fileName, activity)) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showOverwriteFileDialog(activity, fileName);
                                    }
                                });
                            } else {
                                activity.saveShoppingList(fileName);
                            }

                            // Posted after the overwrite dialog in both branches, so this dialog
                            // closes whether the name was saved or still needs confirmation.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            });
                        }
                    };

                    t.setName("CheckIfFileExistsThread");
                    t.start();
                }
            }
        });
    }

    public static void showOverwriteFileDialog(final MiasMatActivity activity, final String fileName) {

        String message = activity.getString(R.string.mm_overwrite_existing_file_dialog_message_leading);
        // Quotes the name with a space on each side, so the text reads leading + ' "Middag" ' +
        // trailing.
        message += " \"" + fileName + "\" ";
        message += activity.getString(R.string.mm_overwrite_existing_file_dialog_message_trailing);

        new AlertDialog.Builder(activity, R.style.MiasMatTheme_MiasMatAlertDialogRedText)
                .setMessage(message)
                .setTitle(R.string.mm_overwrite_existing_file_dialog_title)
                .setPositiveButton(R.string.mm_overwrite_existing_file_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Saves under the same name, replacing the existing file.
                        activity.saveShoppingList(fileName);
                    }
                })
                .setNegativeButton(R.string.mm_overwrite_existing_file_dialog_negative, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.mm_overwrite_existing_file_dialog_neutral, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Reopens the save dialog prefilled with this name so the user can pick
                        // another one.
                        showSaveShoppingListDialog(activity, fileName);
                    }
                })
                .create()
                .show();
    }

    /**
     * Confirming only calls host.onEmptyListConfirmed(). The dialog clears nothing itself.
     */
    public static void showEmptyShoppingListDialog(final ShoppingListHost host) {

        // The host supplies the context for both the strings and the dialog itself.
        Context context = host.getContext();

        String message = context.getString(R.string.mm_empty_shopping_list_dialog_message);

        new AlertDialog.Builder(context, R.style.MiasMatTheme_MiasMatAlertDialog)
                .setMessage(message)
                .setTitle(R.string.mm_empty_shopping_list_dialog_title)
                .setPositiveButton(R.string.mm_empty_shopping_list_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        host.onEmptyListConfirmed();
                    }
                })
                .setNegativeButton(R.string.mm_empty_shopping_list_dialog_negative, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    public static void showDeleteShoppingListDialog(final Context context, final ShoppingListAdapter adapter, final int position, String fileName) {

        String message = context.getString(R.string.mm_delete_shopping_list_dialog_message_leading);
        // The name is joined without added spaces, unlike the overwrite and app-not-installed
        // messages, so any spacing must come from the two strings.
        message += fileName;
        message += context.getString(R.string.mm_delete_shopping_list_dialog_message_trailing);

        new AlertDialog.Builder(context, R.style.MiasMatTheme_MiasMatAlertDialog)
                .setMessage(message)
                .setTitle(R.string.mm_delete_shopping_list_dialog_title)
                .setPositiveButton(R.string.mm_delete_shopping_list_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // The position is the one captured when the dialog opened; deleteItem
                        // receives it unchanged on confirm.
                        adapter.deleteItem(position);
                    }
                })
                .setNegativeButton(R.string.mm_delete_shopping_list_dialog_negative, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    public static void showAppNotInstalledDialog(final Context context, String appName) {

        String message = context.getString(R.string.mm_app_is_not_installed_dialog_message_leading);
        // Spaces go on both sides of appName, so the two strings need none at their edges.
        message += " ";
        message += appName;
        message += " ";
        message += context.getString(R.string.mm_app_is_not_installed_dialog_message_trailing);

        new AlertDialog.Builder(context, R.style.MiasMatTheme_MiasMatAlertDialog)
                .setMessage(message)
                .setTitle(R.string.mm_app_is_not_installed_dialog_title)
                .setPositiveButton(R.string.mm_app_is_not_installed_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * One-button notice; its only button dismisses and nothing else changes.
     */
    public static void showNoRecipesSelectedDialog(Context context) {

        String message = context.getString(R.string.mm_no_recipes_selected_helper_dialog_message);

        new AlertDialog.Builder(context, R.style.MiasMatTheme_MiasMatAlertDialog)
                .setMessage(message)
                .setTitle(R.string.mm_no_recipes_selected_helper_dialog_title)
                .setPositiveButton(R.string.mm_no_recipes_selected_helper_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    public static void showShoppingListEmptyDialog(Context context) {

        String message = context.getString(R.string.mm_shopping_list_is_empty_message);

        new AlertDialog.Builder(context, R.style.MiasMatTheme_MiasMatAlertDialog)
                .setMessage(message)
                .setTitle(R.string.mm_shopping_list_is_empty_title)
                .setPositiveButton(R.string.mm_shopping_list_is_empty_positive, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    public static void showNonExistingRecipesDialog(Context context, String[] recipeNames) {

        // A null or empty array shows no dialog at all.
        if (recipeNames == null || recipeNames.length == 0) return;

        String message = context.getString(R.string.mm_loaded_shopping_list_contains_non_existing_recipes_message);
        // Names follow the message directly, separated by ", ", e.g. {"Taco","Lasagne"} appends
        // "Taco, Lasagne".
        message += TextUtils.join(", ", recipeNames);

        new AlertDialog.Builder(context, R.style.MiasMatTheme_MiasMatAlertDialog)
                .setMessage(message)
                .setTitle(R.string.mm_loaded_shopping_list_contains_non_existing_recipes_title)
                .setPositiveButton(R.string.mm_loaded_shopping_list_contains_non_existing_recipes_positive, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    public static void showRecipeDoesNotExistDialog(Context context) {

        String message = context.getString(R.string.mm_recipe_does_not_exist_message);

        new AlertDialog.Builder(context, R.style.MiasMatTheme_MiasMatAlertDialog)
                .setMessage(message)
                .setTitle(R.string.mm_recipe_does_not_exist_title)
                .setPositiveButton(R.string.mm_recipe_does_not_exist_positive, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Like the other notices, the single button only dismisses.
     */
    public static void showNoValidSharingItemsDialog(Context context) {

        String message = context.getString(R.string.mm_shopping_list_has_no_valid_sharing_items_message);

        new AlertDialog.Builder(context, R.style.MiasMatTheme_MiasMatAlertDialog)
                .setMessage(message)
                .setTitle(R.string.mm_shopping_list_has_no_valid_sharing_items_title)
                .setPositiveButton(R.string.mm_shopping_list_has_no_valid_sharing_items_positive, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
}
