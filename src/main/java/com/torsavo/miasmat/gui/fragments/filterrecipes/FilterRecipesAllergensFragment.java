/*
 * Fragment that shows the allergen list as a vertical RecyclerView of checkboxes and exposes the
 * user's picks. newInstance stores the full allergen array in the arguments, and on first creation
 * the adapter is built from it. After recreation, both the adapter and the layout manager's scroll
 * state come back from the Bundle written by onSaveInstanceState. getSelectedAllergens and
 * clearSelection delegate to the adapter.
 */
package com.torsavo.miasmat.gui.fragments.filterrecipes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.util.ColoredDrawables;

public class FilterRecipesAllergensFragment extends Fragment {

    private RecyclerView recyclerView;
    private FilterRecipesAllergensFragmentAdapter adapter;
    private LinearLayoutManager layoutManager;

    public FilterRecipesAllergensFragment() {
    }

    public static FilterRecipesAllergensFragment newInstance(String[] allAllergens) {
        FilterRecipesAllergensFragment fragment = new FilterRecipesAllergensFragment();
        Bundle args = new Bundle(1);
        args.putStringArray("allAllergens", allAllergens);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(
                R.layout.mm_filter_recipes_fragment_allergens_fragment, container, false);

        recyclerView = (RecyclerView) view.findViewById(
                R.id.mm_filter_recipes_fragment_allergens_recyclerview );

        layoutManager = new LinearLayoutManager(getContext());

        // Only a fresh start reads the arguments; otherwise the saved adapter already carries the
        // names and checked flags, so selections survive recreation such as rotation.
        if ( savedInstanceState == null ) {
            adapter = new FilterRecipesAllergensFragmentAdapter(
                    getContext(),
                    getArguments().getStringArray("allAllergens"));
        } else {
            // The saved scroll state is pushed into the new layout manager before it is attached
            // to the list below.
            layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable("firealfr1"));
            adapter = savedInstanceState.getParcelable("firealfr0");
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        ImageView infoImage = (ImageView)
                view.findViewById(R.id.mm_filter_recipes_fragment_allergens_info_image);
        infoImage.setImageDrawable(ColoredDrawables.getColoredDrawable(getContext(),
                R.drawable.mm_info_small, R.color.mm_color_accent));

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("firealfr0", adapter);
        outState.putParcelable("firealfr1", layoutManager.onSaveInstanceState());
    }

    /**
     * Reads through the RecyclerView's adapter, so onCreateView must have run first; the result
     * holds the checked names in list order.
     */
    public String[] getSelectedAllergens() {
        return ((FilterRecipesAllergensFragmentAdapter) recyclerView.getAdapter())
                .getSelectedAllergens();
    }

    public void clearSelection() {
        // The guard allows calls before the view exists, when no adapter has been built yet.
        if (adapter != null) {
            adapter.clearSelection();
        }
    }
}
