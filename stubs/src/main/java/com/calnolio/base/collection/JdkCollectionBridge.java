// Stand-in for the maker's com.calnolio.base.collection.JdkCollectionBridge: passes collections between java.util and the maker's.
package com.calnolio.base.collection;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.set.RSet;

public final class JdkCollectionBridge {

    private JdkCollectionBridge() {
    }

    /**
     * @return an unmodifiable java.util set of the elements
     */
    public static <T> Set<T> asJdkSet(RSet<T> set) {
        Set<T> result = new LinkedHashSet<>();
        set.forEach(result::add);
        return Collections.unmodifiableSet(result);
    }

    public static <T> ObjectIterable<T> asYdkObjectIterable(Iterable<T> iterable) {
        return iterable::iterator;
    }
}
