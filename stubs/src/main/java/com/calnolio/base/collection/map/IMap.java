// Stand-in for the maker's com.calnolio.base.collection.map.IMap: an immutable map, iterated as key-value entries.
package com.calnolio.base.collection.map;

import com.calnolio.base.collection.iterate.ObjectIterable;

public interface IMap<K, V> extends ObjectIterable<IMap.Entry<K, V>> {

    record Entry<K, V>(K key, V value) {
    }
}
