// Stand-in for the maker's com.calnolio.lisa.security.PasswordEncryption: hashes a new password with a fresh salt.
package com.calnolio.lisa.security;

import ln.base_data.i18n.UIText;
import ln.imdb.string.WrongCharacterException;

public final class PasswordEncryption {

    private PasswordEncryption() {
    }

    /**
     * Refuses an empty password and one with control characters.
     */
    public static SaltedPasswordHash encrypt(String password) throws WrongCharacterException {
        if (password.isEmpty()) {
            throw new WrongCharacterException(UIText.DE("Das Kennwort darf nicht leer sein."));
        }
        if (password.chars().anyMatch(Character::isISOControl)) {
            throw new WrongCharacterException(UIText.DE("Das Kennwort darf keine Steuerzeichen enthalten."));
        }
        return PasswordHashing.hash(password, PasswordHashing.createSalt());
    }
}
