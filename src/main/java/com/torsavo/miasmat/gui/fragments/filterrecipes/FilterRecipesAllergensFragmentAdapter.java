/*
 * RecyclerView adapter that keeps allergen names alongside a parallel boolean array of checked
 * flags, one per position. The public constructor starts with nothing checked, then checks the
 * names stored in FilterRecipesPreferences. Each row binds its checkbox to its flag and attaches
 * an AllergenClickListener that writes back through setAllergenChecked. The adapter is Parcelable
 * so the fragment can save and restore names and flags across recreation, and getSelectedAllergens
 * turns the flags back into names.
 */
package com.torsavo.miasmat.gui.fragments.filterrecipes;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.preferences.FilterRecipesPreferences;

public class FilterRecipesAllergensFragmentAdapter
        extends RecyclerView.Adapter<FilterRecipesAllergensFragmentAdapter.AllergenViewHolder>
        implements Parcelable, AllergenCheckListener {

    private Context context;
    private String[] allergens;
    /**
     * Same length as allergens; index i is true when allergens[i] is checked.
     */
    private boolean[] selected;

    public static class AllergenViewHolder extends RecyclerView.ViewHolder {

        public CheckBox checkBox;

        public AllergenViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.mm_checkbox);
        }
    }

    public FilterRecipesAllergensFragmentAdapter(Context context, String[] allergens) {
        this.context = context;
        this.allergens = allergens;
        // A new boolean array starts all false, so the clearSelection call below finds nothing to
        // reset.
        this.selected = new boolean[this.allergens.length];
        clearSelection();
        restoreSelection();
    }

    private void restoreSelection() {
        selectAllergens(FilterRecipesPreferences.loadAllergens(context));
    }

    private void selectAllergens(String[] selectedArg) {
        if (selectedArg == null || allergens == null || selected == null) {
            return;
        }
        // Each saved name is matched by exact string equality, and names not in the current list
        // are ignored. For example, saved {Milk} against {Eggs, Milk} sets selected[1].
        for (String c : selectedArg) {
            for (int i = 0; i < allergens.length; i++) {
                if (c.compareTo(allergens[i]) == 0) {
                    selected[i] = true;
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public AllergenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View allergenView = inflater.inflate(R.layout.mm_checkbox_allergen_items, parent, false);
        AllergenViewHolder viewHolder = new AllergenViewHolder(allergenView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AllergenViewHolder allergenViewHolder, int position) {
        allergenViewHolder.checkBox.setText(allergens[position]);
        allergenViewHolder.checkBox.setChecked(selected[position]);
        // A fresh listener on each bind captures the current flag, so a recycled view starts from
        // this row's state rather than from its previous row's.
        allergenViewHolder.checkBox.setOnClickListener(
                new AllergenClickListener(position, selected[position], this));
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return allergens == null ? 0 : allergens.length;
    }

    @Override
    public void setAllergenChecked(int pos, boolean checked) {
        // Only the flag is updated and nothing is notified, because the clicked CheckBox has
        // already toggled its own display.
        selected[pos] = checked;
    }

    public String[] getSelectedAllergens() {
        // Two passes: the first counts checked flags to size the result exactly, the second copies
        // names in list order.
        int count = 0;
        for (boolean s : selected) {
            if (s) {
                count++;
            }
        }
        String[] retval = new String[count];
        count = 0;
        for (int i = 0; i < allergens.length; i++) {
            if (selected[i]) {
                retval[count++] = allergens[i];
            }
        }
        return retval;
    }

    public void clearSelection() {
        if (allergens == null || selected == null) {
            return;
        }
        for (int i = 0; i < allergens.length; i++) {
            // Only rows that actually change are notified, so unchanged rows are not rebound.
            if (selected[i]) {
                selected[i] = false;
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor: the names' length and names,
        // then the flags' length and flags.
        dest.writeInt(allergens.length);
        dest.writeStringArray(allergens);
        dest.writeInt(selected.length);
        dest.writeBooleanArray(selected);
    }

    public static final Creator<FilterRecipesAllergensFragmentAdapter> CREATOR
            = new Creator<FilterRecipesAllergensFragmentAdapter>() {

        @Override
        public FilterRecipesAllergensFragmentAdapter createFromParcel(Parcel source) {
            return new FilterRecipesAllergensFragmentAdapter(source);
        }

        @Override
        public FilterRecipesAllergensFragmentAdapter[] newArray(int size) {

            return null;
        }
    };

    /**
     * Rebuilds from the parcel without a Context, so restoreSelection is not run and the saved
     * flags are kept exactly as written.
     */
    private FilterRecipesAllergensFragmentAdapter(Parcel source) {
        int count = source.readInt();
        allergens = new String[count];
        source.readStringArray(allergens);
        count = source.readInt();
        selected = new boolean[count];
        source.readBooleanArray(selected);
        notifyDataSetChanged();
    }
}
