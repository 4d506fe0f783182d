/*
 * Hosts the filtered-recipe RecyclerView and its quick-return header child fragment. onViewCreated
 * wires the adapter and layout manager, restores the scroll state and looks up the header. The
 * header's size changes feed the adapter's dummy-row height. The filter, recipe and header methods
 * forward to the header, so they need onViewCreated to have run first.
 */
package com.torsavo.miasmat.gui.fragments.filteredrecipes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.dao.Recipe;

import java.util.ArrayList;

public class FilteredRecipesFragment extends Fragment {

	private LinearLayoutManager layoutManager;
	private FilteredRecipesAdapter adapter;
	private FilteredRecipesRecyclerView recyclerView;
	private FilteredRecipesQuickReturnFragment quickReturnFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mm_filtered_recipes_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		MiasMatActivity activity = (MiasMatActivity) getActivity();

		recyclerView = (FilteredRecipesRecyclerView) view.findViewById(R.id.mm_filtered_recipes_recyclerview);
		adapter = new FilteredRecipesAdapter(activity, this);
		layoutManager = new LinearLayoutManager(getContext());
		// The scroll state that onSaveInstanceState stored under "frf1" goes into the new layout
		// manager before it is attached, so the list reopens where it was.
		if( savedInstanceState != null ) {
			layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable("frf1"));
		}
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		
		// It is looked up in the child fragment manager; until this runs it is null, and
		// updateFilter, setRecipes, showNoSelectedRecipes and showNoFavorites call it without a
		// null check.
		quickReturnFragment = (FilteredRecipesQuickReturnFragment) getChildFragmentManager().findFragmentById(R.id.mm_filtered_recipes_quick_return_fragment);
	}

	/**
	 * Only the height feeds the dummy row height; the width is not used.
	 */
	public void onQuickReturnSizeChanged(int width, int height) {
		adapter.setDummyHeight(height);
	}
	
	public FilteredRecipesQuickReturnFragment getQuickReturnFragment() {
		return quickReturnFragment;
	}
	

	/**
	 * In the recycler view I need a dummy view that represents the height of the quick return view.
	 * @return the height of the quick return view, or 0 if there is none
	 */
	public int getQuickReturnHeight() {
		return quickReturnFragment == null ? 0 : quickReturnFragment.getCardViewHeight();
	}
	

	public void refreshAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	

	/**
	 * Rebinding every row makes bindDummyView apply the new height during layout.
	 */
	public void onDummyHeightChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	
	public void scrollToTop() {
		// Position 0 is the dummy row, so this shows the top of the list beneath the header.
		recyclerView.scrollToPosition(0);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// It is saved under the same key that onViewCreated restores from.
		outState.putParcelable("frf1", recyclerView.getLayoutManager().onSaveInstanceState());
	}
	
	


	public void updateFilter(String category, String subCategory) {
		quickReturnFragment.selectCategories(category, subCategory);
	}


	public void setRecipes(ArrayList<Recipe> recipes) {
		quickReturnFragment.setRecipes(recipes);
	}
	

	public void showNoSelectedRecipes() {
		quickReturnFragment.showHeaderFully();
	}
	

	public void showNoFavorites() {
		quickReturnFragment.showHeader();
	}
	

	public void notifyRecipeChanged(int index) {
		if (adapter != null) {
			// Add one for the dummy row at position 0, so recipe 0 is row 1.
			adapter.notifyItemChanged(index + 1);
		}
	}

}
