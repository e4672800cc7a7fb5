// Stand-in for the maker's com.calnolio.lisa.locale.UILanguageTag: the languages of the user interface.
package com.calnolio.lisa.locale;

public enum UILanguageTag {
    DE,
    EN;

    public static UILanguageTag getByString(String tag) {
        return valueOf(tag);
    }

    public UILocale getUILocale() {
        return UILocale.valueOf(name());
    }
}
