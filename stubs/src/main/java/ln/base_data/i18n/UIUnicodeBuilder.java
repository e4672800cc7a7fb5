// Stand-in for the maker's ln.base_data.i18n.UIUnicodeBuilder: fills %1-style parameters into a text.
package ln.base_data.i18n;

import java.util.function.Function;

import ln.base_data.Data;

public final class UIUnicodeBuilder {

    private UIUnicodeBuilder() {
    }

    public static final class ParamPart<T extends Data> {
        private String text;
        private final Function<String, T> factory;

        ParamPart(String text, Function<String, T> factory) {
            this.text = text;
            this.factory = factory;
        }

        public ParamPart<T> param(String key, Object value) {
            text = text.replace(key, String.valueOf(value));
            return this;
        }

        public T build() {
            return factory.apply(text);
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
