// Stand-in for the maker's ln.imdb.persistent.maps.PersistentLinkedHashMap: a map in insertion order stored in an IMDB.
package ln.imdb.persistent.maps;

import java.util.LinkedHashMap;

public class PersistentLinkedHashMap<K, V> extends LinkedHashMap<K, V> implements PersistentMap<K, V> {

    public PersistentLinkedHashMap() {
    }
}
