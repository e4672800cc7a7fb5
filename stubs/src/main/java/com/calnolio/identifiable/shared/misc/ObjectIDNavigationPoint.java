// Stand-in for the maker's com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint: a link to a model object in a
// section of the application, by its object ID.
package com.calnolio.identifiable.shared.misc;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;

import ln.base_data.text.NameData;

public final class ObjectIDNavigationPoint implements InternalNavigationPoint, Serializable {
    private final String sectionPrefix;
    private final NameData nameData;
    private final long objectID;

    public ObjectIDNavigationPoint(String sectionPrefix, NameData nameData, long objectID) {
        this.sectionPrefix = sectionPrefix;
        this.nameData = nameData;
        this.objectID = objectID;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ObjectIDNavigationPoint)) {
            return false;
        }
        ObjectIDNavigationPoint point = (ObjectIDNavigationPoint) other;
        return sectionPrefix.equals(point.sectionPrefix) && nameData.equals(point.nameData) && objectID == point.objectID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sectionPrefix, nameData, objectID);
    }

    @Override
    public String toString() {
        return sectionPrefix + objectID + " (" + nameData + ")";
    }
}
