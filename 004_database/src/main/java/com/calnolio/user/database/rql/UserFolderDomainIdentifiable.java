package com.calnolio.user.database.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.user.database.model.AbstractUserFolder;
import com.calnolio.user.database.model.UserModelHolder;

import ln.base_util.Castable;

/**
 * Interface to be implemented by all domain identifiable objects of type user folder.
 */
public interface UserFolderDomainIdentifiable extends Castable<AbstractUserFolder>, DomainIdentifiable {

    /**
     * Creates and assigns a new domain id to this domain identifiable object.
     * The created id can be accessed via getDomainID().
     * @return the created domain id
     */
    default int createDomainID() {
        // Uses the folder manager, so folder ids are counted separately from user and group ids.
        var domainIDManager = UserModelHolder.current().getUserFolderDomainIDManager();
        return domainIDManager.createDomainID(this.getCastedInstance());
    }

    /**
     * Remove the id from this domain identifiable object.
     */
    default void removeDomainID() {
        var domainIDManager = UserModelHolder.current().getUserFolderDomainIDManager();
        domainIDManager.removeDomainID(this.getCastedInstance());
    }

    /**
     * Registers a domain id, already assigned to this domain identifiable object, in the DomainIDManager.
     */
    default void registerDomainID() {
        var domainIDManager = UserModelHolder.current().getUserFolderDomainIDManager();
        // Registers an id the folder already holds, for example one read from storage, instead of
        // creating a new one.
        domainIDManager.registerDomainID(this.getCastedInstance(), this.getDomainID());
    }
}
