// Stand-in for the maker's com.calnolio.lisa.util.SearchContext: a search request, the text searched for.
package com.calnolio.lisa.util;

public final class SearchContext {
    private final String searchText;

    public SearchContext(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }
}
