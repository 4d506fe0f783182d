/*
 * Fragment that shows recipe categories as an expandable list of groups and sub-categories with
 * checkboxes. On first creation it builds a new adapter from the category tree; after recreation
 * it takes the adapter from the saved Bundle. onActivityCreated then restores the list's saved
 * state and scroll offset once the view exists. Child row clicks are forwarded to the adapter, and
 * getSelectedCategories and clearSelection delegate to it.
 */
package com.torsavo.miasmat.gui.fragments.filterrecipes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.util.ColoredDrawables;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FilterRecipesCategoriesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FilterRecipesCategoriesFragment extends Fragment {

    private ExpandableListView listView;
    private FilterRecipesCategoriesFragmentAdapter adapter;

    public FilterRecipesCategoriesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FilterRecipesCategoriesFragment.
     */
    public static FilterRecipesCategoriesFragment newInstance() {
        return new FilterRecipesCategoriesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(
                R.layout.mm_filter_recipes_fragment_categories_fragment, container, false);

        listView = (ExpandableListView) view
                .findViewById(R.id.mm_filter_recipes_fragment_categories_expandablelistview);
        // The saved adapter carries the group names and checked flags, so selections survive
        // recreation without rereading the category tree.
        if (savedInstanceState == null) {
            adapter = new FilterRecipesCategoriesFragmentAdapter(getContext());
        } else {
            adapter = savedInstanceState.getParcelable("firecafr_a");
        }
        listView.setAdapter(adapter);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // Toggles the child's flag and recomputes its group's checkbox; returning false
                // reports the click as not handled.
                adapter.onChildToggled(groupPosition, childPosition);
                return false;
            }
        });

        ImageView infoImage = (ImageView)
                view.findViewById(R.id.mm_filter_recipes_fragment_categories_info_image);
        infoImage.setImageDrawable(ColoredDrawables.getColoredDrawable(getContext(),
                R.drawable.mm_info_small, R.color.mm_color_accent));

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("firecafr_a", adapter);
        // Keys b to d hold the list state, the first visible position and that row's pixel offset;
        // they are read back in onActivityCreated, not in onCreateView.
        outState.putParcelable("firecafr_b", listView.onSaveInstanceState());
        outState.putInt("firecafr_c", listView.getFirstVisiblePosition());
        View firstChild = listView.getChildAt(0);
        // With no visible rows, as in an empty list, the offset falls back to 0.
        int firstChildTop = firstChild != null ? firstChild.getTop() : 0;
        outState.putInt("firecafr_d", firstChildTop);
    }

    // Restores the list state and scroll position once the view exists
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            listView.onRestoreInstanceState(savedInstanceState.getParcelable("firecafr_b"));
            // Scrolling to the saved position and top offset puts the same row at the same height.
            // For example, position 5 with offset -20 reopens with row 5 scrolled 20 pixels past
            // the top.
            listView.setSelectionFromTop(
                    savedInstanceState.getInt("firecafr_c"),
                    savedInstanceState.getInt("firecafr_d"));
        }
    }

    public String[] getSelectedCategories() {
        // Returns null before the view is created; otherwise it returns fully checked groups by
        // name, plus the checked children of the other groups.
        return adapter == null ? null : adapter.getSelectedCategories();
    }

    public void clearSelection() {
        // Clearing here means checking everything, since selectAll marks every group and child;
        // the guard covers calls made before onCreateView.
        if (adapter != null) {
            adapter.selectAll();
        }
    }
}
