// Stand-in for the maker's ln.imdb.persistent.maps.PersistentHashMap: a hash map stored in an IMDB.
package ln.imdb.persistent.maps;

import java.util.HashMap;

public class PersistentHashMap<K, V> extends HashMap<K, V> implements PersistentMap<K, V> {

    public PersistentHashMap() {
    }
}
