// Stand-in for the maker's ln.base_data.i18n.UIUnicodeBuilder: fills %1-style parameters into a text.
package ln.base_data.i18n;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ln.base_data.Data;

public final class UIUnicodeBuilder {

    private UIUnicodeBuilder() {
    }

    private static final Pattern PARAMETER = Pattern.compile("%\\d+");

    public static final class ParamPart<T extends Data> {
        private final String text;
        private final Function<String, T> factory;
        private final Map<String, String> values = new HashMap<>();

        ParamPart(String text, Function<String, T> factory) {
            this.text = text;
            this.factory = factory;
        }

        public ParamPart<T> param(String key, Object value) {
            values.put(key, String.valueOf(value));
            return this;
        }

        /**
         * Fills the parameters in one pass over the text, so that a filled-in value is never read again.
         */
        public T build() {
            Matcher matcher = PARAMETER.matcher(text);
            StringBuilder result = new StringBuilder();
            while (matcher.find()) {
                String value = values.getOrDefault(matcher.group(), matcher.group());
                matcher.appendReplacement(result, Matcher.quoteReplacement(value));
            }
            return factory.apply(matcher.appendTail(result).toString());
        }
    }

    public static final class Condition<T extends Data> {
        private final boolean condition;
        private final Function<String, T> factory;
        private String then;

        Condition(boolean condition, Function<String, T> factory) {
            this.condition = condition;
            this.factory = factory;
        }

        public Condition<T> thenDE(String text) {
            then = text;
            return this;
        }

        public ParamPart<T> otherwise(String text) {
            return new ParamPart<>(condition ? then : text, factory);
        }
    }
}
