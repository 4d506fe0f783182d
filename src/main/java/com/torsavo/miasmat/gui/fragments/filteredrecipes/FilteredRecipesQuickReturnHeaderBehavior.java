package com.torsavo.miasmat.gui.fragments.filteredrecipes;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;

/**
 * Hides the quick return header by translating it up when the list scrolls down, and slides it
 * back when the list scrolls up.
 */
public class FilteredRecipesQuickReturnHeaderBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * Example: after scrolling down by 200, a scroll up by 30 resets this to 0 and then makes it
     * -30.
     */
    private int accumulatedDy; // amount scrolled in the direction the header is scrolling (in OR out of screen), reset whenever the user starts scrolling in the other direction

    private int headerHeight;

    private boolean isShowing;
    /**
     * These flags stop a hide or show from being restarted while one is running. Each is cleared
     * when its animation ends or is cancelled.
     */
    private boolean isHiding;

    private static final Interpolator interpolator = new android.support.v4.view.animation.FastOutSlowInInterpolator();

    //===========================================================================================================================================================================
    public FilteredRecipesQuickReturnHeaderBehavior(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    //===========================================================================================================================================================================
    /*
        - used to place the hidden header when the fragment state is restored
     */
    public int getHeaderHeight() {

        return headerHeight;
    }

    //===========================================================================================================================================================================
    /*
        - used when the header is made fully visible again without animation
     */
    public void reset() {

        accumulatedDy = 0;
        isShowing = false;
        isHiding = false;
    }

    //===========================================================================================================================================================================
    /*
        - called from the quick return fragment
     */
    public void saveState(Bundle bundle) {

        bundle.putInt("frqrhb0", accumulatedDy);
        bundle.putInt("frqrhb1", headerHeight);
    }

    //===========================================================================================================================================================================
    /*
        - called from the quick return fragment
     */
    public void restoreState(Bundle bundle) {

        if (bundle != null) {

            accumulatedDy = bundle.getInt("frqrhb0");
            headerHeight = bundle.getInt("frqrhb1");
        }
    }

    //===========================================================================================================================================================================
    /*
        - this class is the behaviour of the header view
        - this method is called as part of the touch processing workflow
        - must return true, otherwise the onNestedScroll... methods are not called
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {

        // Only vertical nested scrolls are accepted, so horizontal scrolls never reach
        // onNestedPreScroll.
        return (nestedScrollAxes & View.SCROLL_AXIS_VERTICAL) != 0;
    }

    //===========================================================================================================================================================================
    /*
        - the header is hidden or shown depending on the accumulated scroll in one direction
        - we maintain the state isShowing/isHiding so that an animation is not started twice
     */
    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed) {

        // Refreshed on every scroll, so saveState always stores the latest measured height.
        headerHeight = child.getHeight();
        FilteredRecipesRecyclerView recyclerView = (FilteredRecipesRecyclerView) target;
        if (dy > 0 && accumulatedDy < 0 || dy < 0 && accumulatedDy > 0) {
            // Cancelling fires onAnimationCancel, which starts the opposite animation unless that
            // one is already running. A running show is left to finish: the hide waits for its own
            // scroll threshold.
            if (!isShowing) child.animate().cancel();
            accumulatedDy = 0;
            recyclerView.resetScrollOnDirectionChange();
        }
        accumulatedDy += dy;
        // Example: with a 150 px header, the header hides once more than 150 px has been scrolled
        // down in one direction and the list has moved at least 150 px.
        if (accumulatedDy > child.getHeight() && child.getVisibility() == View.VISIBLE && !isHiding) {
            /*
                - only hide the header if the current scroll is more than the header height,
                  otherwise the presence of the header when the user changes direction is annoying
             */
            if (recyclerView.hasScrolledAtLeast(child.getHeight())) {
                hideHeader(child);
            }
        }
        else if (accumulatedDy < - 50 && !isShowing){
            showHeader(child);
            recyclerView.resetScrollOnHeaderShown();
        }
    }

    //===========================================================================================================================================================================
    public void hideHeader(final View headerView) {

        isHiding = true;

        ViewPropertyAnimator animator = headerView.animate().translationY(-headerView.getHeight()).setInterpolator(interpolator).setDuration(200);

        // animate() returns the same animator for a view each time, so every hide or show must set
        // its own listener to replace the previous one.
        animator.setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isHiding = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isHiding = false;
                // A cancelled hide is reversed into a show, so the header is not left half hidden.
                if (!isShowing) showHeader(headerView);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    //===========================================================================================================================================================================
    /*
        - the view is made visible when the animation starts
     */
    public void showHeader(final View headerView) {

        isShowing = true;

        ViewPropertyAnimator animator = headerView.animate().translationY(0).setInterpolator(interpolator).setDuration(200);

        animator.setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // The header may have been set GONE when state was restored, so it is made visible
                // before it slides in.
                headerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isShowing = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isShowing = false;
                // A cancelled show is reversed into a hide, mirroring hideHeader.
                if (!isHiding) hideHeader(headerView);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    //===========================================================================================================================================================================
}
