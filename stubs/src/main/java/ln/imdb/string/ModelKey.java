// Stand-in for the maker's ln.imdb.string.ModelKey: the name of one of the host's databases.
package ln.imdb.string;

import java.io.Serializable;

public final class ModelKey implements Serializable {
    private final String name;

    public ModelKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ModelKey && name.equals(((ModelKey) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
