// Stand-in for the maker's com.calnolio.identifiable.database.model.util.SimplePersistentObject: a small value kept in a
// persistent map (e.g. of view settings).
package com.calnolio.identifiable.database.model.util;

import java.io.Serializable;

public interface SimplePersistentObject extends Serializable {
}
