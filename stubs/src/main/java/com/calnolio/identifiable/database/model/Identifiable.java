// Stand-in for the maker's com.calnolio.identifiable.database.model.Identifiable: a model object found by its object
// ID.
package com.calnolio.identifiable.database.model;

import java.util.Set;

import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Identifiable {

    long getObjectID();

    @NotNull
    NameData getNameData();

    @NotNull
    Name getName();

    /**
     * The permissions the acting session needs to change this object.
     */
    @Nullable
    Set<Permission> getWriteAccessPermissions();

    boolean objectAllowsWriteAccess();
}
