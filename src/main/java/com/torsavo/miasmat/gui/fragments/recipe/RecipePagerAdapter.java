package com.torsavo.miasmat.gui.fragments.recipe;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.activities.RecipeActivity;
import com.torsavo.miasmat.dao.Recipe;

/**
 * The recipe screen's two pages: the ingredients at the chosen portions, and the description with
 * the tips.
 */
public class RecipePagerAdapter extends FragmentPagerAdapter {

    private RecipeActivity activity;
    private Recipe recipe;
    private RecipeIngredientsFragment ingredientsFragment;

    public RecipePagerAdapter(FragmentManager fm, RecipeActivity activity, Recipe recipe) {
        super(fm);
        this.activity = activity;
        this.recipe = recipe;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return RecipeIngredientsFragment.newInstance(recipe);
        }
        return RecipeDescriptionFragment.newInstance(recipe);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(position == 0 ? R.string.mm_recipe_pager_ingredients : R.string.mm_recipe_pager_description);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After a rotation super hands back the restored fragment, so the instance is taken from
        // here rather than from getItem.
        Object fragment = super.instantiateItem(container, position);
        if (position == 0) {
            ingredientsFragment = (RecipeIngredientsFragment) fragment;
        }
        return fragment;
    }

    /**
     * Does nothing until the ingredients page exists; the page reads the count itself when it is
     * built.
     */
    public void updatePortions(int portions) {
        if (ingredientsFragment != null) {
            ingredientsFragment.updatePortions(portions);
        }
    }
}
