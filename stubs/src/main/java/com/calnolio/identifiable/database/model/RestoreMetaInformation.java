// Stand-in for the maker's com.calnolio.identifiable.database.model.RestoreMetaInformation: what a model root knows
// of the backup it was restored from.
package com.calnolio.identifiable.database.model;

public interface RestoreMetaInformation {
}
