// Stand-in for the maker's com.calnolio.identifiable.database.model.folder.FolderElement: an element of a folder tree (a
// folder, or what a folder holds).
package com.calnolio.identifiable.database.model.folder;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import ln.base_data.other.Symbol;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FolderElement extends Identifiable {

    /**
     * @return the folder this element is in, null for a root folder or an element in no folder
     */
    @Nullable
    default Folder getParent() {
        return AbstractIdentifiableFolder.parentOf(this);
    }

    /**
     * Moves this element into the folder (null: out of its folder), which validates it first.
     *
     * @throws IllegalUserActionException if the folder does not take the element
     */
    default void setParent(@Nullable Folder parent) {
        AbstractIdentifiableFolder.move(this, parent);
    }

    /**
     * @return the tree row of this element, shown with the given symbol and row format
     */
    @NotNull
    default TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatTypeID) {
        TreeDataNode node = new TreeDataNode(getObjectID(), getNameData(), getClass().getName(), URIPath.NIL);
        node.setSymbol(symbol);
        node.setRowFormatID(rowFormatTypeID);
        return node;
    }
}
