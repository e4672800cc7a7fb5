// Stand-in for the maker's ln.base_lang.SingletonExpectedService: a service of which exactly one provider must exist.
package ln.base_lang;

public interface SingletonExpectedService {
}
