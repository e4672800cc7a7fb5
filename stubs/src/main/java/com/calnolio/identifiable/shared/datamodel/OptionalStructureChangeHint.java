// Stand-in for the maker's com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint: a hint passed along
// when the model structure changes (e.g. an element is killed).
package com.calnolio.identifiable.shared.datamodel;

public interface OptionalStructureChangeHint {
}
