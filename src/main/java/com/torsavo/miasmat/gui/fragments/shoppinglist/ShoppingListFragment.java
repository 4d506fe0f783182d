/*
 * Inflates the shopping list layout and wires an adapter, built from the hosting MiasMatActivity,
 * to a custom recycler view with a linear layout manager. It then tells the activity that the view
 * exists. The layout manager's scroll state is saved under the key "slf0" and restored when the
 * fragment is recreated. The public notify and scroll methods forward changes to the adapter and
 * do nothing until onCreateView has created it. They all share the fragment's lock with
 * hasAdapter.
 */
package com.torsavo.miasmat.gui.fragments.shoppinglist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.activities.MiasMatActivity;

public class ShoppingListFragment extends Fragment {

    private ShoppingListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ShoppingListRecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mm_shopping_list_fragment, container, false);

        // The view's context is cast to MiasMatActivity, so the fragment can only be hosted by
        // that activity, or a ClassCastException follows.
        MiasMatActivity activity = (MiasMatActivity) view.getContext();
        recyclerView = (ShoppingListRecyclerView) view.findViewById(R.id.mm_shopping_list_recyclerview);
        adapter = new ShoppingListAdapter(activity);
        layoutManager = new LinearLayoutManager(getContext());
        // Scroll state is restored before the layout manager and adapter are attached, so the
        // saved position applies once rows are laid out.
        if (savedInstanceState != null) {
            layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable("slf0"));
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Called last, so the activity is told only after the recycler view has its layout manager
        // and adapter.
        activity.onShoppingListViewCreated();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("slf0", layoutManager.onSaveInstanceState());
    }

    private synchronized boolean hasAdapter() {
        return adapter != null;
    }

    public synchronized void refresh() {
        notifyAdapter();
    }

    public synchronized void notifyAdapter() {
        if (hasAdapter()) {
            adapter.notifyDataSetChanged();
        }
    }

    public synchronized void updateItem(int position) {
        if (hasAdapter()) {
            adapter.notifyItemChanged(position);
        }
    }

    public synchronized void notifyItemInserted(int position) {
        if (hasAdapter()) {
            adapter.notifyItemInserted(position);
        }
    }

    public synchronized void notifyItemRemoved(int position) {
        if (hasAdapter()) {
            adapter.notifyItemRemoved(position);
        }
    }

    public synchronized void scrollToEnd() {
        if (recyclerView != null && hasAdapter()) {
            // Scrolls to the last row: with 5 items the position passed is 4.
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }
}
