// Stand-in for the maker's com.calnolio.identifiable.shared.misc.TranslationUtil: the permissions to translate a model
// into a user interface language.
package com.calnolio.identifiable.shared.misc;

import ln.base_data.permission.Permission;

public final class TranslationUtil {
    private static final String LANGUAGE_TRANSLATION_CATEGORY = "LanguageTranslationPermission";

    private TranslationUtil() {
    }

    /**
     * @return the permission to translate into the language with the given key (translating writes the model)
     */
    public static Permission createLanguageTranslationPermission(String uiLanguageKey) {
        return Permission.createPermission(true, uiLanguageKey, LANGUAGE_TRANSLATION_CATEGORY);
    }
}
