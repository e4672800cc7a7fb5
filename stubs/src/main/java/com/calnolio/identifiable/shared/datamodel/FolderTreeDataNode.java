// Stand-in for the maker's com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode: the tree row of a folder.
package com.calnolio.identifiable.shared.datamodel;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

public class FolderTreeDataNode extends TreeDataNode {
    private final boolean generalPropertiesEditable;

    public FolderTreeDataNode(long objectID, NameData nameData, String delegateClass, boolean generalPropertiesEditable,
            URIPath uriPath) {
        super(objectID, nameData, delegateClass, uriPath);
        this.generalPropertiesEditable = generalPropertiesEditable;
    }

    public boolean isGeneralPropertiesEditable() {
        return generalPropertiesEditable;
    }
}
