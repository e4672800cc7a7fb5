// Stand-in for the maker's ln.imdb.snapshot.api.InstanceConstructorElement: what rebuilds an object from a snapshot;
// never made here.
package ln.imdb.snapshot.api;

public final class InstanceConstructorElement {

    private InstanceConstructorElement() {
    }
}
