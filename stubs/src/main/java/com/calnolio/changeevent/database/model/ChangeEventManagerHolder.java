// Stand-in for the maker's com.calnolio.changeevent.database.model.ChangeEventManagerHolder: marks the root of an IMDB
// whose change events are managed (and so know the acting session's user).
package com.calnolio.changeevent.database.model;

import ln.imdb.IMDBRoot;

public interface ChangeEventManagerHolder extends IMDBRoot {
}
