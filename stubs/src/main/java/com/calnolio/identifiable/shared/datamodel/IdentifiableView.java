// Stand-in for the maker's com.calnolio.identifiable.shared.datamodel.IdentifiableView: a small serializable view of an
// identifiable (its object ID and name data).
package com.calnolio.identifiable.shared.datamodel;

import java.io.Serializable;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IdentifiableView implements Serializable {
    private final long objectID;
    private NameData nameData;

    public IdentifiableView(long objectID) {
        this(objectID, Name.NIL);
    }

    /**
     * A view of something that is no identifiable of the model (e.g. the system acting); objectID null gives -1.
     */
    public IdentifiableView(@NotNull NameData nameData, @Nullable Long objectID) {
        this(objectID == null ? -1L : objectID, nameData);
    }

    protected IdentifiableView(long objectID, @NotNull NameData nameData) {
        this.objectID = objectID;
        this.nameData = nameData;
    }

    public long getObjectID() {
        return objectID;
    }

    @NotNull
    public NameData getNameData() {
        return nameData;
    }

    public void setNameData(@NotNull NameData nameData) {
        this.nameData = nameData;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && objectID == ((IdentifiableView) other).objectID;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(objectID);
    }

    @Override
    public String toString() {
        return nameData + " (" + objectID + ")";
    }
}
