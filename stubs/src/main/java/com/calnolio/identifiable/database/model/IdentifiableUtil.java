// Stand-in for the maker's com.calnolio.identifiable.database.model.IdentifiableUtil: checks on identifiables' data.
package com.calnolio.identifiable.database.model;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;

import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.xml.LNElement;

public final class IdentifiableUtil {

    private IdentifiableUtil() {
    }

    /**
     * @throws IllegalUserActionException if the name is missing or empty
     */
    public static void validateNamePresence(NameData nameData) {
        if (nameData == null || nameData.isNIL()) {
            throw new IllegalUserActionException(UIText.DE("Bitte geben Sie einen Namen ein!"));
        }
    }

    /**
     * @return the identifiable's XML element (its own {@code getLNXMLElement}), for the folder that writes it as a child
     */
    public static LNElement getLNXMLElement(DefaultIdentifiable identifiable, String tagName) {
        return identifiable.getLNXMLElement(tagName);
    }
}
