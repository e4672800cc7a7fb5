// Stand-in for the maker's ln.imdb.persistent.maps.PersistentMap: a map stored in an IMDB.
package ln.imdb.persistent.maps;

import java.util.Map;

public interface PersistentMap<K, V> extends Map<K, V> {
}
