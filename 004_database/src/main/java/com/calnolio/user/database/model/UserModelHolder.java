/*
 * Declares the root object of the user database, giving access to the user model, the identifiable
 * manager, one domain-ID manager each for users, groups and folders, the RQL manager accessors and
 * persistence support. Callers reach the root of the active database through current.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.database.model.DomainIDManager;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.applicationframe.navigation.NavigationPointFactory;
import com.calnolio.user.database.rql.UserDomainIdentifiable;
import com.calnolio.user.database.rql.UserFolderDomainIdentifiable;
import com.calnolio.user.database.rql.UserFolderRQLManagerAccessor;
import com.calnolio.user.database.rql.UserGroupDomainIdentifiable;
import com.calnolio.user.database.rql.UserGroupRQLManagerAccessor;
import com.calnolio.user.database.rql.UserRQLManagerAccessor;
import com.calnolio.user.database.util.PersistenceSupport;

import ln.imdb.DatabaseAccess;
import ln.imdb.IMDBRoot;

import calnolio.api.rest.annotations.Child;

import org.jetbrains.annotations.NotNull;

public interface UserModelHolder extends IMDBRoot {

    /**
     * Casts whatever root the current DatabaseAccess holds, so a database whose root does not
     * implement this interface fails with ClassCastException.
     */
    static UserModelHolder current() {
        return (UserModelHolder) DatabaseAccess.current().getRoot();
    }

    @NotNull
    UserModel getUserModel();

    @NotNull
    IdentifiableManager getIdentifiableManager();

    @NotNull
    NavigationPointFactory getInternalNavigationPointFactory();

    @NotNull
    DomainIDManager<UserDomainIdentifiable> getUserDomainIDManager();

    @NotNull
    DomainIDManager<UserGroupDomainIdentifiable> getUserGroupDomainIDManager();

    @NotNull
    DomainIDManager<UserFolderDomainIdentifiable> getUserFolderDomainIDManager();

    @Child("MM")
    UserGroupRQLManagerAccessor getUserGroupRQLManager();

    @Child("XM")
    UserRQLManagerAccessor getUserRQLManager();

    @Child("VM")
    UserFolderRQLManagerAccessor getUserFolderRQLManager();

    boolean isInitialized();

    @NotNull
    PersistenceSupport getPersistenceSupport();
}
