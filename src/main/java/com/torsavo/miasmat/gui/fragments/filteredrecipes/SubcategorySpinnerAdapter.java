package com.torsavo.miasmat.gui.fragments.filteredrecipes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torsavo.miasmat.R;

public class SubcategorySpinnerAdapter extends ArrayAdapter<String> {
	private String [] items;
	private int selectedPosition;


	public SubcategorySpinnerAdapter(Context context, int textViewResourceId,
			String[] objects) {
		super(context, textViewResourceId, objects);
		// The same array given to the superclass is kept, so positions index it directly.
		items = objects;
		// Until setSelectedPosition is called, the first item counts as selected.
		selectedPosition = 0;
	}
	
	
	/**
	 * This only affects drop-down rows bound after the call; no redraw is requested here.
	 */
	public void setSelectedPosition(int pos) {
		selectedPosition = pos;
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {		
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Recycled drop-down rows are reused; their text and colour are set again.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mm_spinner_subcategories_dropdown_item, parent, false);
		}

		// get reference to the TextView
		TextView tv = (TextView)convertView.findViewById(R.id.mm_spinner_dropdown_item_text);

		// set the text of the item
		tv.setText(items[position]);
		// a recycled row gets the layout's own colours back, kept on the view when it was new
		if (tv.getTag() == null) tv.setTag(tv.getTextColors());

		// highlight the selected item with the accent color
		if (position == selectedPosition) {
			tv.setTextColor(android.support.v4.content.ContextCompat.getColor(convertView.getContext(), R.color.mm_color_accent));
		} else {
			tv.setTextColor((android.content.res.ColorStateList) tv.getTag());
		}

		return convertView;
	}


	/**
	 * The closed spinner uses its own layout and never highlights the selection.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mm_spinner_categories_spinner_item, parent, false);
		}
		
		TextView tv = (TextView) convertView.findViewById(R.id.mm_spinner_item_text);
		tv.setText(items[position]);
		
		return convertView;
	}

}
