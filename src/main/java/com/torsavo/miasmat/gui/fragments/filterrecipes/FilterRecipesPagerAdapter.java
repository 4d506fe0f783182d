/*
 * ViewPager adapter with two tabs: position 0 shows the category filter and position 1 shows the
 * allergen filter built from the allergens passed in. FragmentPagerAdapter can reattach fragments
 * it finds in the FragmentManager instead of calling getItem. For that reason, instantiateItem
 * records whichever fragment the base class returns, and destroyItem drops it.
 * getRegisteredFragment therefore gives callers the live fragment at a position, or null when none
 * is attached.
 */
package com.torsavo.miasmat.gui.fragments.filterrecipes;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.torsavo.miasmat.R;

public class FilterRecipesPagerAdapter extends FragmentPagerAdapter {

    /**
     * Live fragments by position; entries exist only between instantiateItem and destroyItem.
     */
    private SparseArray<Fragment> fragments = new SparseArray<>(2);
    private Activity activity;
    private String[] allergens;

    public FilterRecipesPagerAdapter(FragmentManager fm, Activity activity, String[] allergens) {
        super(fm);
        this.activity = activity;
        this.allergens = allergens;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment retval;
        switch (position) {
            case 0:
                retval = FilterRecipesCategoriesFragment.newInstance();
                break;
            case 1:
                retval = FilterRecipesAllergensFragment.newInstance(allergens);
                break;
            default:
                retval = null;
        }
        return retval;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String retval;
        switch (position) {
            case 0:
                // Titles come from string resources through the activity passed to the
                // constructor.
                retval = activity.getResources().getString(
                        R.string.mm_filter_recipes_fragment_viewpager_header_categories);
                break;
            case 1:
                retval = activity.getResources().getString(
                        R.string.mm_filter_recipes_fragment_viewpager_header_allergens);
                break;
            default:
                retval = "Tab";
        }
        return retval;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return fragments.get(position);
    }
}
