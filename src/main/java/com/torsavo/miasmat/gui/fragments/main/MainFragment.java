/*
 * Hosts a two-page ViewPager (recipe filter and shopping list) with a TabLayout of custom tab
 * views, and draws the shopping count as a badge on the second tab's icon. The pager is created in
 * onActivityCreated with a child-fragment adapter; the current page is saved and restored through
 * currentPage. Tabs are built after the adapter is set, and setShoppingCount relies on them, so it
 * does nothing before the view and tabs exist. Page changes send analytics screen views, and tab
 * selection refreshes the host activity's menu and navigation.
 */
package com.torsavo.miasmat.gui.fragments.main;

import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.activities.TrackedScreen;
import com.torsavo.miasmat.analytics.AnalyticsEvents;
import com.torsavo.miasmat.util.CartBadgeHelper;

public class MainFragment extends Fragment {

    private static final String STATE_CURRENT_PAGE = "mmmf_srci";

    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    private TabLayout tabLayout;

    /**
     * Fallback page index, used when the pager does not exist yet or has been cleared; filled from
     * saved state in onActivityCreated.
     */
    private int currentPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.mm_miasmat_main_fragment, container, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.miasmat_pager);

        tabLayout = (TabLayout) rootView.findViewById(R.id.mm_tablayout);

        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the live pager position when there is one, otherwise the last known page.
        outState.putInt(STATE_CURRENT_PAGE, viewPager == null ? currentPage : viewPager.getCurrentItem());
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);


        if(savedInstance != null) {
            currentPage = savedInstance.getInt(STATE_CURRENT_PAGE);
        }

        // Uses the child fragment manager, so the page fragments are owned by this fragment and
        // not by the activity.
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager(), getActivity());

        viewPager.setAdapter(pagerAdapter);
        // With only two pages, a limit of 1 keeps both page fragments alive at the same time.
        viewPager.setOffscreenPageLimit(1);

        // Done before the page-change listener is added, so restoring a page sends no screen-view
        // event.
        viewPager.setCurrentItem(currentPage);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                TrackedScreen activity = (TrackedScreen) getActivity();
                // Only positions 0 and 1 send a screen view; any other position is ignored.
                switch(position) {
                    case 0:
                        AnalyticsEvents.sendScreenViewFromResource(activity, R.string.mm_ga_screen_main_tab_filter_recipes);
                        break;
                    case 1:
                        AnalyticsEvents.sendScreenViewFromResource(activity, R.string.mm_ga_screen_main_tab_shopping_list);
                        break;
                }
            }
        });

        // setupWithViewPager builds tabs from the adapter titles; they are then replaced at
        // indices 0 and 1 by tabs with custom layouts, which is where setShoppingCount finds the
        // icon.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.mm_tablayout_tab_filtered_recipes), 0);
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.mm_tablayout_tab_shopping_list), 1);

        MiasMatActivity activity = (MiasMatActivity) getActivity();
        // Must come after the custom tabs are added, otherwise getTabAt(1) finds no custom view;
        // the host must be a MiasMatActivity.
        setShoppingCount(activity.getShoppingList().getRecipeCount());

        // Extends the ViewPager listener so that super keeps the pager in step with the tab before
        // the host refreshes its menu and navigation.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                MiasMatActivity activity = (MiasMatActivity) getActivity();
                activity.supportInvalidateOptionsMenu();
                activity.syncNavigationSelection();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public Fragment getPageFragment(int position) {
        // Null before onActivityCreated creates the adapter, or for a page whose fragment the
        // adapter has not instantiated yet.
        return (pagerAdapter == null ? null : pagerAdapter.getFragment(position));
    }

    public void selectTab(final int position) {
        // Needs onCreateView to have run; for an index with no tab it does nothing.
        TabLayout.Tab tab = tabLayout.getTabAt(position);

        if(tab != null) {
            tab.select();
        }

    }

    /**
     * This fragment is the only content page, so it is the root page while it is added.
     */
    public boolean isRootPage() {
        return isAdded();
    }

    public int getCurrentItem() {
        // Same fallback rule as onSaveInstanceState, so callers get a position before the pager
        // exists.
        return (viewPager == null ? currentPage : viewPager.getCurrentItem());
    }

    /**
     * Silently does nothing when the view is not created, the fragment has left its activity, the
     * count is negative, or the tab, custom view or icon is missing. A count of zero is still
     * passed on.
     */
    public void setShoppingCount(final int shoppingCount) {
        if(tabLayout==null || getActivity()==null){
            return;
        }

        if(shoppingCount<0){
            return;
        }

        TabLayout.Tab tab = tabLayout.getTabAt(1);

        if (tab == null) {
            return;
        }

        View customView = tab.getCustomView();

        if(customView==null) {
            return;
        }

        ImageView tabIcon = (ImageView) customView.findViewById(R.id.mm_tablayout_tab_item_icon);

        if(tabIcon==null) {
            return;
        }

        // The tab icon's drawable must be a LayerDrawable for this cast; the badge change itself
        // is done by CartBadgeHelper.
        LayerDrawable icon = (LayerDrawable) tabIcon.getDrawable();
        CartBadgeHelper.updateCartBadge(getActivity(), icon, shoppingCount);
    }

}
