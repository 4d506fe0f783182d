/*
 * Expandable-list adapter over the two-level category tree: top-level categories are groups and
 * their direct children are rows. Names live in groupNames plus a map from group name to child
 * names. Checked state lives in parallel structures indexed the same way: groupChecked holds one
 * flag per group, and childChecked holds one array per group. The public constructor checks
 * everything, then applies any categories saved in FilterRecipesPreferences. getSelectedCategories
 * collapses each checked group to its name, and the adapter is Parcelable so the fragment keeps
 * selections across recreation.
 */
package com.torsavo.miasmat.gui.fragments.filterrecipes;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.dao.categorytree.Category;
import com.torsavo.miasmat.dao.categorytree.CategoryRepository;
import com.torsavo.miasmat.preferences.FilterRecipesPreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class FilterRecipesCategoriesFragmentAdapter extends BaseExpandableListAdapter
        implements Parcelable {

    /**
     * Caches the looked-up views in the row's tag; container is set only for child rows.
     */
    private static final class CategoryViewHolder {
        TextView label;
        CheckBox checkBox;
        View container;
    }

    private Context context;
    private String[] groupNames;
    /**
     * Child names per group, looked up by group name rather than index; childChecked.get(i) lines
     * up with childrenByGroup.get(groupNames[i]).
     */
    private HashMap<String,String[]> childrenByGroup;
    private boolean[] groupChecked;
    /**
     * Element i holds one flag per child of group i, in the same order as that group's child
     * names.
     */
    private ArrayList<boolean[]> childChecked;

    public FilterRecipesCategoriesFragmentAdapter(Context context) {
        this.context = context;

        Category root = CategoryRepository.getRoot(context);
        // With no root there are no groups: the fields hold empty arrays and the group count is 0.
        if (root != null) {
            // Only the root's children and grandchildren are used; deeper categories are not
            // listed.
            Category[] children = root.getChildren();
            groupNames = new String[children.length];
            childrenByGroup = new HashMap<>(children.length);
            for (int i = 0; i < children.length; i++) {
                Category group = children[i];
                groupNames[i] = group.getName();
                Category[] subCategories = group.getChildren();
                String[] childrenForGroup = new String[subCategories.length];
                for (int j = 0; j < subCategories.length; j++) {
                    childrenForGroup[j] = subCategories[j].getName();
                }
                childrenByGroup.put(groupNames[i], childrenForGroup);
            }
            groupChecked = new boolean[groupNames.length];
            childChecked = new ArrayList<>(childrenByGroup.size());
            for (String groupName : groupNames) {
                childChecked.add(new boolean[childrenByGroup.get(groupName).length]);
            }
            // Default before saved preferences are applied: every group and child is checked.
            selectAll();
        } else {
            groupNames = new String[0];
            childrenByGroup = new HashMap<>(0);
            groupChecked = new boolean[0];
            childChecked = new ArrayList<>(0);
        }
        // Runs in both branches; with no root there is nothing to match, so saved names change
        // nothing.
        restoreSelection();
    }

    private void restoreSelection() {
        selectItems(FilterRecipesPreferences.loadCategories(context));
    }

    public void selectItems(String[] itemsArg) {
        // An empty or missing saved list keeps the current all-checked default instead of clearing
        // it.
        if (itemsArg == null || itemsArg.length == 0) {
            return;
        }
        // Saved names replace the selection wholesale, so everything is cleared first.
        clearAll();
        // Each name is tried against the groups in order. A group name checks that group and all
        // its children; otherwise the name is looked for among that group's children, and the
        // first hit ends the search. For example, Soups against groups {Mains, Soups} fully checks
        // group 1. A child name checks only that child and leaves its group flag false, even if
        // every child ends up checked this way.
        for (String child : itemsArg) {
            for (int i = 0; i < groupNames.length; i++) {
                if (child.compareTo(groupNames[i]) == 0) {
                    // group
                    groupChecked[i] = true;
                    boolean[] children = childChecked.get(i);
                    for (int j = 0; j < children.length; j++) {
                        children[j] = true;
                    }
                    break;
                } else {
                    // child
                    String[] children = childrenByGroup.get(groupNames[i]);
                    boolean done = false;
                    if (children != null) {
                        for (int j = 0; j < children.length; j++) {
                            if (child.compareTo(children[j]) == 0) {
                                childChecked.get(i)[j] = true;
                                done = true;
                                break;
                            }
                        }
                    }
                    if (done) {
                        break;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        String groupName = groupNames[groupPosition];
        // Resolves the index to a group name, then the name to that group's child array.
        return childrenByGroup == null ? null : childrenByGroup.get(groupName)[childPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their group.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String groupName = groupNames[groupPosition];
        return childrenByGroup == null ? 0 : childrenByGroup.get(groupName).length;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        View retval = convertView;
        CategoryViewHolder viewHolder;
        // Views are inflated and looked up once, then reused through the holder stored in the tag.
        if (retval == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            retval = inflater.inflate(
                    R.layout.mm_filter_recipes_categories_expandable_listview_item, parent, false);
            viewHolder = new CategoryViewHolder();
            viewHolder.label = (TextView) retval
                    .findViewById(R.id.mm_filter_recipes_fragment_categories_item_label);
            viewHolder.checkBox = (CheckBox) retval
                    .findViewById(R.id.mm_filter_recipes_fragment_categories_item_checkbox);
            viewHolder.container = retval
                    .findViewById(R.id.mm_filter_recipes_fragment_categories_item_container);
            retval.setTag(viewHolder);
        } else {
            viewHolder = (CategoryViewHolder) retval.getTag();
        }
        String childName = getChild(groupPosition, childPosition);
        viewHolder.label.setText(childName);
        viewHolder.checkBox.setChecked(isChildChecked(groupPosition, childPosition));
        final CategoryViewHolder holderRef = viewHolder;
        // The checkbox has already toggled itself when onClick runs, so its new state is copied
        // into the flag and the group flag is recomputed.
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holderRef.checkBox.isChecked()) {
                    setChildChecked(groupPosition, childPosition, true);
                } else {
                    setChildChecked(groupPosition, childPosition, false);
                }
                updateGroupState(groupPosition);
            }
        });
        retval.setClickable(false);
        return retval;
    }

    @Override
    public String getGroup(int groupPosition) {
        return groupNames == null ? null : groupNames[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return groupNames == null ? 0 : groupNames.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        View retval = convertView;
        CategoryViewHolder viewHolder;
        if (retval == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            retval = inflater.inflate(
                    R.layout.mm_filter_recipes_categories_expandable_listview_group, parent, false);
            viewHolder = new CategoryViewHolder();
            viewHolder.label = (TextView) retval
                    .findViewById(R.id.mm_filter_recipes_fragment_categories_group_label);
            viewHolder.checkBox = (CheckBox) retval
                    .findViewById(R.id.mm_filter_recipes_fragment_categories_group_checkbox);
            retval.setTag(viewHolder);
        } else {
            viewHolder = (CategoryViewHolder) retval.getTag();
        }
        String groupName = getGroup(groupPosition);
        viewHolder.label.setText(groupName);
        viewHolder.checkBox.setChecked(isGroupChecked(groupPosition));
        final CategoryViewHolder holderRef = viewHolder;
        // Checking or unchecking a group sets all its children to match, through setGroupChecked.
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holderRef.checkBox.isChecked()) {
                    setGroupChecked(groupPosition, true);
                } else {
                    setGroupChecked(groupPosition, false);
                }
            }
        });
        return retval;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, and the tree does not change after construction, so positions
        // identify the same items.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public boolean isGroupChecked(int g) {
        return groupChecked[g];
    }

    public boolean isChildChecked(int g, int c) {
        return childChecked.get(g)[c];
    }

    /**
     * Cascades the group state to every child, then notifies so that child rows repaint.
     */
    public void setGroupChecked(int g, boolean checked) {
        groupChecked[g] = checked;
        for (int i = 0; i < childChecked.get(g).length; i++) {
            setChildChecked(g, i, checked);
        }
        notifyDataSetChanged();
    }

    public void setChildChecked(int g, int c, boolean checked) {
        childChecked.get(g)[c] = checked;
    }

    public void toggleChild(int g, int c) {
        childChecked.get(g)[c] = !childChecked.get(g)[c];
    }

    /**
     * Called from the fragment's child click listener: it flips the flag, recomputes the group
     * flag, then invalidates the list so rows rebind.
     */
    public void onChildToggled(int g, int c) {
        toggleChild(g, c);
        updateGroupState(g);
        notifyDataSetInvalidated();
    }

    /**
     * The group flag is true exactly when every child flag is true, so a group with no children
     * counts as checked. The list is invalidated only when the group flag actually changes.
     */
    public void updateGroupState(int g) {
        boolean all = true;
        for (boolean c : childChecked.get(g)) {
            if (!c) {
                all = false;
                break;
            }
        }
        if (groupChecked[g] != all) {
            notifyDataSetInvalidated();
        }
        groupChecked[g] = all;
    }

    /**
     * Marks every group and child; used as the constructor default and by the fragment's
     * clearSelection.
     */
    public void selectAll() {
        for (int i = 0; i < groupChecked.length; i++) {
            groupChecked[i] = true;
            for (int j = 0; j < childChecked.get(i).length; j++) {
                childChecked.get(i)[j] = true;
            }
        }
        notifyDataSetInvalidated();
    }

    /**
     * Used by selectItems to start from nothing before saved names are applied.
     */
    public void clearAll() {
        for (int i = 0; i < groupChecked.length; i++) {
            groupChecked[i] = false;
            for (int j = 0; j < childChecked.get(i).length; j++) {
                childChecked.get(i)[j] = false;
            }
        }
        notifyDataSetInvalidated();
    }

    /**
     * Both passes apply the same rule: a checked group contributes only its own name, and an
     * unchecked group contributes the name of each checked child. For example, a checked Mains
     * group with 3 children plus an unchecked Soups group with 1 of its 2 children checked yields
     * 2 names: Mains and that one child.
     */
    public String[] getSelectedCategories() {
        int count = 0;
        for (int i = 0; i < groupChecked.length; i++) {
            if (groupChecked[i]) {
                count++;
            } else {
                for (int j = 0; j < childChecked.get(i).length; j++) {
                    if (childChecked.get(i)[j]) {
                        count++;
                    }
                }
            }
        }
        String[] retval = new String[count];
        count = 0;
        for (int i = 0; i < groupChecked.length; i++) {
            if (groupChecked[i]) {
                retval[count++] = groupNames[i];
            } else {
                for (int j = 0; j < childChecked.get(i).length; j++) {
                    if (childChecked.get(i)[j]) {
                        String groupName = groupNames[i];
                        retval[count++] = childrenByGroup.get(groupName)[j];
                    }
                }
            }
        }
        return retval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must mirror the Parcel constructor; the map and the list of arrays go through
        // Java serialization, which HashMap, ArrayList, String arrays and boolean arrays support.
        dest.writeInt(groupNames.length);
        dest.writeStringArray(groupNames);
        dest.writeSerializable(childrenByGroup);
        dest.writeInt(groupChecked.length);
        dest.writeBooleanArray(groupChecked);
        dest.writeSerializable(childChecked);
    }

    public static final Creator<FilterRecipesCategoriesFragmentAdapter> CREATOR
            = new Creator<FilterRecipesCategoriesFragmentAdapter>() {

        @Override
        public FilterRecipesCategoriesFragmentAdapter createFromParcel(Parcel source) {
            return new FilterRecipesCategoriesFragmentAdapter(source);
        }

        @Override
        public FilterRecipesCategoriesFragmentAdapter[] newArray(int size) {
            return null;
        }
    };

    /**
     * Rebuilds without a Context or a category tree lookup, so the restored flags are used exactly
     * as saved.
     */
    private FilterRecipesCategoriesFragmentAdapter(Parcel source) {
        int lengthGroupArrays = source.readInt();
        groupNames = new String[lengthGroupArrays];
        source.readStringArray(groupNames);
        childrenByGroup = (HashMap<String,String[]>) source.readSerializable();
        lengthGroupArrays = source.readInt();
        groupChecked = new boolean[lengthGroupArrays];
        source.readBooleanArray(groupChecked);
        childChecked = (ArrayList<boolean[]>) source.readSerializable();
        notifyDataSetChanged();
    }
}
