/*
 * Shows filtered recipes in a RecyclerView as three row types: a dummy row at position 0, recipe
 * rows, and a no-results row. Rows come from the activity's recipe source, with recipe index equal
 * to position minus one. The dummy row's view is kept so that setDummyHeight can resize it to the
 * quick-return header height. The fragment then calls notifyDataSetChanged. Recipe rows load
 * images with Glide and wire portion, favourite and open-recipe clicks back to the activity.
 */
package com.torsavo.miasmat.gui.fragments.filteredrecipes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.torsavo.miasmat.R;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.glide.PlaceholderResolver;
import com.torsavo.miasmat.glide.RecipeImageUrlLoader;
import com.torsavo.miasmat.preferences.AppPreferences;
import com.torsavo.miasmat.util.ColoredDrawables;

public class FilteredRecipesAdapter extends RecyclerView.Adapter {
	/**
	 * Read once at construction and used only to choose the Glide placeholder and error images;
	 * image heights are computed from display metrics on each bind instead.
	 */
	private int screenWidth;
	/**
	 * The dummy row's root view as last bound in bindDummyView; it is null until that row is first
	 * bound.
	 */
	private View dummyView;
	private MiasMatActivity activity;
	private FilteredRecipesFragment fragment;


	/**
	 * One holder class serves all three row types: only the sub-holder for the given type is
	 * created and the other two stay null, so callers must use the sub-holder that matches
	 * viewType.
	 */
	public static class ItemViewHolder extends RecyclerView.ViewHolder {
		public RecipeHolder recipeHolder = null;
		public DummyHolder dummyHolder = null;
		public NoResultsHolder noResultsHolder = null;
		public int viewType;

		public ItemViewHolder(View itemView, int vType) {
			super(itemView);
			viewType = vType;
			
			// Type numbers match getItemViewType and inflateViewHolder: 0 is dummy, 1 is recipe, 2
			// is no results; any other value leaves all three sub-holders null.
			switch(vType) {
			case 0:
				dummyHolder = new DummyHolder(itemView);
				break;
			case 1:
				recipeHolder = new RecipeHolder(itemView);
				break;
			case 2:
				noResultsHolder = new NoResultsHolder(itemView);
				break;
			}
		}
	}

	public static class NoResultsHolder {
		public TextView messageView;

		public NoResultsHolder(View itemView) {
			messageView = (TextView) itemView.findViewById(R.id.mm_filtered_recipes_no_shopping_lists);
		}
	}

	public static class DummyHolder {
		public View rootView;

		public DummyHolder(View itemView) {
			rootView = itemView.findViewById(R.id.mm_filtered_recipes_dummy);
		}
	}

	public static class RecipeHolder {
		public ImageView image;
		public TextView name;
		public TextView count;
		public TextView portionsHelp;
		public TextView unit;
		public FloatingActionButton plusButton;
		public FloatingActionButton minusButton;
		public ImageView favoriteIcon;
		public RelativeLayout selectionContainer;

		public RecipeHolder(View itemView) {
			image = (ImageView) itemView.findViewById(R.id.mm_recipe_item_recipe_image);
			name = (TextView) itemView.findViewById(R.id.mm_recipe_item_recipe_name);
			count = (TextView) itemView.findViewById(R.id.mm_recipe_item_count);
			unit = (TextView) itemView.findViewById(R.id.mm_recipe_item_unit);
			plusButton = (FloatingActionButton) itemView.findViewById(R.id.mm_recipe_item_plus_button);
			minusButton = (FloatingActionButton) itemView.findViewById(R.id.mm_recipe_item_minus_button);
			portionsHelp = (TextView) itemView.findViewById(R.id.mm_recipe_item_portions_help_text);
			favoriteIcon = (ImageView) itemView.findViewById(R.id.mm_recipe_item_favorite);
			selectionContainer = (RelativeLayout) itemView.findViewById(R.id.mm_recipe_item_selection_container);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
		bindViewHolder((ItemViewHolder) v, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int vType) {
		return inflateViewHolder(parent, vType);
	}


	public FilteredRecipesAdapter(MiasMatActivity act, FilteredRecipesFragment frag) {
		activity = act;
		fragment = frag;
		screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Set the height of the dummy view that is in the first row.
	 * @param h the new height of the dummy view
	 */
	public void setDummyHeight(int h) {
		// Before the dummy row is first bound there is nothing to resize; bindDummyView reads the
		// height from the fragment itself when it binds, so the new height still takes effect.
		if (dummyView != null) {
			dummyView.getLayoutParams().height = h;
			dummyView.invalidate();
			if (fragment != null) {
				// The fragment answers with notifyDataSetChanged, which rebinds the rows so the
				// layout picks up the new height.
				fragment.onDummyHeightChanged();
			}
		}
	}


	@Override
	public int getItemViewType(int position) {
		// position 0 is the dummy row, 2 means there are no recipes to show, 1 is a recipe
		int vType = 0;
		// With no recipes, every row after the dummy becomes a no-results row: position 0 gives 0
		// and position 1 gives 2.
		if (activity.getRecipeSource().getRecipeCount() == 0) {
			if (position != 0)
				vType = 2;
		}
		else if (position != 0)
			vType = 1;
		return vType;
	}
	

	@Override
	public int getItemCount() {
		// The count is taken as is from the recipe source; no row is added here for the dummy at
		// position 0.
		return activity.getRecipeSource().getItemCount();
	}


	public ItemViewHolder inflateViewHolder(ViewGroup vg, int viewType) {
		View v = null;
		switch (viewType) {
		case 0:
			v = LayoutInflater.from(vg.getContext())
			.inflate(R.layout.mm_recipe_item_dummy, vg, false);
			break;
		case 1:
			v = LayoutInflater.from(vg.getContext())
			.inflate(R.layout.mm_recipe_item, vg, false);
			break;
		case 2:
			v = LayoutInflater.from(vg.getContext())
			.inflate(R.layout.mm_recipe_item_no_results, vg, false);
			break;
		default:
			// An unknown type fails at once rather than building a holder with no sub-holder.
			throw new RuntimeException("Erroneous Recipe type: " + viewType);
		}

		return new ItemViewHolder(v, viewType);
	}


	/**
	 * Populate the given holder with the data of the correct item.
	 * This is called during onBindViewHolder and just contains the implementation.
	 * @param ih the holder to populate
	 * @param index the adapter position of the item
	 */
	public void bindViewHolder(ItemViewHolder ih, int index) {
		if (index == 0)
			bindDummyView(ih.dummyHolder);
		else {
			// Position 1 maps to recipe 0 because position 0 is the dummy row; a null recipe is
			// shown as the no-results row.
			Recipe recipe = activity.getRecipeSource().getRecipe(index - 1);	// 1 for dummy view of quick return fragment
			if (recipe == null)
				bindNoResults(ih.noResultsHolder);
			else
				bindRecipe(ih.recipeHolder, recipe);
		}
	}

	private void bindDummyView(DummyHolder dh) {
		// Kept so that setDummyHeight can later resize this same view without a rebind.
		dummyView = dh.rootView;
		// The height comes from the quick-return header, or 0 when there is none, so the first
		// recipe starts just below the header.
		dummyView.getLayoutParams().height = fragment.getQuickReturnHeight();
		dummyView.invalidate();
	}


	private void bindNoResults(NoResultsHolder nrh) {
		// The fragment is looked up through the activity here; if it or its quick-return fragment
		// is missing, the message text is not touched at all.
		FilteredRecipesFragment fragment = activity.getFilteredRecipesFragment();
		if (fragment != null) {
			FilteredRecipesQuickReturnFragment qrf = fragment.getQuickReturnFragment();
			if (qrf != null) {
				// The first matching mode wins, so the shopping-list message takes precedence;
				// when no mode is selected the text is cleared.
				if (qrf.isShoppingListSelected()) {
					nrh.messageView.setText(activity.getString(R.string.mm_filtered_recipes_fragment_no_selected_recipes));
				}
				else if (qrf.isFavoritesSelected()) {
					nrh.messageView.setText(activity.getString(R.string.mm_filtered_recipes_fragment_no_favorites));
				}
				else if (qrf.isTextSearchSelected()) {
					nrh.messageView.setText(activity.getString(R.string.mm_filtered_recipes_fragment_no_text_search_results));
				}
				else if (qrf.isSearchResultSelected()) {
					nrh.messageView.setText(activity.getString(R.string.mm_filtered_recipes_fragment_no_extended_search_results));
				}
				else {
					nrh.messageView.setText("");
				}
			}
		}
	}

	private void bindRecipe(final RecipeHolder ih, final Recipe r) {
		WindowManager wm = (WindowManager) ih.image.getContext().getSystemService(Context.WINDOW_SERVICE);
		TypedValue aspectRatioValue = new TypedValue();
		activity.getResources().getValue(R.dimen.mm_recipe_image_aspect_ratio, aspectRatioValue, true);
		float aspectRatio = aspectRatioValue.getFloat();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// The image height is the display width divided by the aspect ratio from resources: 1080
		// px wide with a ratio of 1.5 gives 720 px. The int cast below drops any fraction.
		double imageHeightD = (double) dm.widthPixels / aspectRatio;


		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ih.image.getLayoutParams();
		layoutParams.height = (int) imageHeightD;
		ih.image.setLayoutParams(layoutParams);	


		// The recipe itself is the model, handled by RecipeImageUrlLoader. The signature holds the
		// recipe version, so the cache key changes and the image reloads when the version changes.
		Glide.with(activity)
		.using(new RecipeImageUrlLoader(activity))
		.load(r)
		.signature(new StringSignature(Integer.toString(r.getVersion())))
		.placeholder(PlaceholderResolver.getPlaceholderResId(screenWidth))
		.error(PlaceholderResolver.getPlaceholderResId(screenWidth))
		.centerCrop()
		.into(ih.image);

		// Listeners are set on every bind because rows are recycled; each new listener replaces
		// one that captured the previous recipe.
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showRecipe(r.getId());
			}
		};
		ih.image.setOnClickListener(ocl);
		ih.name.setOnClickListener(ocl);

		// The quantity is kept by the activity and keyed by recipe id. The unit is singular only
		// for exactly 1, so 0 and 2 both use the multiple form.
		int count = activity.getRecipeQuantity(r.getId());
		ih.name.setText(r.getName());
		ih.count.setText(Integer.toString(count));
		ih.unit.setText(activity.getString(
				count == 1 ? R.string.mm_recipes_one_portion : R.string.mm_recipes_multiple_portion));

		String portionsHelp = r.getPortionsHelpText();
		// The literal text "null" is treated like a missing value and hides the help view.
		if (portionsHelp == null || portionsHelp.equals("null"))
			ih.portionsHelp.setVisibility(View.GONE);
		else {
			ih.portionsHelp.setVisibility(View.VISIBLE);
			ih.portionsHelp.setText(portionsHelp);
		}

		// Both branches set a drawable, so a recycled row never keeps the previous recipe's
		// favourite colour.
		if (r.isFavorite()) {
			Drawable faveDrawable = ColoredDrawables.getColoredDrawable(activity, R.drawable.mm_favorite_small, R.color.mm_color_warn);
			ih.favoriteIcon.setImageDrawable(faveDrawable);
		}
		else {
			Drawable faveDrawable =  ColoredDrawables.getColoredDrawable(activity, R.drawable.mm_favorite_small, R.color.mm_color_dark_gray);
			ih.favoriteIcon.setImageDrawable(faveDrawable);
		}
		ih.favoriteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon view is handed to the recipe's toggleFavorite; this adapter does not
				// rebind the row afterwards.
				r.toggleFavorite(activity, ih.favoriteIcon);
			}
		});

		ih.plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label is updated here from the current quantity plus one before the activity
				// is told, so the row changes without a rebind: 2 becomes 3, with the multiple
				// unit.
				int count = activity.getRecipeQuantity(r.getId());
				count += 1;
				ih.count.setText(Integer.toString(count));
				ih.count.invalidate();
				activity.updateRecipeAmount(r, 1);

				int unitStringID = count == 1 ? R.string.mm_recipes_one_portion : R.string.mm_recipes_multiple_portion;
				String unit = activity.getResources().getString(unitStringID);
				ih.unit.setText(unit);
			}
		});
		ih.minusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int count = activity.getRecipeQuantity(r.getId());
				// The display is clamped at zero, so 1 shows 0 and 0 stays 0, both with the
				// multiple unit. updateRecipeAmount still receives -1 in every case.
				count = Math.max(count-1, 0);
				ih.count.setText(Integer.toString(count));
				activity.updateRecipeAmount(r, -1);

				int unitStringID = count == 1 ? R.string.mm_recipes_one_portion : R.string.mm_recipes_multiple_portion;
				String unit = activity.getResources().getString(unitStringID);
				ih.unit.setText(unit);
			}
		});

		boolean leftHanded = AppPreferences.isLeftHandedLayout(activity);

		// Gravity is set in both branches because recycled rows keep their previous layout params;
		// the cast assumes the container's parent is a LinearLayout.
		if (leftHanded) {
			((LinearLayout.LayoutParams) ih.selectionContainer.getLayoutParams()).gravity = Gravity.LEFT;
		}
		else {
			((LinearLayout.LayoutParams) ih.selectionContainer.getLayoutParams()).gravity = Gravity.RIGHT;
		}
	}
}
