// Stand-in for the maker's com.calnolio.identifiable.shared.datamodel.TreeDataNode: the data of one row of a tree.
package com.calnolio.identifiable.shared.datamodel;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

public class TreeDataNode extends IdentifiableView implements Updatable {
    private final String delegateClass;
    private final URIPath uriPath;
    private Symbol symbol = Symbol.NIL;
    private int rowFormatID;
    private boolean showChangeEventProtocolEnabled;

    public TreeDataNode(long objectID, NameData nameData, String delegateClass, URIPath uriPath) {
        super(objectID, nameData);
        this.delegateClass = delegateClass;
        this.uriPath = uriPath;
    }

    public String getDelegateClass() {
        return delegateClass;
    }

    public URIPath getUriPath() {
        return uriPath;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    public void setRowFormatID(int rowFormatID) {
        this.rowFormatID = rowFormatID;
    }

    public boolean isShowChangeEventProtocolEnabled() {
        return showChangeEventProtocolEnabled;
    }

    public void setShowChangeEventProtocolEnabled() {
        showChangeEventProtocolEnabled = true;
    }

    public TreeDataNode strip() {
        return stripToTreeDataNode();
    }

    public TreeDataNode stripToTreeDataNode() {
        TreeDataNode node = new TreeDataNode(getObjectID(), getNameData(), delegateClass, uriPath);
        node.updateBy(this);
        return node;
    }

    @Override
    public void updateBy(Updatable updater) {
        TreeDataNode node = (TreeDataNode) updater;
        setNameData(node.getNameData());
        symbol = node.symbol;
        rowFormatID = node.rowFormatID;
        showChangeEventProtocolEnabled = node.showChangeEventProtocolEnabled;
    }
}
