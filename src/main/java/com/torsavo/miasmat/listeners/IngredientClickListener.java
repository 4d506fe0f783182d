/*
 * Click handler that opens its ingredient in the MiasMatActivity hosting the clicked view, finding
 * that activity by unwrapping the view's context.
 */
package com.torsavo.miasmat.listeners;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.dao.Ingredient;

public class IngredientClickListener implements View.OnClickListener {

    private Ingredient ingredient;

    public IngredientClickListener(Ingredient ingredient) {
        this.ingredient = ingredient;
    }

    @Override public void onClick(View view) {

        MiasMatActivity activity = findMiasMatActivity(view.getContext());

        // When no MiasMatActivity is found, the click does nothing.
        if (activity != null) {
            activity.openIngredient(ingredient);
        }
    }

    private MiasMatActivity findMiasMatActivity(Context context) {

        // Follows getBaseContext through wrappers, e.g. a ContextThemeWrapper around the activity
        // needs one step; a context that is no wrapper ends the loop.
        while (!(context instanceof MiasMatActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }

        return context instanceof MiasMatActivity ? (MiasMatActivity) context : null;
    }
}
