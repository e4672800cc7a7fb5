// Stand-in for the maker's com.calnolio.identifiable.shared.datamodel.TreeDataNode: the data of one row of a tree.
package com.calnolio.identifiable.shared.datamodel;

import java.io.Serializable;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class TreeDataNode implements Updatable, Serializable {
    private final long objectID;
    private NameData nameData;
    private final String delegateClass;
    private final URIPath uriPath;
    private Symbol symbol = Symbol.NIL;
    private int rowFormatID;
    private boolean showChangeEventProtocolEnabled;

    public TreeDataNode(long objectID, NameData nameData, String delegateClass, URIPath uriPath) {
        this.objectID = objectID;
        this.nameData = nameData;
        this.delegateClass = delegateClass;
        this.uriPath = uriPath;
    }

    public long getObjectID() {
        return objectID;
    }

    @NotNull
    public NameData getNameData() {
        return nameData;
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
        TreeDataNode node = new TreeDataNode(objectID, nameData, delegateClass, uriPath);
        node.updateBy(this);
        return node;
    }

    @Override
    public void updateBy(Updatable updater) {
        TreeDataNode node = (TreeDataNode) updater;
        nameData = node.nameData;
        symbol = node.symbol;
        rowFormatID = node.rowFormatID;
        showChangeEventProtocolEnabled = node.showChangeEventProtocolEnabled;
    }
}
