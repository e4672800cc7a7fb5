// Stand-in for the maker's com.calnolio.lisa.application.ApplicationConfig: the host's configuration and its default
// formats.
package com.calnolio.lisa.application;

import com.calnolio.lisa.locale.UIDateFormat;
import com.calnolio.lisa.locale.UILanguageTag;
import com.calnolio.lisa.locale.UILocale;

import ln.application.Application;
import ln.application.ApplicationComponent;
import ln.application.ApplicationComponentID;
import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;

public interface ApplicationConfig extends ApplicationComponent {
    ApplicationComponentID APPLICATION_COMPONENT_ID =
            ApplicationComponentID.createWithApplicationComponentClass(ApplicationConfig.class);

    static ApplicationConfig get() {
        return (ApplicationConfig) Application.getApplicationComponent(APPLICATION_COMPONENT_ID);
    }

    default UILanguageTag getUILanguageTag() {
        return UILanguageTag.DE;
    }

    default UINumberFormat getUINumberFormat() {
        return UILocale.DE.getUINumberFormat();
    }

    default UINegativeNumberFormat getUINegativeNumberFormat() {
        return UILocale.DE.getUINegativeNumberFormat();
    }

    default UIDateFormat getUIDateFormat() {
        return UILocale.DE.getUIDateFormat();
    }
}
