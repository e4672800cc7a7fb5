package com.calnolio.user.shared.misc;

import ln.base_data.i18n.UIText;

/**
 * Texts and keys of the user administration.
 */
public final class UserKeys {

    public static final UIText ACTIVATION_MAIL_SUBJECT = UIText.DE("Aktivierung Ihres Benutzerkontos");

    private UserKeys() {
    }

    /**
     * Parameters of the contact details section.
     */
    public static final class DPSectionParams {

        private DPSectionParams() {
        }

        public enum Salutation {
            MR,
            MS
        }
    }
}
