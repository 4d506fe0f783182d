/*
 * Click handler for a shopping list row that toggles its ingredient between checked and unchecked,
 * strikes the row's name and amount through or clears that styling, and reports the change to the
 * hosting activity.
 */
package com.torsavo.miasmat.listeners;

import android.view.View;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.util.TextFormatter;

public class CheckItemClickListener implements View.OnClickListener {

    private Ingredient ingredient;

    public CheckItemClickListener(Ingredient ingredient) {
        this.ingredient = ingredient;
    }

    /**
     * The clicked view must be the row itself, since the name, amount and layout views are looked
     * up inside it.
     */
    @Override public void onClick(View view) {

        TextView name = (TextView) view.findViewById(R.id.mm_shopping_list_item_ingredientName);
        TextView countAndUnit = (TextView) view.findViewById(R.id.mm_shopping_list_item_ingredientCountAndUnit);
        View viewLayout = view.findViewById(R.id.mm_shopping_list_item_layout);

        // Unchecking lowers the checked count through onItemUnchecked, and checking raises it
        // through onItemChecked. Either way the ingredient state flips before the styling changes.
        if (ingredient.isChecked()) {

            ingredient.deselect();

            TextFormatter.removeStrikeThrough(name, countAndUnit, viewLayout);

            // The cast requires the view's context to be the MiasMatActivity itself; unlike
            // IngredientClickListener, wrapped contexts are not unwrapped here.
            MiasMatActivity activity = (MiasMatActivity) view.getContext();
            activity.onItemUnchecked();

        } else {

            ingredient.select();

            TextFormatter.applyStrikeThrough(name, countAndUnit, viewLayout);

            MiasMatActivity activity = (MiasMatActivity) view.getContext();
            activity.onItemChecked();
        }
    }
}
