// Stand-in for the maker's ln.base_util.Castable: an object that can hand itself out as its own type.
package ln.base_util;

public interface Castable<T> {

    @SuppressWarnings("unchecked")
    default T getCastedInstance() {
        return (T) this;
    }
}
