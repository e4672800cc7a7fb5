// Stand-in for the maker's com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException: no live
// identifiable has the asked object ID.
package com.calnolio.identifiable.server.modelaccess;

public class IdentifiableNotFoundException extends RuntimeException {

    public IdentifiableNotFoundException(long objectID) {
        super("no identifiable with object ID " + objectID);
    }
}
