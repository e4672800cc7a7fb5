// Part of the stand-in for the maker's com.calnolio.identifiable.server.model.DomainIdentifiable: the domain IDs the
// objects have.
package com.calnolio.identifiable.server.model;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class DomainIDs {
    private static final Map<DomainIdentifiable, Integer> DOMAIN_IDS = Collections.synchronizedMap(new WeakHashMap<>());

    private DomainIDs() {
    }

    static int get(DomainIdentifiable object) {
        return DOMAIN_IDS.getOrDefault(object, DomainIdentifiable.NO_DOMAIN_ID);
    }

    static void set(DomainIdentifiable object, int domainID) {
        DOMAIN_IDS.put(object, domainID);
    }
}
