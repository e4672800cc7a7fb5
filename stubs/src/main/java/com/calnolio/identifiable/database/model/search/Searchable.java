// Stand-in for the maker's com.calnolio.identifiable.database.model.search.Searchable: a model part that finds an
// element for a search request.
package com.calnolio.identifiable.database.model.search;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.util.SearchContext;

public interface Searchable {

    /**
     * @return the element found, null if none matches
     */
    Identifiable search(SearchContext context);
}
