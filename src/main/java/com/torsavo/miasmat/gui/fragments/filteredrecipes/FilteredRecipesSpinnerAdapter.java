/*
 * Spinner adapter for the category list that shows each label with an icon chosen from the label
 * itself and marks one position as selected. Known fixed labels get their own icon and every other
 * label gets the empty icon. The dropdown row at selectedPosition is drawn in the accent colour,
 * and a divider appears under the last of the fixedCount leading entries. The closed spinner shows
 * the text only.
 */
package com.torsavo.miasmat.gui.fragments.filteredrecipes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.util.ColoredDrawables;

public class FilteredRecipesSpinnerAdapter extends ArrayAdapter<String> {

    private int selectedPosition;
    private String[] labels;
    private int[] iconResIds;
    private int fixedCount;

    public FilteredRecipesSpinnerAdapter(Context context, int resource, String[] labels, int fixedCount) {

        super(context, resource, labels);
        // The same array goes to ArrayAdapter and is kept here; both views index labels by
        // position.
        this.labels = labels;
        this.fixedCount = fixedCount;
        selectedPosition = 0;

        // Icons are resolved once, in label order; database category names fall to the default
        // case and get mm_empty.
        iconResIds = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            switch(labels[i]) {
                case "Alle":
                    iconResIds[i] = R.drawable.mm_silverware_knife_fork;
                    break;
                case "Oppskrifter i handlelisten":
                    iconResIds[i] = R.drawable.mm_selected;
                    break;
                case "Favoritter":
                    iconResIds[i] = R.drawable.mm_favorite;
                    break;
                case "Tekstsøk":
                    iconResIds[i] = R.drawable.mm_text_search;
                    break;
                case "Ditt søk":
                    iconResIds[i] = R.drawable.mm_search;
                    break;
                default:
                    iconResIds[i] = R.drawable.mm_empty;
                    break;
            }
        }
    }

    /**
     * Only stored: the highlight shows the next time the dropdown rows are built.
     */
    public void setSelectedPosition(int position) {

        selectedPosition = position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View viewItem = convertView;
        if (viewItem == null) {
            viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.mm_spinner_categories_dropdown_item, parent, false);
        }

        TextView textView = (TextView) viewItem.findViewById(R.id.mm_spinner_dropdown_item_text);
        // The layout's own colours are cached in the tag the first time, before any recolouring,
        // so later non-selected rows can return to them.
        textView.setText(labels[position]);
        // A recycled row gets the layout's own colours back, kept on the view when it was new.
        if (textView.getTag() == null) textView.setTag(textView.getTextColors());

        // if selected, need to show in a different colour
        ImageView imageView = (ImageView) viewItem.findViewById(R.id.mm_spinner_dropdown_item_icon);
        Drawable drawable;
        // Example: with selectedPosition 2, row 2 ("Favoritter") gets an accent icon and accent
        // text, and every other row gets a dark-gray icon and its cached text colours.
        if (position == selectedPosition) {
            drawable = ColoredDrawables.getColoredDrawable(imageView.getContext(), iconResIds[position], R.color.mm_color_accent);
            textView.setTextColor(android.support.v4.content.ContextCompat.getColor(viewItem.getContext(), R.color.mm_color_accent));
        }
        else {
            drawable = ColoredDrawables.getColoredDrawable(imageView.getContext(), iconResIds[position], R.color.mm_color_dark_gray);
            textView.setTextColor((ColorStateList) textView.getTag());
        }
        imageView.setImageDrawable(drawable);

        View divider = viewItem.findViewById(R.id.mm_divider);
        // Example: with fixedCount 5 the divider shows under row 4 ("Ditt søk"), separating fixed
        // entries from database categories; with 4, it shows under row 3.
        if (position == fixedCount - 1) divider.setVisibility(View.VISIBLE);
        else divider.setVisibility(View.GONE);

        return viewItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View viewItem = convertView;
        // The closed spinner shows the label only, with no icon or highlight.
        if (viewItem == null) viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.mm_spinner_categories_spinner_item, parent, false);

        TextView textView = (TextView) viewItem.findViewById(R.id.mm_spinner_item_text);
        textView.setText(labels[position]);

        return viewItem;
    }
}
