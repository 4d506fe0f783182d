/*
 * Shows the activity's shopping list in a RecyclerView, one row per item held by its
 * ShoppingListManager. getItemCount and getItemViewType ask the manager on every call, so the
 * adapter keeps no copy of the list and reflects the manager's current contents. Each item reports
 * a view type from 0 to 7; onCreateViewHolder inflates the matching layout and the holder looks up
 * only that layout's views, then onBindViewHolder checks the type again and hands off to one bind
 * method per type. Binders fetch the item at the position from the manager, fill text and icons,
 * and attach listeners that act on the item or call into the activity. User-defined items move
 * between types 5 and 6 as their active flag changes, so one position can need a different holder
 * after an update.
 */
package com.torsavo.miasmat.gui.fragments.shoppinglist;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.shoppinglist.ShopGroupSection;
import com.torsavo.miasmat.dao.shoppinglist.ShoppingListManager;
import com.torsavo.miasmat.gui.dialogs.ShoppingDialogs;
import com.torsavo.miasmat.listeners.CheckItemClickListener;
import com.torsavo.miasmat.listeners.IngredientClickListener;
import com.torsavo.miasmat.util.ColoredDrawables;
import com.torsavo.miasmat.util.TextFormatter;

public class ShoppingListAdapter extends RecyclerView.Adapter<ShoppingListAdapter.ShoppingListViewHolder> {

    /**
     * The activity supplies the shopping list manager read on every call, and the context used for
     * tinted icons, opening recipes and showing dialogs.
     */
    private MiasMatActivity activity;

    public ShoppingListAdapter(MiasMatActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Maps each view type to its layout: 0 ingredient, 1 recipe name header, 2 recipe group
     * header, 3 shop group header, 4 user-defined section header, 5 user-defined item as an
     * editable field, 6 user-defined item shown as text with buttons, 7 the no-recipes
     * placeholder. The holder is given the type so it looks up views in that layout only, and so
     * binding can later detect a mismatch.
     */
    @Override
    public ShoppingListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = null;
        ShoppingListViewHolder viewHolder = null;

        switch (viewType) {
            case 0: {
                // attachToRoot is false because RecyclerView adds the row itself; passing the
                // parent still lets the layout's own width and height parameters apply.
                layout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mm_shopping_list_item_ingredient, parent, false);
                break;
            }
            case 1: {
                layout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mm_shopping_list_item_recipe_name, parent, false);
                break;
            }
            case 2: {
                layout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mm_shopping_list_item_recipe_group, parent, false);
                break;
            }
            case 3: {
                layout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mm_shopping_list_item_shop_group, parent, false);
                break;
            }
            case 4: {
                layout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mm_shopping_list_item_user_defined_section_header, parent, false);
                break;
            }
            case 5: {
                layout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mm_shopping_list_item_user_defined_item_not_active, parent, false);
                break;
            }
            case 6: {
                layout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mm_shopping_list_item_user_defined_item_active, parent, false);
                break;
            }
            case 7: {
                layout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mm_shopping_list_item_no_recipes_selected, parent, false);
                break;
            }
        }

        viewHolder = new ShoppingListViewHolder(layout, viewType);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ShoppingListViewHolder holder, int position) {
        // Dispatches on the same view type the holder was created with, so the sub-holder field
        // each binder reads is the one that was filled. A task may change the row's item between
        // the holder's creation and this bind; the row then waits for the refresh that follows.
        if (holder.viewType != this.getItemViewType(position)) {
            return;
        }
        // Case order has no effect: type 6 goes to the text row with edit and delete buttons, type
        // 5 to the editable field.
        switch (holder.viewType) {
            case 0: {
                bindIngredient(holder, position);
                return;
            }
            case 1: {
                bindRecipeName(holder, position);
                return;
            }
            case 2: {
                bindRecipeGroup(holder, position);
                return;
            }
            case 3: {
                bindShopGroup(holder, position);
                return;
            }
            case 4: {
                bindUserDefinedHeader(holder, position);
                return;
            }
            case 6: {
                bindUserDefinedItem(holder, position);
                return;
            }
            case 5: {
                bindUserDefinedEditItem(holder, position);
                return;
            }
            case 7: {
                bindNoRecipesSelected(holder, position);
                return;
            }
        }
    }

    /**
     * Binds an ingredient row: name, formatted amount, checked styling, an info button and a
     * recipe button. The amount comes from the activity and is formatted for the manager's current
     * list mode. The recipe button opens the ingredient's recipe directly, except in
     * BY_SHOP_GROUP_SUMMING mode when the manager reports more than one source recipe; then it
     * opens a menu of those recipes.
     */
    private void bindIngredient(final ShoppingListViewHolder holder, int position) {
        final ShoppingListManager list = this.activity.getShoppingListManager();
        final Ingredient ingredient = (Ingredient) list.getItem(position);
        // A new listener is attached on each bind so a recycled row acts on the ingredient it now
        // shows, not the one it held before.
        holder.ingredientHolder.layout.setOnClickListener(new CheckItemClickListener(ingredient));
        holder.ingredientHolder.ingredientName.setText(TextFormatter.capitalize(ingredient.getName()));

        float count = this.activity.getIngredientAmount(ingredient);
        ShoppingListManager.ListMode listMode = this.activity.getShoppingListManager().getMode();
        String countUnitString = ingredient.formatAmount(this.activity, count, listMode);

        // formatAmount may return null, which hides the amount view. Both branches set visibility
        // because holders are reused: without the VISIBLE call, a row last used for an ingredient
        // with no amount would keep its amount hidden.
        if (countUnitString == null) {
            holder.ingredientHolder.ingredientCountAndUnit.setVisibility(View.GONE);
        } else {
            holder.ingredientHolder.ingredientCountAndUnit.setVisibility(View.VISIBLE);
            holder.ingredientHolder.ingredientCountAndUnit.setText(countUnitString);
        }

        // Strike-through is likewise set or removed on every bind, so a recycled row never keeps
        // the checked styling of its previous ingredient.
        if (ingredient.isChecked()) {
            TextFormatter.applyStrikeThrough(holder.ingredientHolder.ingredientName, holder.ingredientHolder.ingredientCountAndUnit, holder.ingredientHolder.layout);
        } else {
            TextFormatter.removeStrikeThrough(holder.ingredientHolder.ingredientName, holder.ingredientHolder.ingredientCountAndUnit, holder.ingredientHolder.layout);
        }

        holder.ingredientHolder.infoButton.setOnClickListener(new IngredientClickListener(ingredient));
        // Icons are tinted dark gray each time the row is bound.
        Drawable infoIcon = ColoredDrawables.getColoredDrawable(this.activity, R.drawable.mm_info_small, R.color.mm_color_dark_gray);
        holder.ingredientHolder.infoButton.setImageDrawable(infoIcon);

        Drawable recipeOpenIcon = ColoredDrawables.getColoredDrawable(this.activity, R.drawable.mm_silverware_knife_spoon_small, R.color.mm_color_dark_gray);
        holder.ingredientHolder.recipeButton.setImageDrawable(recipeOpenIcon);

        // Recipe names are only asked for in BY_SHOP_GROUP_SUMMING mode; in every other mode
        // recipes stays null and the direct branch runs. In summing mode an ingredient summed from
        // two recipes gives size 2 and the menu branch, while one recipe or a null result keeps
        // the direct branch.
        android.support.v7.util.SortedList<ShopGroupSection.RecipeIdNamePair> recipes = null;
        boolean sumCombinedIngredients = false;
        if (listMode == ShoppingListManager.ListMode.BY_SHOP_GROUP_SUMMING) {
            recipes = list.getRecipeNames(ingredient);
            if (recipes != null && recipes.size() > 1) {
                sumCombinedIngredients = true;
            }
        }

        if (sumCombinedIngredients) {
            // If the list is combining ingredients from multiple recipes, the recipe button will
            // let you choose between the source recipes.
            this.activity.registerForContextMenu(holder.ingredientHolder.infoButton);
            // A final copy is needed so the anonymous click listener can capture the list.
            final android.support.v7.util.SortedList<ShopGroupSection.RecipeIdNamePair> finalRecipes = recipes;
            holder.ingredientHolder.recipeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(activity, holder.ingredientHolder.recipeButton);
                    Menu menu = popup.getMenu();
                    MenuInflater inflater = popup.getMenuInflater();
                    // The menu resource is inflated first, then one entry per source recipe is
                    // appended with the recipe id as its item id. For recipes with ids 12 and 40,
                    // picking the second entry gives getItemId() 40 and calls showRecipe(40).
                    inflater.inflate(R.menu.mm_shopping_list_select_recipe_to_open, menu);
                    // The list is walked when the button is clicked, not when the row is bound.
                    for (int i = 0; i < finalRecipes.size(); i++) {
                        menu.add(0, finalRecipes.get(i).recipeId, 0, finalRecipes.get(i).recipeName);
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            int recipeId = item.getItemId();
                            activity.showRecipe(recipeId);
                            // Returning true reports the click as handled.
                            return true;
                        }
                    });

                    popup.show();
                }
            });
        } else {
            // Setting a listener in this branch too replaces any menu listener left on a recycled
            // button from an earlier summing row.
            holder.ingredientHolder.recipeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.showRecipe(ingredient.getRecipeId());
                }
            });
        }
    }

    /**
     * Header binders only set the caption. The cast relies on type 1 belonging to
     * ShoppingListHeaderRecipeName; the group, shop and user-defined header binders below follow
     * the same pattern for types 2, 3 and 4.
     */
    private void bindRecipeName(ShoppingListViewHolder holder, int position) {
        ShoppingListHeaderRecipeName header = (ShoppingListHeaderRecipeName) activity.getShoppingListManager().getItem(position);
        holder.recipeNameHolder.text.setText(header.getText());
    }

    private void bindRecipeGroup(ShoppingListViewHolder holder, int position) {
        ShoppingListHeaderRecipeGroup header = (ShoppingListHeaderRecipeGroup) activity.getShoppingListManager().getItem(position);
        holder.recipeGroupHolder.text.setText(header.getText());
    }

    private void bindShopGroup(ShoppingListViewHolder holder, int position) {
        ShoppingListHeaderShopGroup header = (ShoppingListHeaderShopGroup) activity.getShoppingListManager().getItem(position);
        holder.shopGroupHolder.text.setText(header.getText());
    }

    private void bindUserDefinedHeader(ShoppingListViewHolder holder, int position) {
        ShoppingListHeaderUserDefinedItems header = (ShoppingListHeaderUserDefinedItems) activity.getShoppingListManager().getItem(position);
        holder.userDefinedHeaderHolder.headerText.setText(header.getText());
    }

    /**
     * Binds an active (type 6) user item: its text, tinted edit and delete icons, and which of the
     * two buttons shows. A selected item is struck through and offers delete; an unselected one is
     * plain and offers edit, so only one button is visible at a time.
     */
    private void bindUserDefinedItem(ShoppingListViewHolder holder, int position) {
        final UserDefinedShoppingListItem item = (UserDefinedShoppingListItem) activity.getShoppingListManager().getItem(position);
        // The position is captured at bind time; the edit handler reports it to onItemChanged and
        // the delete handler passes it to removeUserItem.
        final int itemPos = position;
        holder.userDefinedItemHolder.text.setText(item.getText());

        Drawable editIcon = ColoredDrawables.getColoredDrawable(this.activity, R.drawable.mm_edit, R.color.mm_color_dark_gray);
        holder.userDefinedItemHolder.editButton.setImageDrawable(editIcon);

        Drawable deleteIcon = ColoredDrawables.getColoredDrawable(this.activity, R.drawable.mm_delete_x, R.color.mm_color_dark_gray);
        holder.userDefinedItemHolder.deleteButton.setImageDrawable(deleteIcon);

        if (item.isSelected()) {
            TextFormatter.applyStrikeThrough(holder.userDefinedItemHolder.text, holder.userDefinedItemHolder.layout);
            holder.userDefinedItemHolder.editButton.setVisibility(View.GONE);
            holder.userDefinedItemHolder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            TextFormatter.removeStrikeThrough(holder.userDefinedItemHolder.text, holder.userDefinedItemHolder.layout);
            holder.userDefinedItemHolder.editButton.setVisibility(View.VISIBLE);
            holder.userDefinedItemHolder.deleteButton.setVisibility(View.GONE);
        }

        holder.userDefinedItemHolder.editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Deactivating turns this row's view type to 5, which binds the text field.
                // pendingFocus asks for that field to take focus, and updateItem re-renders the
                // position.
                item.deactivate();
                item.setPendingFocus(true);
                item.getShoppingList().onItemChanged(itemPos);
            }
        });

        holder.userDefinedItemHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                item.getShoppingList().removeUserItem(itemPos);
            }
        });

        // The row's listener is given the item and both buttons.
        holder.userDefinedItemHolder.layout.setOnClickListener(new ShoppingListItemClickListener(
                item,
                holder.userDefinedItemHolder.editButton,
                holder.userDefinedItemHolder.deleteButton));
    }

    /**
     * Binds an inactive (type 5) user item as an editable field. One listener object, built with
     * the item and its position, is registered both for editor actions and for focus changes. The
     * field is filled with the item's current text.
     */
    private void bindUserDefinedEditItem(ShoppingListViewHolder holder, int position) {
        UserDefinedShoppingListItem item = (UserDefinedShoppingListItem) activity.getShoppingListManager().getItem(position);
        ShoppingListItemFocusListener listener = new ShoppingListItemFocusListener(item, position);
        holder.userDefinedEditHolder.editText.setOnEditorActionListener(listener);
        holder.userDefinedEditHolder.editText.setOnFocusChangeListener(listener);
        holder.userDefinedEditHolder.editText.setText(item.getText());
    }

    /**
     * The placeholder row has no item data to read; only its info button is wired, to show the
     * no-recipes dialog.
     */
    private void bindNoRecipesSelected(ShoppingListViewHolder holder, int position) {
        holder.noRecipesHolder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShoppingDialogs.showNoRecipesSelectedDialog(activity);
            }
        });
    }

    /**
     * Each item reports its own type. Every class returns a fixed number except
     * UserDefinedShoppingListItem, whose number follows its active flag.
     */
    @Override
    public int getItemViewType(int position) {
        // Because the type is read fresh on each call, a user item whose active flag changed is
        // seen by RecyclerView as the other type and gets a holder of that kind.
        ShoppingListItem item = activity.getShoppingListManager().getItem(position);
        return item.getViewType();
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the manager; the adapter holds no list of its own.
        return activity.getShoppingListManager().getItemCount();
    }

    /**
     * One holder class serves all eight row types. For a type from 0 to 7 the constructor fills
     * exactly the matching sub-holder and leaves the other seven null, so a binder may only read
     * the field for the holder's own viewType.
     */
    public static class ShoppingListViewHolder extends RecyclerView.ViewHolder {

        /**
         * Read by onBindViewHolder and compared with the item's current type before any binder
         * runs.
         */
        public int viewType;
        public IngredientHolder ingredientHolder = null;
        public RecipeNameHolder recipeNameHolder = null;
        public RecipeGroupHolder recipeGroupHolder = null;
        public ShopGroupHolder shopGroupHolder = null;
        public UserDefinedHeaderHolder userDefinedHeaderHolder = null;
        public UserDefinedEditHolder userDefinedEditHolder = null;
        public UserDefinedItemHolder userDefinedItemHolder = null;
        public NoRecipesSelectedHolder noRecipesHolder = null;

        public ShoppingListViewHolder(View rootView, int viewType) {
            super(rootView);

            this.viewType = viewType;

            switch (viewType) {
                case 0: {
                    this.ingredientHolder = new IngredientHolder(rootView);
                    return;
                }
                case 1: {
                    this.recipeNameHolder = new RecipeNameHolder(rootView);
                    return;
                }
                case 2: {
                    this.recipeGroupHolder = new RecipeGroupHolder(rootView);
                    return;
                }
                case 3: {
                    this.shopGroupHolder = new ShopGroupHolder(rootView);
                    return;
                }
                case 4: {
                    this.userDefinedHeaderHolder = new UserDefinedHeaderHolder(rootView);
                    return;
                }
                case 5: {
                    this.userDefinedEditHolder = new UserDefinedEditHolder(rootView);
                    return;
                }
                case 6: {
                    this.userDefinedItemHolder = new UserDefinedItemHolder(rootView);
                    return;
                }
                case 7: {
                    this.noRecipesHolder = new NoRecipesSelectedHolder(rootView);
                    return;
                }
            }
        }

    }

    /**
     * Sub-holders look up their views once, when the holder is created, so binding does no view
     * searches.
     */
    private static class IngredientHolder {
        public View layout;
        public LinearLayout textsLayout;
        public TextView ingredientName;
        public TextView ingredientCountAndUnit;
        public ImageButton infoButton, recipeButton;

        public IngredientHolder(View rootView) {
            this.layout = rootView.findViewById(R.id.mm_shopping_list_item_layout);
            this.textsLayout = (LinearLayout) rootView.findViewById(R.id.mm_shopping_list_item_textviews_layout);
            this.ingredientName = (TextView) rootView.findViewById(R.id.mm_shopping_list_item_ingredientName);
            this.ingredientCountAndUnit = (TextView) rootView.findViewById(R.id.mm_shopping_list_item_ingredientCountAndUnit);
            this.infoButton = (ImageButton) rootView.findViewById(R.id.mm_shopping_list_item_infoButton);
            this.recipeButton = (ImageButton) rootView.findViewById(R.id.mm_shopping_list_item_recipeButton);
        }
    }

    private static class RecipeNameHolder {
        public TextView text;

        public RecipeNameHolder(View rootView) {
            this.text = (TextView) rootView.findViewById(R.id.mm_shopping_list_item_recipeName);
        }
    }

    private static class RecipeGroupHolder {
        public TextView text;

        public RecipeGroupHolder(View rootView) {
            this.text = (TextView) rootView.findViewById(R.id.mm_shopping_list_item_recipeGroup);
        }
    }

    private static class ShopGroupHolder {
        public TextView text;

        public ShopGroupHolder(View rootView) {
            this.text = (TextView) rootView.findViewById(R.id.mm_shopping_list_item_shopGroup);
        }
    }

    private static class UserDefinedHeaderHolder {
        public TextView headerText;

        public UserDefinedHeaderHolder(View rootView) {
            this.headerText = (TextView) rootView.findViewById(R.id.mm_shopping_list_item_userDefinedHeader);
        }
    }

    /**
     * The type 5 layout uses the same id as the text view in the type 6 layout, but here that view
     * is the editable UserDefinedItemEditText.
     */
    private static class UserDefinedEditHolder {
        public UserDefinedItemEditText editText;

        public UserDefinedEditHolder(View rootView) {
            this.editText = (UserDefinedItemEditText) rootView.findViewById(R.id.mm_shopping_list_item_userDefinedItem_text);
        }
    }

    private static class UserDefinedItemHolder {
        public View layout;
        public TextView text;
        /**
         * Cast as ImageView, so the layout's buttons need only be ImageView or a subclass.
         */
        public ImageView editButton, deleteButton;

        public UserDefinedItemHolder(View rootView) {
            this.layout = rootView.findViewById(R.id.mm_shopping_list_item_layout);
            this.text = (TextView) rootView.findViewById(R.id.mm_shopping_list_item_userDefinedItem_text);
            this.editButton = (ImageView) rootView.findViewById(R.id.mm_shopping_list_item_userDefinedItem_edit_button);
            this.deleteButton = (ImageView) rootView.findViewById(R.id.mm_shopping_list_item_userDefinedItem_delete_button);
        }

    }

    private static class NoRecipesSelectedHolder {
        public ImageButton infoButton;
        public TextView text;

        public NoRecipesSelectedHolder(View rootView) {
            this.text = (TextView) rootView.findViewById(R.id.mm_shopping_list_item_no_recipes_selected);
            this.infoButton = (ImageButton) rootView.findViewById(R.id.mm_shopping_list_item_no_recipes_selected_infoButton);
        }
    }

}
