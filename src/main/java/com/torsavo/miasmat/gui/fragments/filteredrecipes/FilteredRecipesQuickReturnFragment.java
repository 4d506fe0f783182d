/*
 * Quick-return filter header for the recipe list: a card with a category spinner, a subcategory
 * spinner that appears only for database categories, and a text search field. The category list
 * puts fixed entries at hard-coded positions (four, or five once a search result exists) ahead of
 * the database's top-level categories. The names, the selected indexes and the found recipe ids
 * live in fields that are saved to and restored from the instance Bundle. Selections the user
 * makes by touch go through the spinner listeners to loadSelectedRecipes, which asks the hosting
 * MiasMatActivity to load or filter recipes; selectCategory and selectSubcategory only update the
 * widgets. Showing and hiding on scroll is done by the FilteredRecipesQuickReturnHeaderBehavior
 * attached to this fragment's view, which writes its state into the same Bundle.
 */
package com.torsavo.miasmat.gui.fragments.filteredrecipes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.activities.TrackedScreen;
import com.torsavo.miasmat.analytics.AnalyticsEvents;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.dao.categorytree.CategoryRepository;
import com.torsavo.miasmat.database.DatabaseManager;
import com.torsavo.miasmat.database.RecipesCallback;
import com.torsavo.miasmat.util.ColoredDrawables;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The casts below require this fragment to be nested in a FilteredRecipesFragment, hosted by a
 * MiasMatActivity that is also a TrackedScreen, and its root view to be a direct child of a
 * CoordinatorLayout.
 */
public class FilteredRecipesQuickReturnFragment extends Fragment {

    private Spinner categorySpinner;
    private Spinner subcategorySpinner;
    private CardView cardView;

    // null unless a search has been made, otherwise the ids of the recipes found
    private int[] recipeIds = null;

    /**
     * Category labels in spinner order: the fixed entries first (indexes 0–3, plus 4 while
     * recipeIds is set), then the database categories; rebuilt by loadCategories.
     */
    private String[] categoryNames;
    /**
     * Subcategory labels with "Alle" at index 0, or null while a fixed category is selected;
     * onActivityCreated uses null to decide whether to rebuild the subcategory spinner.
     */
    private String[] subcategoryNames;

    /**
     * Index into categoryNames; loadSelectedRecipes and the is...Selected methods read it, so it
     * must stay within the current categoryNames.
     */
    private int selectedCategoryIndex = 0;
    /**
     * Index into subcategoryNames; only meaningful while subcategoryNames is non-null.
     */
    private int selectedSubcategoryIndex = 0;

    /**
     * Positions below this count are fixed entries, and the spinner adapter draws its divider
     * under position fixedCategoryCount - 1.
     */
    private int fixedCategoryCount = 0; // number of categories before those in the database

    private EditText searchEditText;
    private TextView subcategoriesTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mm_filtered_recipes_quick_return_view, container, false);
    }

    //======================================================================================================================================================================================
    /*
        - initialise variables and set listeners
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // a listener that tells the parent fragment the size of the card view whenever its height changes
        cardView = (CardView) view.findViewById(R.id.mm_filtered_recipes_quick_return_cardview);
        ViewTreeObserver vto = cardView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at 0, so the first layout with a non-zero height is reported; a width change
            // with an unchanged height is not reported.
            private int lastHeight = 0;
            @Override
            public void onGlobalLayout() {
                int h = cardView.getHeight();
                if (h != lastHeight) {
                    lastHeight = h;
                    int w = cardView.getWidth();
                    // The parent receives width and height together, each time the card's height
                    // changes.
                    FilteredRecipesFragment filteredRecipesFragment = (FilteredRecipesFragment) getParentFragment();
                    filteredRecipesFragment.onQuickReturnSizeChanged(w, h);
                }
            }
        });

        categorySpinner = (Spinner) view.findViewById(R.id.mm_filtered_recipes_quick_return_spinner_categories);
        subcategorySpinner = (Spinner) view.findViewById(R.id.mm_filtered_recipes_quick_return_spinner_subcategories);

        searchEditText = (EditText) view.findViewById(R.id.mm_filtered_recipes_quick_return_search_edittext);
        // Both the keyboard's editor action and a tap on the right-hand icon end in submitSearch.
        searchEditText.setOnEditorActionListener(new SearchEditorActionListener());
        searchEditText.setOnTouchListener(new SearchIconTouchListener());
        // setCompoundDrawables uses the drawable's existing bounds, so they are set first;
        // SearchIconTouchListener later reads the same bounds to find the tap zone.
        Drawable icon = ColoredDrawables.getColoredDrawable(getContext(), R.drawable.mm_search, R.color.mm_color_dark_gray);
        if (icon != null) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            searchEditText.setCompoundDrawables(null, null, icon, null);
        }

        subcategoriesTitle = (TextView) view.findViewById(R.id.mm_quick_return_filter_subcategories_title);
    }

    /**
     * Returns 0 until onViewCreated has found the card, so callers may ask before the view exists.
     */
    public int getCardViewHeight() {
        return cardView == null ? 0 : cardView.getHeight();
    }

    //======================================================================================================================================================================================
    /*
        - restore state from the saved bundle
        - or set up from scratch
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // On recreation the fields come from the bundle rather than the database, so the spinner
        // shows the same list as before the restart.
        if (savedInstanceState != null) {

            // The keys here must match those written in onSaveInstanceState.
            categoryNames = savedInstanceState.getStringArray("frqrf0");
            subcategoryNames = savedInstanceState.getStringArray("frqrf1");
            recipeIds = savedInstanceState.getIntArray("frqrf4");
            selectedCategoryIndex = savedInstanceState.getInt("frqrf2");
            selectedSubcategoryIndex = savedInstanceState.getInt("frqrf3");
            fixedCategoryCount = savedInstanceState.getInt("frqrf5");

            setupCategorySpinner();

            // Null subcategories mean a fixed category was selected; of those, only "Tekstsøk"
            // shows the search field.
            if (subcategoryNames == null) {
                hideSubcategories();
                if (categoryNames[selectedCategoryIndex].equals("Tekstsøk")) showSearch();
                else hideSearch();
            }
            else {
                // A database category was selected, so its saved subcategory list is shown again
                // without reloading it.
                setupSubcategorySpinner();
                hideSearch();
            }

            // get the header behaviour and restore its state, or attach a new one
            FilteredRecipesQuickReturnHeaderBehavior headerBehavior = getHeaderBehavior();
            // restoreState reads the keys that saveState wrote into this same bundle during
            // onSaveInstanceState.
            if (headerBehavior != null) headerBehavior.restoreState(savedInstanceState);
            else {
                View headerView = getView();
                if (headerView != null) {
                    // With no behaviour attached, a fresh one is installed on the view's
                    // CoordinatorLayout params; its header height stays 0 until its first nested
                    // pre-scroll.
                    headerBehavior = new FilteredRecipesQuickReturnHeaderBehavior(getContext(), null);
                    ((CoordinatorLayout.LayoutParams) headerView.getLayoutParams()).setBehavior(headerBehavior);
                }
            }
            // set the visibility of the quick return view to be the same as when the state was saved
            View headerView = getView();
            if (headerView != null) {
                // Example: a saved header height of 120 with a saved GONE puts the view at y =
                // -120, above the top; a saved VISIBLE puts it at y = 0. Any other saved
                // visibility leaves the view as it is.
                int headerHeight = headerBehavior.getHeaderHeight();
                int visibility = savedInstanceState.getInt("frqrf6");
                if (visibility == View.GONE) {
                    headerView.setVisibility(View.GONE);
                    headerView.setY(-headerHeight);
                }
                else if (visibility == View.VISIBLE) {
                    headerView.setVisibility(View.VISIBLE);
                    headerView.setY(0);
                }
            }
        }
        else {
            // First creation: build the fixed and database categories, with "Alle" at index 0 and
            // neither the subcategories nor the search field shown.
            loadCategories();
            setupCategorySpinner();
            hideSubcategories();
            hideSearch();
        }
    }

    //======================================================================================================================================================================================
    /*
        - save the state so that it can be restored
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Keys must match those read in onActivityCreated; a null array is stored as null and
        // restores as null.
        outState.putStringArray("frqrf0", categoryNames);
        outState.putStringArray("frqrf1", subcategoryNames);
        outState.putIntArray("frqrf4", recipeIds);
        outState.putInt("frqrf2", selectedCategoryIndex);
        outState.putInt("frqrf3", selectedSubcategoryIndex);
        outState.putInt("frqrf5", fixedCategoryCount);

        View headerView = getView();
        // Without a view the header counts as visible, so a later restore places it at y = 0.
        if (headerView == null) outState.putInt("frqrf6", View.VISIBLE);
        else outState.putInt("frqrf6", headerView.getVisibility());

        // save the header behaviour state
        FilteredRecipesQuickReturnHeaderBehavior headerBehaviour = getHeaderBehavior();
        // The behaviour adds its own keys to this same outState.
        if (headerBehaviour != null) headerBehaviour.saveState(outState);
    }

    /**
     * Returns the behaviour attached to the root view's CoordinatorLayout params, or null before
     * the view exists or when none is attached.
     */
    public FilteredRecipesQuickReturnHeaderBehavior getHeaderBehavior() {

        if (getView() != null) return (FilteredRecipesQuickReturnHeaderBehavior) ((CoordinatorLayout.LayoutParams) getView().getLayoutParams()).getBehavior();
        else return null;
    }

    //======================================================================================================================================================================================
    // shows the header with an animation
    public void showHeader() {

        FilteredRecipesQuickReturnHeaderBehavior headerBehavior = getHeaderBehavior();
        if (headerBehavior != null) {
            // The behaviour runs the animation and keeps its isShowing flag; with no view this
            // does nothing.
            headerBehavior.showHeader(getView());
        }
    }

    //======================================================================================================================================================================================
    // stores the ids of the recipes found and selects the search result category
    public void setRecipes(ArrayList<Recipe> recipes) {

        // A null list is taken as an empty result, so "Ditt søk" never stays listed without ids.
        if (recipes == null) {
            // One recursive call with an empty list makes recipeIds an empty, non-null array.
            setRecipes(new ArrayList<Recipe>());
        }
        else {
            // Ids are stored before loadCategories, so hasRecipeIds is true and "Ditt søk" is
            // added at index 4. For example, three recipes with ids 7, 9 and 12 give recipeIds {7,
            // 9, 12}.
            recipeIds = new int[recipes.size()];
            for (int i = 0; i < recipes.size(); i++) recipeIds[i] = recipes.get(i).getId();
            loadCategories();
            // A new adapter and a new listener whose userTouched is false, so the selection made
            // next moves the spinner without calling loadSelectedRecipes.
            setupCategorySpinner();
            selectCategory("Ditt søk");
            // The result is shown with the header fully in view, whatever its scroll state was.
            showHeaderFully();
        }
    }

    // shows the header at once, without animation
    public void showHeaderFully() {

        View headerView = getView();
        if (headerView != null) {
            // Placed at y = 0 and made visible at once. The behaviour's accumulated scroll and
            // animation flags are then cleared, so the next scroll starts counting from zero.
            headerView.setY(0);
            headerView.setVisibility(View.VISIBLE);
            FilteredRecipesQuickReturnHeaderBehavior headerBehavior = getHeaderBehavior();
            if (headerBehavior != null) headerBehavior.reset();
        }
    }

    //======================================================================================================================================================================================
    // this is done when either the category or subcategory is changed
    public void loadSelectedRecipes() {

        // Dispatches by label rather than by index, so it works whether or not "Ditt søk" has
        // shifted the database categories.
        String selectedCategory = categoryNames[selectedCategoryIndex];
        // Null asks the activity for every recipe.
        if (selectedCategory.equals("Alle")) ((MiasMatActivity) getActivity()).loadRecipes(null);
        else if (selectedCategory.equals("Oppskrifter i handlelisten")) ((MiasMatActivity) getActivity()).filterSelectedRecipes();
        else if (selectedCategory.equals("Favoritter")) ((MiasMatActivity) getActivity()).filterFavorites();
        else if (selectedCategory.equals("Ditt søk") && recipeIds != null) ((MiasMatActivity) getActivity()).loadRecipesByIds(recipeIds);
        else if (selectedCategory.equals("Tekstsøk")) {
            // Nothing is loaded here: selecting "Tekstsøk" only shows the search field, and
            // recipes load when submitSearch runs.
            selectCategory("Tekstsøk");
        }
        else {
            // The activity is captured now because the database callback runs later.
            final MiasMatActivity activity = (MiasMatActivity) getActivity();

            // The selected subcategory label is sent as it is, including "Alle" at index 0;
            // showSubcategories has filled subcategoryNames for any database category.
            String subcategory = subcategoryNames[selectedSubcategoryIndex];
            DatabaseManager.searchByCategory(getContext(), selectedCategory, subcategory, new RecipesCallback() {

                @Override
                public void onRecipesFiltered(ArrayList<Recipe> recipes) {

                    // the callback may come on a background thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.applyRecipes(recipes);
                        }
                    });
                }
            });
        }
    }

    //======================================================================================================================================================================================
    // selects a category and, if given, a subcategory by name
    public void selectCategories(String category, String subcategory) {

        // The category goes first because, for a database category, selectCategory reloads the
        // subcategoryNames that selectSubcategory then searches.
        selectCategory(category);
        if (subcategory != null) selectSubcategory(subcategory);
    }

    public void selectCategory(String category) {

        // The fixed labels map to the hard-coded positions that loadCategories uses; "Ditt søk"
        // sits at 4 only while recipeIds is set.
        switch (category) {

            case "Alle":
                selectedCategoryIndex = 0;
                categorySpinner.setSelection(selectedCategoryIndex);
                hideSubcategories();
                hideSearch();
                break;
            case "Oppskrifter i handlelisten":
                selectedCategoryIndex = 1;
                categorySpinner.setSelection(selectedCategoryIndex);
                hideSubcategories();
                hideSearch();
                break;
            case "Favoritter":
                selectedCategoryIndex = 2;
                categorySpinner.setSelection(selectedCategoryIndex);
                hideSubcategories();
                hideSearch();
                break;
            case "Ditt søk":
                selectedCategoryIndex = 4;
                categorySpinner.setSelection(selectedCategoryIndex);
                hideSubcategories();
                hideSearch();
                break;
            case "Tekstsøk":
                selectedCategoryIndex = 3;
                categorySpinner.setSelection(selectedCategoryIndex);
                hideSubcategories();
                showSearch();
                break;
            // Any other name is looked up among the categories (an unknown one keeps the current
            // selectedCategoryIndex), and that category's subcategories are reloaded.
            default:
                // Example: with categoryNames {Alle, Oppskrifter i handlelisten, Favoritter,
                // Tekstsøk, Middag, Dessert} (four fixed), "Dessert" gives index 5.
                int categoryIndex = Arrays.asList(categoryNames).indexOf(category);
                if (categoryIndex >= 0) selectedCategoryIndex = categoryIndex;
                categorySpinner.setSelection(selectedCategoryIndex);
                // Reloads subcategoryNames for the category now at selectedCategoryIndex and
                // replaces the subcategory adapter.
                showSubcategories();
                hideSearch();
                break;
        }
        ((FilteredRecipesSpinnerAdapter) categorySpinner.getAdapter()).setSelectedPosition(selectedCategoryIndex);
    }

    public void selectSubcategory(String subcategory) {

        // Changes only the index and the spinner. SubcategorySelectedListener stores the new
        // position but loads nothing unless the user touched the spinner.
        switch (subcategory) {

            case "Alle":
                selectedSubcategoryIndex = 0;
                subcategorySpinner.setSelection(selectedSubcategoryIndex);
                break;
            // Any other name is looked up among the subcategories; an unknown one, such as "hide",
            // keeps the current index.
            default:
                // While subcategoryNames is null (a fixed category), no name can match, so the
                // index stays.
                int subcategoryIndex = subcategoryNames == null ? -1 : Arrays.asList(subcategoryNames).indexOf(subcategory);
                if (subcategoryIndex >= 0) selectedSubcategoryIndex = subcategoryIndex;
                subcategorySpinner.setSelection(selectedSubcategoryIndex);
                break;
        }
    }

    //======================================================================================================================================================================================
    private void hideSubcategories() {

        subcategoriesTitle.setVisibility(View.GONE);
        subcategorySpinner.setVisibility(View.GONE);
        // Clearing the names marks "no database category selected", and onSaveInstanceState saves that
        // marker.
        subcategoryNames = null;
    }

    /**
     * Requires selectedCategoryIndex to point at a database category; loads its names with "Alle"
     * first and replaces the adapter.
     */
    private void showSubcategories() {

        subcategoriesTitle.setVisibility(View.VISIBLE);
        subcategorySpinner.setVisibility(View.VISIBLE);
        loadSubcategories(categoryNames[selectedCategoryIndex]);
        setupSubcategorySpinner();
    }

    private void hideSearch() {

        searchEditText.setVisibility(View.GONE);
    }

    private void showSearch() {
        // invalidate requests a redraw of the field as it becomes visible.
        searchEditText.setVisibility(View.VISIBLE);
        searchEditText.invalidate();
    }

    //======================================================================================================================================================================================
    /*
        - whenever we select a new category, we want the subcategories but no particular subcategory to be selected
        - need to reset the variable to zero here called by the categorySelectListener
     */
    private void resetSubcategoryIndex() {

        selectedSubcategoryIndex = 0;
    }

    //======================================================================================================================================================================================
    /*
        - without recipeIds there are four fixed categories
        - if we made a search, there are five fixed categories - always in the same order
     */
    private void loadCategories() {

        Context context = getContext();

        String[] mainCategories;

        // Top-level names are the children of the category tree's root; a null answer counts as no
        // database categories.
        mainCategories = CategoryRepository.getChildNames(context, CategoryRepository.getRoot(context));
        if (mainCategories == null) {
            mainCategories = new String[0];
        }

        // Example: after a search, with 3 database categories, fixedCategoryCount is 5, the array
        // holds 8 labels and the database names fill indexes 5–7. Without a search they fill 4–6.
        fixedCategoryCount = hasRecipeIds() ? 5 : 4;

        categoryNames = new String[mainCategories.length + fixedCategoryCount];

        categoryNames[0] = "Alle";
        categoryNames[1] = "Oppskrifter i handlelisten";
        categoryNames[2] = "Favoritter";
        categoryNames[3] = "Tekstsøk";
        if (hasRecipeIds()) categoryNames[4] = "Ditt søk";

        for (int i = 0; i < mainCategories.length; i++) categoryNames[i + fixedCategoryCount] = mainCategories[i];
    }

    //======================================================================================================================================================================================
    /*
        - must add "Alle" (index == 0) to subcategories
     */
    private void loadSubcategories(String category) {

        // Example: a category whose subcategories are {A, B} gives {Alle, A, B}; a null answer
        // gives just {Alle}, so index 0 always exists.
        String[] databaseSubcategories = CategoryRepository.getSubcategoryNames(getContext(), category);

        if (databaseSubcategories == null) {
            databaseSubcategories = new String[0];
        }

        subcategoryNames = new String[databaseSubcategories.length + 1];

        subcategoryNames[0] = "Alle";
        for (int i = 0; i < databaseSubcategories.length; i++) subcategoryNames[i + 1] = databaseSubcategories[i];
    }

    /*
        - creates the category adapter and sets the listeners
     */
    private void setupCategorySpinner() {

        // Each call builds a new adapter, whose highlight starts at position 0 until
        // selectCategory or the listener sets it. The adapter also gets fixedCategoryCount to
        // place its divider.
        FilteredRecipesSpinnerAdapter filteredRecipesSpinnerAdapter = new FilteredRecipesSpinnerAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, categoryNames, fixedCategoryCount);

        categorySpinner.setAdapter(filteredRecipesSpinnerAdapter);
        // One instance serves as both listeners, so the flag set in onTouch is seen in
        // onItemSelected.
        CategorySelectedListener categorySelectListener = new CategorySelectedListener();
        categorySpinner.setOnTouchListener(categorySelectListener);
        categorySpinner.setOnItemSelectedListener(categorySelectListener);
    }

    private void setupSubcategorySpinner() {

        // As for categories, one listener instance shares its touch flag between both callbacks.
        SubcategorySpinnerAdapter subcategorySpinnerAdapter = new SubcategorySpinnerAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, subcategoryNames);
        subcategorySpinner.setAdapter(subcategorySpinnerAdapter);
        SubcategorySelectedListener subcategorySelectedListener = new SubcategorySelectedListener();
        subcategorySpinner.setOnTouchListener(subcategorySelectedListener);
        subcategorySpinner.setOnItemSelectedListener(subcategorySelectedListener);
    }

    //======================================================================================================================================================================================
    /*
        - methods for testing whether certain categories in the spinner are selected
     */
    private boolean hasRecipeIds() {

        // recipeIds is set only by setRecipes and by a restore, so this tells whether "Ditt søk"
        // is in the list.
        return recipeIds != null;
    }

    public boolean isShoppingListSelected() {

        // Positions 1–3 are fixed in loadCategories, so these checks hold with or without a search
        // result.
        return selectedCategoryIndex == 1;
    }

    public boolean isFavoritesSelected() {

        return selectedCategoryIndex == 2;
    }

    public boolean isTextSearchSelected() {

        return selectedCategoryIndex == 3;
    }

    public boolean isSearchResultSelected() {

        // Without a search result, index 4 is the first database category, hence the extra check.
        return hasRecipeIds() && selectedCategoryIndex == 4;
    }

    //======================================================================================================================================================================================
    // initiate a search for recipes containing the text in the search field
    private boolean submitSearch() {

        // Requires the host activity to implement TrackedScreen.
        TrackedScreen ts = (TrackedScreen) getActivity();

        String query = searchEditText.getText().toString().trim();
        // The event is sent before the empty check, so an empty or all-blank query is also
        // reported.
        AnalyticsEvents.sendQuickFilterTextSearch(ts, query);

        // Returns false when nothing was searched, so the caller does not consume the key or touch
        // event; returns true once the activity has been asked to filter.
        if (query.isEmpty()) return false;
        else {
            ((MiasMatActivity) getActivity()).filterByText(query);
            hideKeyboard();
            return true;
        }
    }

    private void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard from the window of whichever view has focus; HIDE_NOT_ALWAYS leaves
        // it up if the user opened it explicitly.
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    //======================================================================================================================================================================================
    // listener for spinners
    //======================================================================================================================================================================================
    /*
        - listens to the category spinner and reacts only to selections the user made by touch
     */
    private class CategorySelectedListener implements View.OnTouchListener, AdapterView.OnItemSelectedListener {

        /**
         * Set by any touch on the spinner and cleared after a handled selection; this separates
         * user choices from the callbacks fired by setAdapter and setSelection.
         */
        private boolean userTouched;

        // stores whether the user touched the widget
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            userTouched = true;
            return false;       // false important as this is not a replacement for the widget's implementation
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            if (userTouched) {

                selectedCategoryIndex = position;
                // Example: with fixedCategoryCount 5, position 5 or higher is a database category
                // and positions 0–4 are fixed entries.
                if (selectedCategoryIndex >= fixedCategoryCount) {                 // ordinary category

                    // Reset before showSubcategories because loadSelectedRecipes reads
                    // subcategoryNames[selectedSubcategoryIndex] right after; an index kept from
                    // the previous category could point past the new, shorter list.
                    resetSubcategoryIndex();
                    showSubcategories();
                    hideSearch();
                }
                else {
                    hideSubcategories();
                    hideSearch();               // "Tekstsøk" shows it again in loadSelectedRecipes
                }
                loadSelectedRecipes();          // calls a method of the parent activity

                sendCategoryEvent();
                // Cleared so that a later programmatic selection is ignored until another touch.
                userTouched = false;
                ((FilteredRecipesSpinnerAdapter) categorySpinner.getAdapter()).setSelectedPosition(selectedCategoryIndex);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // no code
        }

        private void sendCategoryEvent() {

            TrackedScreen ts = (TrackedScreen) getActivity();

            // Fixed entries send their own events. Index 3 ("Tekstsøk") sends none here, because
            // submitSearch reports its text. Index 4 reaches the switch only when it is "Ditt
            // søk"; otherwise it is not below fixedCategoryCount.
            if (selectedCategoryIndex < fixedCategoryCount) {
                switch (selectedCategoryIndex) {
                    case 0:
                        AnalyticsEvents.sendQuickFilterAll(ts);
                        break;
                    case 1:
                        AnalyticsEvents.sendQuickFilterSelectedRecipes(ts);
                        break;
                    case 2:
                        AnalyticsEvents.sendQuickFilterFavorites(ts);
                        break;
                    case 4:
                        AnalyticsEvents.sendQuickFilterCurrentSearch(ts);
                }
            }
            else AnalyticsEvents.sendQuickFilterSelect(ts, categoryNames[selectedCategoryIndex]);
        }
    }

    //======================================================================================================================================================================================
    /*
        - listens to the subcategory spinner; the index is always stored, recipes are only loaded on a user's touch
     */
    private class SubcategorySelectedListener implements View.OnTouchListener, AdapterView.OnItemSelectedListener {

        private boolean userTouched;

        // stores whether the user touched the widget
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            userTouched = true;
            return false;       // false important as this is not a replacement for the widget's implementation
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Stored even without a touch, so programmatic selections also keep the index in step
            // with the widget.
            selectedSubcategoryIndex = position;
            if (userTouched) {

                // Only a user's choice loads recipes and sends the analytics event.
                loadSelectedRecipes();
                sendSubcategoryEvent();
                userTouched = false;

                ((SubcategorySpinnerAdapter) subcategorySpinner.getAdapter()).setSelectedPosition(selectedSubcategoryIndex);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // no code
        }

        private void sendSubcategoryEvent() {

            TrackedScreen ts = (TrackedScreen) getActivity();
            // Reports the chosen subcategory label, for example "Alle" for index 0.
            AnalyticsEvents.sendQuickFilterChoice(ts, subcategoryNames[selectedSubcategoryIndex]);
        }
    }

    //======================================================================================================================================================================================
    /*
        - test whether the user touched the drawable
        - if so, submit the search
     */
    private class SearchIconTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Only the finger lift counts, so one tap submits once.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Example: a field 600 px wide with a 48 px icon submits for taps at x ≥ 552, the
                // strip under the icon at the right edge; taps elsewhere return false and reach
                // the EditText.
                if (event.getX() >= (searchEditText.getWidth() - searchEditText.getCompoundDrawables()[2].getBounds().width())) {
                    // Passes on submitSearch's result: an empty query returns false, letting the
                    // tap continue to the EditText.
                    return submitSearch();
                }
            }
            return false;
        }
    }

    //==================================================================================================================================================================================
    private class SearchEditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Any editor action submits, whatever its actionId; it counts as handled only when a
            // non-empty query was sent.
            return submitSearch();
        }
    }
}
