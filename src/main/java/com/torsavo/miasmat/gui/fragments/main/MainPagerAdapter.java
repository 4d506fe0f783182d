/*
 * Supplies the two main pages to the ViewPager (recipe filter at 0, shopping list at 1) along with
 * their tab titles. Alongside FragmentPagerAdapter's own handling, it keeps a position-to-fragment
 * map of the page fragments currently instantiated, so MainFragment can reach a live page.
 */
package com.torsavo.miasmat.gui.fragments.main;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.gui.fragments.filteredrecipes.FilteredRecipesFragment;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Filled in instantiateItem and emptied in destroyItem, so it holds only pages that are
     * currently attached.
     */
    private SparseArray<Fragment> fragments;
    private Activity activity;

    public MainPagerAdapter(FragmentManager fm, Activity activity) {
        super(fm);
        this.fragments = new SparseArray<Fragment>(2);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment for the position already exists in
        // the manager, so it does not run again for restored pages.
        switch (position) {
            case 0:
                return new FilteredRecipesFragment();
            case 1:
                return new ShoppingListFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        String tabText;

        switch(position) {
            case 0:
                tabText = activity.getResources().getString(R.string.mm_title_recipe_filter_fragment);
                break;
            case 1:
                tabText = activity.getResources().getString(R.string.mm_title_shopping_list_fragment);
                break;
            default:
                // Fallback title for positions outside 0 and 1.
                tabText = "Tab";
        }

        return tabText;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may hand back a fragment restored by the FragmentManager instead of one from
        // getItem, so the map is filled here, where both cases pass through.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

}
