// Stand-in for the maker's com.calnolio.identifiable.database.model.DomainIDManager: hands out the domain IDs of one
// domain (numbered from 1, the last one kept by the model root under the domain name) and finds objects by them.
package com.calnolio.identifiable.database.model;

import java.util.HashMap;
import java.util.Map;

import com.calnolio.identifiable.server.model.DomainIdentifiable;

import org.jetbrains.annotations.NotNull;

public final class DomainIDManager<T extends DomainIdentifiable> {
    private final String domainName;
    private final Map<Integer, T> objectsByDomainID = new HashMap<>();

    public DomainIDManager(@NotNull String domainName) {
        this.domainName = domainName;
    }

    /**
     * Gives the object the next domain ID of this domain.
     */
    public int createDomainID(@NotNull T object) {
        AbstractModelRoot root = AbstractModelRoot.current();
        Integer lastDomainID = root.getLastDomainID(domainName);
        int domainID = lastDomainID == null ? 1 : lastDomainID + 1;
        root.setLastDomainID(domainName, domainID);
        object.setDomainID(domainID);
        objectsByDomainID.put(domainID, object);
        return domainID;
    }

    /**
     * Takes the object's domain ID from it.
     */
    public void removeDomainID(@NotNull T object) {
        objectsByDomainID.remove(object.getDomainID(), object);
        object.setDomainID(DomainIdentifiable.NO_DOMAIN_ID);
    }

    /**
     * Registers an object with the domain ID it already has.
     *
     * @throws IllegalStateException if another object has that domain ID
     */
    public void registerDomainID(@NotNull T object, int domainID) {
        T known = objectsByDomainID.putIfAbsent(domainID, object);
        if (known != null && known != object) {
            throw new IllegalStateException(domainName + ": domain ID " + domainID + " is already used");
        }
        AbstractModelRoot.current().adjustLastDomainIDIfNecessary(domainName, domainID);
    }
}
