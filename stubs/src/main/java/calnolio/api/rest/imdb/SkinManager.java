// Stand-in for the maker's calnolio.api.rest.imdb.SkinManager: the REST skins of a model root (none are used here).
package calnolio.api.rest.imdb;

public interface SkinManager {
}
