// Stand-in for the maker's ln.base_data.Data: the common type of every value.
package ln.base_data;

import java.io.Serializable;

public interface Data extends Serializable {

    default boolean isNIL() {
        return false;
    }
}
