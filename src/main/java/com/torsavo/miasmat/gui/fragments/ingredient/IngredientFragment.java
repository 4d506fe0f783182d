/*
 * Shows one ingredient's details: its name, vegetarian and vegan marks, shop group, allergens and
 * an optional description. The ingredient comes in through the fragment arguments set by
 * newInstance and is read back in onCreate. The shop group and allergen names load asynchronously;
 * the two listener callbacks write the results into views that onCreateView keeps in fields.
 */
package com.torsavo.miasmat.gui.fragments.ingredient;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.database.AllergenTable;
import com.torsavo.miasmat.database.ShopGroupTable;
import com.torsavo.miasmat.util.ColoredDrawables;

public class IngredientFragment extends Fragment implements AllergenTable.AllergenNamesListener, ShopGroupTable.ShopGroupNameListener {

    /** Extra to pass the ingredient into the fragment **/
    private static final String argIngredient = "ingredientFragmentArgumentIngredient";

    /**
     * Read from the arguments in onCreate; every view built in onCreateView depends on it.
     */
    private Ingredient ingredient;

    private TextView shopGroupView;
    private TextView allergensView;

    /**
     * The ingredient goes in the arguments bundle as a Parcelable, so it is still there when the
     * system re-creates the fragment.
     */
    public static IngredientFragment newInstance(Ingredient ingredient) {
        IngredientFragment f = new IngredientFragment();
        Bundle b = new Bundle(1);
        b.putParcelable(argIngredient, ingredient);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // Read before super.onCreate, so the ingredient is already set by the time onCreateView
        // runs.
        this.ingredient = getArguments().getParcelable(argIngredient);
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.mm_ingredient_fragment, null, false);

        TextView nameView = (TextView) rootView.findViewById(R.id.mm_ingredient_fragment_name);

        String name = ingredient.getName();
        // Capitalises only the first character, e.g. "basil" becomes "Basil"; the name must be
        // non-empty, since substring(0, 1) throws on an empty string.
        nameView.setText(name.substring(0, 1).toUpperCase() + name.substring(1));

        // The same tick and cross instances are used for both the vegetarian and the vegan marks:
        // tick for true, cross for false.
        Drawable tick = ColoredDrawables.getColoredDrawable(rootView.getContext(), R.drawable.mm_selected, R.color.mm_color_accent);
        Drawable cross = ColoredDrawables.getColoredDrawable(rootView.getContext(), R.drawable.mm_delete_x_large, R.color.mm_color_accent);

        ImageView vegetarianView = (ImageView) rootView.findViewById(R.id.mm_ingredient_fragment_vegetarian);

        if(ingredient.isVegetarian()) {
            vegetarianView.setImageDrawable(tick);
        } else {
            vegetarianView.setImageDrawable(cross);
        }

        ImageView veganView = (ImageView) rootView.findViewById(R.id.mm_ingredient_fragment_vegan);

        if(ingredient.isVegan()) {
            veganView.setImageDrawable(tick);
        } else {
            veganView.setImageDrawable(cross);
        }

        // Kept in fields because the load tasks started below report back later, through
        // onNameLoaded and onNamesLoaded.
        shopGroupView = (TextView) rootView.findViewById(R.id.mm_ingredient_fragment_shop_group);

        allergensView = (TextView) rootView.findViewById(R.id.mm_ingredient_fragment_allergens);

        // Both tasks are started only after the target views are assigned, so their callbacks
        // always find the fields set.
        new AllergenTable.AllergenNamesTask(this.getContext(), this.ingredient.getIngredientId() ,this).execute();

        new ShopGroupTable.ShopGroupNameLoadTask(this.getContext(), this.ingredient.getShopGroupId(), this).execute();

        // The description is shown only when it is non-null, non-empty and not the literal text
        // "null"; in any other case its whole section is hidden.
        if(ingredient.getDescription() != null && !ingredient.getDescription().isEmpty() && ingredient.getDescription().compareTo("null") != 0) {
            TextView descriptionView = (TextView) rootView.findViewById(R.id.mm_ingredient_fragment_description);
            descriptionView.setText(ingredient.getDescription());
        } else {
            LinearLayout descriptionSection = (LinearLayout) rootView.findViewById(R.id.mm_ingredient_fragment_description_layout);
            descriptionSection.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onNamesLoaded(String[] allergenNames) {
        // A null array means the ingredient has no allergens and shows a fixed message; otherwise
        // the names are joined, e.g. {"milk", "egg"} becomes "milk, egg".
        if (allergenNames == null) {
            // The view's own resources: the fragment may be detached by the time the task ends.
            allergensView.setText(R.string.mm_ingredient_fragment_no_allergens_in_ingredient);
        } else {
            allergensView.setText(TextUtils.join(", ", allergenNames));
        }
    }

    @Override
    public void onNameLoaded(String shopGroupName) {
        // The loaded name is shown exactly as the task delivers it.
        shopGroupView.setText(shopGroupName);
    }
}
