/*
 * Lists a recipe's ingredients with amounts scaled to a portion count. onCreateView starts
 * RecipeTable.IngredientsLoadTask for the recipe id with this fragment as listener, and
 * onIngredientsLoaded keeps the result and asks RecipeActivity.refreshPortions. Rows are built
 * only in updatePortions, which RecipePagerAdapter forwards to this page. The loaded ingredients,
 * the row container and the last portion count are the state these calls share.
 */
package com.torsavo.miasmat.gui.fragments.recipe;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.activities.IngredientActivity;
import com.torsavo.miasmat.activities.RecipeActivity;
import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.IngredientsInRecipe;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.database.RecipeTable;
import com.torsavo.miasmat.util.TextFormatter;

/**
 * The recipe's ingredients, under their group names when the recipe uses groups, with the amounts
 * scaled to the portion count chosen on the recipe screen.
 */
public class RecipeIngredientsFragment extends Fragment implements RecipeTable.IngredientsListener {

    private static final String argRecipe = "recipeIngredientsFragmentArgumentRecipe";

    /**
     * Null until the load task reports back; updatePortions draws nothing while it is null.
     */
    private IngredientsInRecipe ingredients;
    private LinearLayout list;
    /**
     * Last count passed to updatePortions, read by addIngredientRow for every row it builds.
     */
    private int portions;

    public static RecipeIngredientsFragment newInstance(Recipe recipe) {
        RecipeIngredientsFragment f = new RecipeIngredientsFragment();
        Bundle b = new Bundle(1);
        b.putParcelable(argRecipe, recipe);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mm_recipe_ingredients_fragment, container, false);
        list = (LinearLayout) rootView.findViewById(R.id.mm_recipe_ingredients_list);
        Recipe recipe = getArguments().getParcelable(argRecipe);
        // The load is asynchronous, so the page is first shown empty and filled once
        // onIngredientsLoaded leads to an updatePortions call.
        new RecipeTable.IngredientsLoadTask(getContext(), recipe.getId(), this).execute();
        return rootView;
    }

    /**
     * Null (no ingredient rows) leaves the page empty.
     */
    @Override
    public void onIngredientsLoaded(IngredientsInRecipe result) {
        ingredients = result;
        RecipeActivity activity = (RecipeActivity) getActivity();
        // The fragment may be detached by the time the load finishes; the refresh is then skipped
        // and the result waits for the next updatePortions call.
        if (activity != null) {
            activity.refreshPortions();
        }
    }

    /**
     * A count of 0 shows the recipe's own amounts (formatScaledAmount does not scale then).
     */
    public void updatePortions(int portions) {
        // Stored before the guard, so the field holds the latest count even when no rows can be
        // built yet.
        this.portions = portions;
        if (ingredients == null || list == null || getActivity() == null) {
            return;
        }

        // Clearing first makes each call replace the rows; without it every portion change would
        // append another full list.
        list.removeAllViews();
        LayoutInflater inflater = getActivity().getLayoutInflater();

        if (ingredients.isGrouped()) {
            for (String group : ingredients.getGroups()) {
                // A group named empty or "null" gets no heading, but its ingredients are still
                // listed right after the previous section.
                if (!group.isEmpty() && !group.equals("null")) {
                    TextView groupView = (TextView) inflater.inflate(R.layout.mm_recipe_ingredients_group, list, false);
                    groupView.setText(group);
                    list.addView(groupView);
                }
                // Each group scans the whole ingredient list, so rows keep their index order
                // within a group; for groups "" then "Dough", the rows matching "" come first
                // without a heading, then the Dough heading and its rows.
                for (int i = 0; i < ingredients.getIngredientCount(); i++) {
                    if (ingredients.matchesGroupName(i, group)) {
                        addIngredientRow(inflater, ingredients.getIngredient(i));
                    }
                }
            }
        } else {
            for (int i = 0; i < ingredients.getIngredientCount(); i++) {
                addIngredientRow(inflater, ingredients.getIngredient(i));
            }
        }
    }

    private void addIngredientRow(LayoutInflater inflater, final Ingredient ingredient) {
        View row = inflater.inflate(R.layout.mm_recipe_ingredients_item, list, false);

        // A null amount from formatScaledAmount leaves the amount column empty instead of showing
        // the text null.
        String amount = TextFormatter.formatScaledAmount(getActivity(), portions, ingredient.getPortions(),
                ingredient.getQuantity(), ingredient.getUnit());
        ((TextView) row.findViewById(R.id.mm_recipe_ingredients_item_amount)).setText(amount == null ? "" : amount);
        ((TextView) row.findViewById(R.id.mm_recipe_ingredients_item_name)).setText(ingredient.getName());

        // ingredient is final so the listener can capture it; each row's info button opens
        // IngredientActivity for its own ingredient under the extra key INGREDIENT.
        row.findViewById(R.id.mm_recipe_ingredients_item_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), IngredientActivity.class);
                intent.putExtra("INGREDIENT", ingredient);
                startActivity(intent);
            }
        });

        list.addView(row);
    }
}
