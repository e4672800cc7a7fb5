// Stand-in for the maker's com.calnolio.lisa.locale.FontSize: the font size of the user interface, in percent.
package com.calnolio.lisa.locale;

import org.jetbrains.annotations.Nullable;

public enum FontSize {
    FONT_SIZE_100("100"),
    FONT_SIZE_125("125"),
    FONT_SIZE_150("150");

    private final String persistent;

    FontSize(String persistent) {
        this.persistent = persistent;
    }

    public String toPersistent() {
        return persistent;
    }

    /**
     * An unknown or missing value (older data) gives the initial size, 100 %.
     */
    public static FontSize fromPersistent(@Nullable String persistent) {
        for (FontSize fontSize : values()) {
            if (fontSize.persistent.equals(persistent)) {
                return fontSize;
            }
        }
        return FONT_SIZE_100;
    }
}
