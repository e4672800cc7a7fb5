// Stand-in for the maker's com.calnolio.identifiable.database.model.util.ImportHandlerKey: the key an import handler is
// kept under during an XML restore.
package com.calnolio.identifiable.database.model.util;

public interface ImportHandlerKey {
}
