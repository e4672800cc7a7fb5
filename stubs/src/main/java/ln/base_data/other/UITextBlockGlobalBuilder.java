// Stand-in for the maker's ln.base_data.other.UITextBlockGlobalBuilder: joins texts into one UITextBlock.
package ln.base_data.other;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;

public final class UITextBlockGlobalBuilder {
    private final StringBuilder text = new StringBuilder();

    private UITextBlockGlobalBuilder() {
    }

    public static UITextBlockGlobalBuilder create() {
        return new UITextBlockGlobalBuilder();
    }

    public static UITextBlock join(List<? extends Data> parts, Data separator) {
        UITextBlockGlobalBuilder builder = create();
        for (int index = 0; index < parts.size(); index++) {
            if (index > 0) {
                builder.append(separator);
            }
            builder.append(parts.get(index));
        }
        return builder.toUITextBlock();
    }

    public UITextBlockGlobalBuilder append(Object part) {
        text.append(part);
        return this;
    }

    public UITextBlockGlobalBuilder appendSpace() {
        return append(" ");
    }

    public UITextBlockGlobalBuilder appendLine() {
        return append("\n");
    }

    public UITextBlock toUITextBlock() {
        return new UITextBlock(text.toString());
    }
}
