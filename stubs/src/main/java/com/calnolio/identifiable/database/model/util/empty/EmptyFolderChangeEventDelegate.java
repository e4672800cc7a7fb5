// Stand-in for the maker's com.calnolio.identifiable.database.model.util.empty.EmptyFolderChangeEventDelegate: a model
// whose folder changes are not written to the change log.
package com.calnolio.identifiable.database.model.util.empty;

import com.calnolio.identifiable.database.model.folder.FolderChangeEventDelegate;

public class EmptyFolderChangeEventDelegate implements FolderChangeEventDelegate {
}
