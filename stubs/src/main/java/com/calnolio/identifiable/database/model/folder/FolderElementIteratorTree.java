// Stand-in for the maker's com.calnolio.identifiable.database.model.folder.FolderElementIteratorTree: a folder and
// everything below it, as a tree to iterate over.
package com.calnolio.identifiable.database.model.folder;

import java.util.Collections;
import java.util.Iterator;

import ln.base_util.IteratorUtil;

public final class FolderElementIteratorTree implements IteratorUtil.IteratorTree<FolderElement> {
    private final Folder root;

    public FolderElementIteratorTree(Folder root) {
        this.root = root;
    }

    @Override
    public FolderElement getRoot() {
        return root;
    }

    @Override
    public Iterator<? extends FolderElement> getChildren(FolderElement node) {
        return node instanceof Folder ? ((Folder) node).getElements().iterator() : Collections.emptyIterator();
    }
}
