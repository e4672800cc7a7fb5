// Stand-in for the maker's com.calnolio.identifiable.database.model.Navigatable: a model object a client can navigate
// to.
package com.calnolio.identifiable.database.model;

import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public interface Navigatable {

    InternalNavigationPoint createNavigationPoint() throws NavigationException;

    /**
     * The name of the workspace the navigation point leads to; none unless the object names one.
     */
    @NotNull
    default NameData getWorkspaceName() {
        return Name.NIL;
    }
}
