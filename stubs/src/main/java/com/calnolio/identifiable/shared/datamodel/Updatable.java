// Stand-in for the maker's com.calnolio.identifiable.shared.datamodel.Updatable: a client-side row updated in place.
package com.calnolio.identifiable.shared.datamodel;

public interface Updatable {

    void updateBy(Updatable updater);
}
