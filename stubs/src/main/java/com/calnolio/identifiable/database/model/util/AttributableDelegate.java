// Stand-in for the maker's com.calnolio.identifiable.database.model.util.AttributableDelegate: handles the user-defined
// attributes of a model's elements.
package com.calnolio.identifiable.database.model.util;

public interface AttributableDelegate {
}
