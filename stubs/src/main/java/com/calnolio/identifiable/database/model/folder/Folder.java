// Stand-in for the maker's com.calnolio.identifiable.database.model.folder.Folder: a folder of a folder tree; it holds
// elements and sub-folders.
package com.calnolio.identifiable.database.model.folder;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface Folder extends FolderElement {

    /**
     * @return the elements directly in this folder, its sub-folders first
     */
    @NotNull
    List<FolderElement> getElements();
}
