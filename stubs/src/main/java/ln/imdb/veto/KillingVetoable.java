// Stand-in for the maker's ln.imdb.veto.KillingVetoable: an object that may refuse another object's deletion.
package ln.imdb.veto;

public interface KillingVetoable {
}
