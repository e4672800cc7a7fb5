// Stand-in for the maker's ln.base_data.i18n.UIText: a one-line user interface text (German only here).
package ln.base_data.i18n;

import java.util.Objects;

import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;
import ln.base_data.text.TextData;

public class UIText implements TextData {
    public static final UIText NIL = new UIText("");

    private final String text;

    protected UIText(String text) {
        this.text = text;
    }

    public static UIText DE(String text) {
        return new UIText(text);
    }

    public static UIUnicodeBuilder.ParamPart<UIText> textDE(String text) {
        return new UIUnicodeBuilder.ParamPart<>(text, UIText::new);
    }

    public static UIUnicodeBuilder.ParamPart<UIText> textGlobal(String text) {
        return textDE(text);
    }

    /**
     * @return the text as shown in the given context (the stand-in's texts have one language and their parameters
     *         filled in already)
     */
    public String format(DataFormatContext context) {
        return text;
    }

    /**
     * @return the text in the language of the given context
     */
    public Text translate(DataFormatContext context) {
        return Text.safeValueOf(text);
    }

    @Override
    public boolean isNIL() {
        return text.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && text.equals(((UIText) other).text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), text);
    }

    @Override
    public String toString() {
        return text;
    }
}
