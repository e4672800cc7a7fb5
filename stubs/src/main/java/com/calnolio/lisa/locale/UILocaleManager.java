// Stand-in for the maker's com.calnolio.lisa.locale.UILocaleManager: the server's user interface locale, taken from
// the host's ApplicationConfig.
package com.calnolio.lisa.locale;

import com.calnolio.lisa.application.ApplicationConfig;

import ln.base_data.locale.DataFormatContext;

public final class UILocaleManager {
    private static final UILocaleManager INSTANCE = new UILocaleManager();

    private UILocaleManager() {
    }

    public static UILocaleManager getInstance() {
        return INSTANCE;
    }

    public static UILocale getUILocale() {
        return ApplicationConfig.get().getUILanguageTag().getUILocale();
    }

    public DataFormatContext getDataFormatContext() {
        ApplicationConfig config = ApplicationConfig.get();
        return new DataFormatContext(getUILocale().getLocale(), config.getUIDateFormat().getPattern(),
                config.getUINumberFormat(), config.getUINegativeNumberFormat());
    }
}
