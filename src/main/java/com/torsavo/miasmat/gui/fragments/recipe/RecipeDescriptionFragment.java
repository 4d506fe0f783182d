/*
 * Shows one recipe's description and, when present, its tips, as the second page built by
 * RecipePagerAdapter. The Recipe travels as a Parcelable argument set in newInstance and read back
 * in onCreateView. The description falls back to blank, and the tips block is removed from the
 * layout when hasText rejects the tips.
 */
package com.torsavo.miasmat.gui.fragments.recipe;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.dao.Recipe;

/**
 * The recipe's description and tips.
 */
public class RecipeDescriptionFragment extends Fragment {

    /**
     * Bundle key for the recipe; newInstance writes it and onCreateView reads it, so both must use
     * this one constant.
     */
    private static final String argRecipe = "recipeDescriptionFragmentArgumentRecipe";

    public static RecipeDescriptionFragment newInstance(Recipe recipe) {
        RecipeDescriptionFragment f = new RecipeDescriptionFragment();
        Bundle b = new Bundle(1);
        b.putParcelable(argRecipe, recipe);
        // Fragment arguments are kept by the framework when the fragment is recreated, which
        // constructor parameters would not be.
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mm_recipe_description_fragment, container, false);
        Recipe recipe = getArguments().getParcelable(argRecipe);

        TextView description = (TextView) rootView.findViewById(R.id.mm_recipe_description_fragment_description);
        // Guarded with hasText, so a missing description or the literal text "null" shows as blank
        // rather than as the word null.
        description.setText(hasText(recipe.getDescription()) ? recipe.getDescription() : "");

        // The tips section is hidden when the text is null, empty or the literal string "null".
        if (hasText(recipe.getTips())) {
            TextView tips = (TextView) rootView.findViewById(R.id.mm_recipe_description_fragment_tips);
            tips.setText(recipe.getTips());
        } else {
            rootView.findViewById(R.id.mm_recipe_description_fragment_tips_layout).setVisibility(View.GONE);
        }

        return rootView;
    }

    private static boolean hasText(String text) {
        return text != null && !text.isEmpty() && !text.equals("null");
    }
}
