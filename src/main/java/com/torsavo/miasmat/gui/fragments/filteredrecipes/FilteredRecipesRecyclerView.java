package com.torsavo.miasmat.gui.fragments.filteredrecipes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/*
    - the header will only be hidden when the user has scrolled at least the same distance as the height of the header
 */
public class FilteredRecipesRecyclerView extends RecyclerView {

    /*
        - adds each vertical scroll to the total scroll distance
     */
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * This is a signed sum of dy, so scrolling back reduces it. For example, 120 down and then 40
     * up leaves 80.
     */
    private int totalScrolled = 0;

    public FilteredRecipesRecyclerView(Context context, AttributeSet attrs) {

        super(context, attrs);

        // The cast to FilteredRecipesRecyclerView holds because the listener is registered only on
        // this view.
        scrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);
                ((FilteredRecipesRecyclerView) recyclerView).addScrollDistance(dy);
            }
        };

        this.addOnScrollListener(scrollListener);
    }

    public boolean hasScrolledAtLeast(int distance) {

        return totalScrolled >= distance;
    }

    /**
     * The reset on a direction change and the reset after the header is shown both start the count
     * at 0, so hiding needs a fresh header height of scroll.
     */
    public void resetScrollOnDirectionChange() {

        resetScrollDistance();
    }

    public void resetScrollOnHeaderShown() {

        resetScrollDistance();
    }

    public void addScrollDistance(int distance) {

        totalScrolled += distance;
    }

    public void resetScrollDistance() {

        totalScrolled = 0;
    }
}
