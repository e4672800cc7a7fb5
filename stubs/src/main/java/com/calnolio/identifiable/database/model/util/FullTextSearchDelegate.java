// Stand-in for the maker's com.calnolio.identifiable.database.model.util.FullTextSearchDelegate: the full-text index of
// a model.
package com.calnolio.identifiable.database.model.util;

public interface FullTextSearchDelegate {
}
