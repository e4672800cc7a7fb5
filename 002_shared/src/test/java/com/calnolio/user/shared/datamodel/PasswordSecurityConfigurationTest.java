/*
 * Checks three password rules of PasswordSecurityConfiguration: the minimum length, the character
 * categories to use, and the refusal of name parts. Each broken rule raises a
 * WrongCharacterException whose message names that rule.
 */
package com.calnolio.user.shared.datamodel;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import ln.imdb.string.WrongCharacterException;

import org.junit.jupiter.api.Test;

class PasswordSecurityConfigurationTest {

    /**
     * Test user whose first name, last name and login name are the name parts a password is
     * checked against.
     */
    private static final UserInfo USER = new UserInfo() {
        public String getLoginName() {
            return "jdoe";
        }

        public String getFirstName() {
            return "John";
        }

        public String getLastName() {
            return "Doe";
        }

        public UserType getUserType() {
            return UserType.USER;
        }
    };

    /**
     * Every policy has a minimum length of 8 and four categories; only the three given switches
     * vary, and the other arguments stay fixed.
     */
    private static PasswordSecurityConfiguration policy(boolean useAll, int categoriesToUse, boolean namePartsNotAllowed) {
        return new PasswordSecurityConfiguration(8,
                List.of(CharacterCategory.UPPER_CASE, CharacterCategory.LOWER_CASE, CharacterCategory.DIGIT, CharacterCategory.SPECIAL),
                useAll, categoriesToUse, namePartsNotAllowed, false, PeriodicityType.MONTH, 1, false, 0, false, 24, 24, true);
    }

    @Test
    void aPasswordShorterThanTheMinimumIsRefused() {
        // "Ab1!" has 4 characters, fewer than 8, so it is refused.
        WrongCharacterException e = assertThrows(WrongCharacterException.class,
                () -> policy(false, 1, false).checkPasswordCharacters("Ab1!".toCharArray(), USER));
        assertTrue(e.getMessage().contains("mindestens eine Länge von 8 Zeichen"), e.getMessage());
    }

    @Test
    void allCategoriesMustAllBeUsedWhileSomeNeedOnlyTheirNumber() {
        // With all categories required, "abcdEFGH12" lacks a special character and fails, while
        // "abcdEF12!?" has upper case, lower case, digits and special characters.
        PasswordSecurityConfiguration all = policy(true, 1, false);
        WrongCharacterException e = assertThrows(WrongCharacterException.class,
                () -> all.checkPasswordCharacters("abcdEFGH12".toCharArray(), USER));
        assertTrue(e.getMessage().contains("Großbuchstaben, Kleinbuchstaben, Zahlen und Sonderzeichen"), e.getMessage());
        assertDoesNotThrow(() -> all.checkPasswordCharacters("abcdEF12!?".toCharArray(), USER));

        // With three of four required, "abcdefgh12" has only lower case and digits, which is two
        // categories; the upper case in "abcdEFGH12" makes three.
        PasswordSecurityConfiguration three = policy(false, 3, false);
        e = assertThrows(WrongCharacterException.class, () -> three.checkPasswordCharacters("abcdefgh12".toCharArray(), USER));
        assertTrue(e.getMessage().contains("mindestens 3 der 4 Kategorien"), e.getMessage());
        assertDoesNotThrow(() -> three.checkPasswordCharacters("abcdEFGH12".toCharArray(), USER));
    }

    @Test
    void namePartsAreRefusedOnlyWhenTheRuleIsOn() {
        // JOHN matches the first name John in another case, so the comparison ignores case.
        WrongCharacterException e = assertThrows(WrongCharacterException.class,
                () -> policy(false, 1, true).checkPasswordCharacters("xxJOHNxx".toCharArray(), USER));
        assertTrue(e.getMessage().contains("Vor-, Nach- oder Benutzernamen"), e.getMessage());
        // The login name jdoe inside the password is refused as well.
        assertThrows(WrongCharacterException.class, () -> policy(false, 1, true).checkPasswordCharacters("my-jdoe-pw".toCharArray(), USER));
        assertDoesNotThrow(() -> policy(false, 1, false).checkPasswordCharacters("xxJOHNxx".toCharArray(), USER));
    }
}
