// Stand-in for the maker's com.calnolio.identifiable.shared.datamodel.AttributeNode: the view of an identifiable that
// holds an attribute (such as a model locale).
package com.calnolio.identifiable.shared.datamodel;

import ln.base_data.text.NameData;

public class AttributeNode extends IdentifiableView {

    public AttributeNode(long objectID, NameData nameData) {
        super(objectID, nameData);
    }
}
