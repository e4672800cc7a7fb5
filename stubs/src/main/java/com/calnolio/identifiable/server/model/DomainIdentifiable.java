// Stand-in for the maker's com.calnolio.identifiable.server.model.DomainIdentifiable: a model object that is numbered
// within its domain (users, user groups, user folders) by a DomainIDManager.
package com.calnolio.identifiable.server.model;

public interface DomainIdentifiable {
    int NO_DOMAIN_ID = 0;

    /**
     * @return the domain ID, {@link #NO_DOMAIN_ID} while the object has none
     */
    default int getDomainID() {
        return DomainIDs.get(this);
    }

    default void setDomainID(int domainID) {
        DomainIDs.set(this, domainID);
    }

    /**
     * Gives the object the next domain ID of its domain.
     *
     * @return that ID
     */
    int createDomainID();

    void removeDomainID();

    /**
     * Registers the domain ID the object already has with its domain.
     */
    void registerDomainID();

    /**
     * Registers the object's domain ID, or gives it one if it has none (a new object).
     */
    default void handleDomainID() {
        if (getDomainID() == NO_DOMAIN_ID) {
            createDomainID();
        } else {
            registerDomainID();
        }
    }
}
