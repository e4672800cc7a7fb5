// Stand-in for the maker's com.calnolio.identifiable.database.model.util.empty.EmptyFullTextSearchDelegate: a model
// without a full-text index.
package com.calnolio.identifiable.database.model.util.empty;

import com.calnolio.identifiable.database.model.util.FullTextSearchDelegate;

public class EmptyFullTextSearchDelegate implements FullTextSearchDelegate {
}
