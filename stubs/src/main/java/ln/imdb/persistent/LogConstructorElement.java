// Stand-in for the maker's ln.imdb.persistent.LogConstructorElement: what rebuilds an object from the log; never made
// here.
package ln.imdb.persistent;

public final class LogConstructorElement {

    private LogConstructorElement() {
    }
}
