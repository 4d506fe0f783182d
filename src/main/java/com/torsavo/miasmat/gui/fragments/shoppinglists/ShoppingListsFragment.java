/*
 * Shows the saved shopping lists as a vertical RecyclerView inside the inflated fragment layout.
 * The adapter is created once the view exists and starts loading the lists itself, so the fragment
 * holds no list data.
 */
package com.torsavo.miasmat.gui.fragments.shoppinglists;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsavo.miasmat.R;

public class ShoppingListsFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mm_shopping_lists_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        RecyclerView rv = (RecyclerView) v.findViewById(R.id.mm_shopping_lists_fragment_recyclerview);

        // The host activity is handed to the adapter; opening a list later casts it to
        // TrackedScreen and finishes it with a result.
        ShoppingListAdapter adapter = new ShoppingListAdapter(this.getActivity());

        //Set this RecyclerView to use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);
    }
}
