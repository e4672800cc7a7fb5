// Stand-in for the maker's com.calnolio.base.collection.set.RSet: a set that can be read.
package com.calnolio.base.collection.set;

import com.calnolio.base.collection.iterate.ObjectIterable;

public interface RSet<T> extends ObjectIterable<T> {
}
