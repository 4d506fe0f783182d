package com.torsavo.miasmat.dao;

import com.torsavo.miasmat.activities.MiasMatActivity;

/**
 * Differs from its parent only in fixing the header count at one.
 */
public class DefaultRecipeList extends FilteredRecipeList {

    /**
     * Constructs a new {@link DefaultRecipeList} with 1 header.
     */
    public DefaultRecipeList(MiasMatActivity activity) {
        super(activity, 1);
    }
}
