// Stand-in for the maker's ln.base_data.i18n.UITextBlock: a user interface text of several lines (German only here).
package ln.base_data.i18n;

import java.util.Objects;

import ln.base_data.Data;

public class UITextBlock implements Data {
    public static final UITextBlock NIL = new UITextBlock("");

    private final String text;

    public UITextBlock(String text) {
        this.text = text;
    }

    public static UITextBlock DE(String text) {
        return new UITextBlock(text);
    }

    public static UITextBlock GLOBAL(String text) {
        return new UITextBlock(text);
    }

    public static UIUnicodeBuilder.ParamPart<UITextBlock> textDE(String text) {
        return new UIUnicodeBuilder.ParamPart<>(text, UITextBlock::new);
    }

    public static UIUnicodeBuilder.ParamPart<UITextBlock> textGlobal(String text) {
        return textDE(text);
    }

    public static UIUnicodeBuilder.Condition<UITextBlock> iif(boolean condition) {
        return new UIUnicodeBuilder.Condition<>(condition, UITextBlock::new);
    }

    @Override
    public boolean isNIL() {
        return text.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UITextBlock && text.equals(((UITextBlock) other).text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
