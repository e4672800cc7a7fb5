// Stand-in for the maker's ln.base_data.i18n.UIName: a name shown in the user interface (one text for every
// language here), equal by content.
package ln.base_data.i18n;

import java.util.Objects;

import ln.base_data.AbstractDataType;
import ln.base_data.DataType;
import ln.base_data.ParameterCategory;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

public final class UIName implements NameData {
    public static final UIName NIL = new UIName("");

    public static final DataType<UIName> TYPE = new AbstractDataType<>(0, NIL, ParameterCategory.NONE) {
        @Override
        protected String encodeNotNIL(UIName value) {
            return value.text;
        }

        @Override
        protected UIName decodeNotNIL(String encoded) {
            return new UIName(encoded);
        }
    };

    private final String text;

    private UIName(String text) {
        this.text = text;
    }

    public static UIName DE(String text) {
        return new UIName(Objects.requireNonNull(text));
    }

    public static UIName GLOBAL(String text) {
        return new UIName(Objects.requireNonNull(text));
    }

    @Override
    public Name getGlobalName() {
        return Name.safeValueOf(text);
    }

    /**
     * @return the name in the language of the user interface
     */
    public Name translateToName() {
        return Name.safeValueOf(text);
    }

    @Override
    public String encode() {
        return TYPE.encode(this);
    }

    @Override
    public boolean isNIL() {
        return text.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UIName && text.equals(((UIName) other).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
