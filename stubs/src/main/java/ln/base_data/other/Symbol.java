// Stand-in for the maker's ln.base_data.other.Symbol: the name of an icon shown beside an element.
package ln.base_data.other;

import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.Data;

public final class Symbol implements Data {
    public static final Symbol NIL = new Symbol("");
    public static final Symbol USER_ROLE_ADMINISTRATOR = new Symbol("USER_ROLE_ADMINISTRATOR");
    public static final Symbol USER_ROLE_MASTER = new Symbol("USER_ROLE_MASTER");
    public static final Symbol USER_ROLE_EDITOR = new Symbol("USER_ROLE_EDITOR");
    public static final Symbol USER_ROLE_OBSERVER = new Symbol("USER_ROLE_OBSERVER");
    public static final Symbol CERTIFIED_PROFESSIONAL = new Symbol("CERTIFIED_PROFESSIONAL");
    public static final Symbol SMALL_EDIT_16 = new Symbol("SMALL_EDIT_16");
    public static final Symbol SMALL_VIEW_16 = new Symbol("SMALL_VIEW_16");
    public static final Symbol FOLDER_ROOT_16 = new Symbol("FOLDER_ROOT_16");
    public static final Symbol FOLDER_GREEN_16 = new Symbol("FOLDER_GREEN_16");

    private final String name;

    private Symbol(String name) {
        this.name = name;
    }

    public static Symbol createCascadingSymbol(List<Symbol> symbols) {
        return new Symbol(symbols.stream().map(Symbol::toString).collect(Collectors.joining("+")));
    }

    public static Symbol createDisabledSymbol(Symbol symbol) {
        return new Symbol("DISABLED(" + symbol + ")");
    }

    @Override
    public boolean isNIL() {
        return name.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Symbol && name.equals(((Symbol) other).name);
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
