// Stand-in for the maker's ln.base_data.uri.URI: the address of a part of the host, equal by content.
package ln.base_data.uri;

import ln.base_data.Data;

public final class URI implements Data {
    public static final URI NIL = new URI("");

    private final String uri;

    private URI(String uri) {
        this.uri = uri;
    }

    @Override
    public boolean isNIL() {
        return uri.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof URI && uri.equals(((URI) other).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }
}
