/*
 * Feeds saved shopping lists into a RecyclerView. The constructor starts an asynchronous load.
 * Until onShoppingListsLoaded supplies the list, or whenever it is empty, the adapter reports one
 * row of view type -1 that shows the no-lists layout. Each loaded list takes its view type from
 * its fileVersion. Type 1 rows show the name, date, recipe count, and open and delete buttons
 * placed on the left or right by the handedness preference. Delete buttons open a confirmation
 * dialog given this adapter and the row position. deleteItem starts a delete task with this
 * adapter as its callback, and onDeleted drops the row once the delete succeeds.
 */
package com.torsavo.miasmat.gui.fragments.shoppinglists;

import android.app.Activity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.gui.dialogs.ShoppingDialogs;
import com.torsavo.miasmat.preferences.AppPreferences;
import com.torsavo.miasmat.shoppinglistfiles.ShoppingListFiles.ShoppingListDeleteCallback;
import com.torsavo.miasmat.shoppinglistfiles.ShoppingListFiles.ShoppingListDeleteTask;
import com.torsavo.miasmat.shoppinglistfiles.ShoppingListFiles.ShoppingListLoadAllTask;
import com.torsavo.miasmat.shoppinglistfiles.ShoppingListFiles.ShoppingListsCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter to handle populating shopping list objects into the list view
 */
public class ShoppingListAdapter extends RecyclerView.Adapter<ShoppingListAdapter.ShoppingListViewHolder> implements ShoppingListDeleteCallback, ShoppingListsCallback {
    /**
     * Null until the load task calls back; each element is one shopping list's JSON, with keys
     * such as name, dateExplicit, recipes and fileVersion.
     */
    private ArrayList<JSONObject> items;

    //So we can reference a context for showing messages and stuff
    private Activity activity;

    public ShoppingListAdapter(Activity activity) {
        super();

        this.activity = activity;

        // The load is started from the constructor, so the first layout pass sees items as null
        // and shows the empty row.
        new ShoppingListLoadAllTask(activity, this).execute();
    }

    @Override
    public void onShoppingListsLoaded(ArrayList<JSONObject> shoppingListsToLoad) {
        // Replaces the whole list and redraws every row, taking the adapter from the single empty
        // row to one row per list.
        items = shoppingListsToLoad;
        this.notifyDataSetChanged();
    }

    @Override
    public void onDeleted(boolean deleted, int position) {
        // A failed delete leaves the list untouched.
        if (deleted) {
            items.remove(position);
            this.notifyItemRemoved(position);
            // Rows after the removed one shift down by one, but their delete listeners captured
            // the old position at bind time, so rebinding every row refreshes those positions. For
            // example, removing position 1 of 3 makes the old position 2 rebind as 1.
            this.notifyItemRangeChanged(0, this.getItemCount());
        }
    }

    /**
     * Holder to hold a shopping list item
     */
    private static class ItemHolder {
        TextView nameText;
        TextView dateText;
        TextView countText;

        AppCompatButton deleteRightButton;
        AppCompatButton openRightButton;

        LinearLayout rightContainer;

        AppCompatButton deleteLeftButton;
        AppCompatButton openLeftButton;

        LinearLayout leftContainer;

        public ItemHolder(View root) {
            nameText = (TextView) root.findViewById(R.id.mm_shopping_lists_item_name);
            dateText = (TextView) root.findViewById(R.id.mm_shopping_lists_item_date_explicit);
            countText = (TextView) root.findViewById(R.id.mm_shopping_lists_item_count);

            deleteRightButton = (AppCompatButton) root.findViewById(R.id.mm_shopping_lists_item_button_delete_rightie);
            openRightButton = (AppCompatButton) root.findViewById(R.id.mm_shopping_lists_item_button_open_rightie);
            rightContainer = (LinearLayout) root.findViewById(R.id.mm_shopping_lists_button_container_rightie);

            deleteLeftButton = (AppCompatButton) root.findViewById(R.id.mm_shopping_lists_item_button_delete_leftie);
            openLeftButton = (AppCompatButton) root.findViewById(R.id.mm_shopping_lists_item_button_open_leftie);
            leftContainer = (LinearLayout) root.findViewById(R.id.mm_shopping_lists_button_container_leftie);
        }
    }

    /**
     * Holder to hold the view when there is no content to display
     */
    private static class EmptyHolder {
        TextView emptyText;

        public EmptyHolder(View root) {
            emptyText = (TextView) root.findViewById(R.id.mm_shopping_lists_no_shopping_lists);
        }
    }

    /**
     * A generic holder implementation that holds one empty holder or one item holder (just a shopping list item).
     */
    public static class ShoppingListViewHolder extends RecyclerView.ViewHolder {
        /**
         * At most one of these is set: emptyHolder for view type -1, itemHolder for type 1, and
         * neither for any other type.
         */
        ItemHolder itemHolder = null;
        EmptyHolder emptyHolder = null;

        int viewType;

        public ShoppingListViewHolder(View root, int viewType) {
            super(root);

            this.viewType = viewType;

            if (this.viewType == -1) {
                emptyHolder = new EmptyHolder(root);
            } else {
                switch (this.viewType) {
                    case 1:
                        itemHolder = new ItemHolder(root);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public ShoppingListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = null;

        // Type 1 gets the shopping list row layout and -1 gets the no-lists message; any other
        // type leaves root null.
        switch (viewType) {
            case 1:
                root = LayoutInflater.from(parent.getContext()).inflate(R.layout.mm_shopping_lists_item, parent, false);
                break;
            case -1:
                root = LayoutInflater.from(parent.getContext()).inflate(R.layout.mm_shopping_lists_no_shopping_lists, parent, false);
                break;
            default:
                break;
        }

        return new ShoppingListViewHolder(root, viewType);
    }

    @Override
    public void onBindViewHolder(ShoppingListViewHolder holder, final int position) {
        // A null list means the single empty row. A loaded but empty list also gives a -1 view
        // type, which falls to the default case, so neither needs binding.
        if (items == null) {
            bindEmptyHolder(holder, position);
        } else {
            //Deal with the holder based on its view type
            switch (holder.viewType) {
                case 1:
                    bindItemHolder(holder, position);
                    break;
                default:
                    break;
            }
        }
    }

    private void bindEmptyHolder(ShoppingListViewHolder holder, int position) {
        //We have nothing special to do for the empty holder
    }

    private void bindItemHolder(ShoppingListViewHolder holder, int position) {
        JSONObject object = items.get(position);

        final String name = object.optString("name");
        holder.itemHolder.nameText.setText(name);

        final String dateExplicit = object.optString("dateExplicit");
        holder.itemHolder.dateText.setText(dateExplicit);

        JSONArray recipes = object.optJSONArray("recipes");
        String format = activity.getString(R.string.mm_shopping_lists_activity_recipe_count_leading);
        // The recipe count comes from the length of the stored recipes array (0 when it is missing).
        holder.itemHolder.countText.setText(String.format(format, recipes == null ? 0 : recipes.length()));

        //If we are left-handed, use the leftie buttons and hide the rightie ones
        //Otherwise do the opposite
        if (AppPreferences.isLeftHandedLayout(activity)) {
            holder.itemHolder.rightContainer.setVisibility(View.GONE);

            // The listener holds this row's JSON object and parses it only when the button is
            // clicked.
            holder.itemHolder.openLeftButton.setOnClickListener(new ImportShoppingListClickListener(activity, object));

            // pos is fixed when the row is bound, which is why onDeleted rebinds all rows after a
            // removal.
            final int pos = position;
            final ShoppingListAdapter adapter = this;
            holder.itemHolder.deleteLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShoppingDialogs.showDeleteShoppingListDialog(activity, adapter, pos, name);
                }
            });
        } else {
            // Mirror of the left-handed branch: the left buttons are hidden and the right ones are
            // wired.
            holder.itemHolder.leftContainer.setVisibility(View.GONE);

            holder.itemHolder.openRightButton.setOnClickListener(new ImportShoppingListClickListener(activity, object));

            final int pos = position;
            final ShoppingListAdapter adapter = this;
            holder.itemHolder.deleteRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShoppingDialogs.showDeleteShoppingListDialog(activity, adapter, pos, name);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list still reports one row so that the no-lists message can be shown.
        if (items == null || items.size() == 0) {
            return 1;
        } else {
            return items.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (items == null || items.size() == 0) {
            return -1; //indicate there are no shopping lists to show
        } else {
            // Rows without a fileVersion count as version 1, the only item type with a layout.
            return items.get(position).optInt("fileVersion", 1);
        }
    }

    /**
     * Looks the list up by position and deletes it by its name; the task gets this adapter as its
     * delete callback along with the position.
     */
    public void deleteItem(int position) {
        JSONObject obj = items.get(position);
        final String name = obj.optString("name");

        new ShoppingListDeleteTask(name, activity, position, this).execute();
    }
}
