// Stand-in for the maker's ln.base_data.uri.URIPath: the path of an element in the host's addressing.
package ln.base_data.uri;

import ln.base_data.Data;

public final class URIPath implements Data {
    public static final URIPath NIL = new URIPath("");

    private final String path;

    private URIPath(String path) {
        this.path = path;
    }

    @Override
    public boolean isNIL() {
        return path.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof URIPath && path.equals(((URIPath) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
