// Stand-in for the maker's com.calnolio.changeevent.database.model.ChangeEventOwner: an object whose changes are
// written to the change log.
package com.calnolio.changeevent.database.model;

public interface ChangeEventOwner {

    long getObjectID();

    /**
     * @return the category the change log files this owner's entries under
     */
    short getChangeEventCategoryID();
}
