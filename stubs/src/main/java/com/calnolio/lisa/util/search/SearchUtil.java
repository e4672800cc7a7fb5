// Stand-in for the maker's com.calnolio.lisa.util.search.SearchUtil: runs a search request through a model's elements.
package com.calnolio.lisa.util.search;

import java.util.Locale;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.lisa.util.SearchContext;

import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.Nullable;

public final class SearchUtil {

    private SearchUtil() {
    }

    /**
     * @return the first element, in the structure's order, whose name contains the search text (ignoring case); null
     *         if none does
     */
    @Nullable
    public static Identifiable search(SearchContext context, SearchElementStructureManager structure) {
        String searchText = context.getSearchText().toLowerCase(Locale.ROOT);
        for (Identifiable element : structure) {
            String name = DisplayDataFormatContextManager.toDisplayString(element.getNameData());
            if (name.toLowerCase(Locale.ROOT).contains(searchText)) {
                return element;
            }
        }
        return null;
    }
}
