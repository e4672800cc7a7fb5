// Stand-in for the maker's com.calnolio.lisa.locale.uilangueandformatting.UILanguageAndFormattingCapable: something
// that holds a user interface language, its formats and font size.
package com.calnolio.lisa.locale.uilangueandformatting;

import com.calnolio.lisa.locale.FontSize;
import com.calnolio.lisa.locale.UIDateFormat;
import com.calnolio.lisa.locale.UILanguageTag;

import ln.base_data.locale.DataFormatContext;
import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;

public interface UILanguageAndFormattingCapable {

    UILanguageTag getUILanguageTag();

    UIDateFormat getUIDateFormat();

    UINumberFormat getUINumberFormat();

    UINegativeNumberFormat getUINegativeNumberFormat();

    FontSize getUIFontSize();

    DataFormatContext getDataFormatContext();
}
