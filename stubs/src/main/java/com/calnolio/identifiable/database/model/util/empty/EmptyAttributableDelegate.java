// Stand-in for the maker's com.calnolio.identifiable.database.model.util.empty.EmptyAttributableDelegate: a model whose
// elements have no user-defined attributes.
package com.calnolio.identifiable.database.model.util.empty;

import com.calnolio.identifiable.database.model.util.AttributableDelegate;

public class EmptyAttributableDelegate implements AttributableDelegate {
}
