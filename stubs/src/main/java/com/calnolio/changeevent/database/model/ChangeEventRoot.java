// Stand-in for the maker's com.calnolio.changeevent.database.model.ChangeEventRoot: the root of an IMDB whose changes
// are logged, naming the user who makes them.
package com.calnolio.changeevent.database.model;

import ln.imdb.IMDBRoot;

public interface ChangeEventRoot extends IMDBRoot {

    /**
     * @return the object ID of the user the current changes are logged for
     */
    long getCurrentUserOID();
}
