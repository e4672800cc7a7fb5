// Stand-in for the maker's com.calnolio.identifiable.database.model.folder.FolderChangeEventDelegate: writes a model's
// folder changes (elements added, moved, removed) to the change log.
package com.calnolio.identifiable.database.model.folder;

public interface FolderChangeEventDelegate {
}
