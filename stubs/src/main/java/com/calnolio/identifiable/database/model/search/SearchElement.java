// Stand-in for the maker's com.calnolio.identifiable.database.model.search.SearchElement: a model element a search runs
// through, together with the elements below it.
package com.calnolio.identifiable.database.model.search;

import java.util.Collection;

import com.calnolio.identifiable.database.model.Identifiable;

import org.jetbrains.annotations.NotNull;

public interface SearchElement extends Identifiable {

    /**
     * @return the elements directly below this one; those that are search elements are searched through in turn
     */
    @NotNull
    Collection<? extends Identifiable> getSearchChildren();
}
