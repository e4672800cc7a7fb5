/*
 * Helper routines for user accounts: creating an initial password, mailing it to the user while
 * returning only its salted hash, generating random passwords, strings and digit codes with
 * SecureRandom, and building error messages. sendInitialPasswordEmail drives the main path: it
 * checks that mail sending is switched on, generates a password from the current user model's
 * password security settings, encrypts it, builds the mail text with createPasswordMessage and
 * hands it to the server configuration for sending. Password generation first draws one character
 * per required category, pads with characters from four fixed sets up to the target length, then
 * shuffles the result.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.mail.MediaDocumentMessage;
import com.calnolio.lisa.security.PasswordEncryption;
import com.calnolio.lisa.security.SaltedPasswordHash;
import com.calnolio.user.server.AbstractServerConfig;
import com.calnolio.user.shared.datamodel.CharacterCategory;
import com.calnolio.user.shared.datamodel.PasswordSecurityConfiguration;

import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.i18n.UIUnicodeBuilder;
import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.time.point.TimeOfDay;
import ln.imdb.DatabaseAccess;
import ln.imdb.string.ModelKey;
import ln.imdb.string.WrongCharacterException;
import ln.mail.DefaultMailRecipient;

import org.jetbrains.annotations.NotNull;

public class UserUtil {

    /**
     * Module id 4 for user metadata, also kept as its decimal string.
     */
    public static final Int32 USER_META_DATA_MODULE_ID = Int32.valueOf(4);

    public static final String USER_META_DATA_ID_STRING = Integer.toString(USER_META_DATA_MODULE_ID.intValue());

    /**
     * Default lengths: 15 for generateRandomString, and 10 as the floor for a generated password,
     * raised when the policy asks for more.
     */
    private static final int randomStringLength = 15;

    private static final int passwordLength = 10;

    /**
     * The four fixed character sets serve both the required categories and the padding; any
     * category other than upper case, lower case or digit draws from the special set.
     */
    private static final String upperCaseChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static final String lowerCaseChars = "abcdefghijklmnopqrstuvwxyz";

    private static final String digitChars = "0123456789";

    private static final String specialChars = "!@#$%^&*_=+-/";

    /**
     * Fails before generating anything when mail sending is off; for a newly created user the
     * message adds a line saying no new users can be created. Character problems during encryption
     * are rethrown as IllegalUserActionException. The plaintext password goes only into the mail
     * text, while the caller receives the salted hash. The lambda supplies the invalid-SMTP error
     * message, which for a new user adds a German line asking them to contact their administrator.
     */
    static SaltedPasswordHash sendInitialPasswordEmail(User user, @NotNull UIText pageText) {
        if (!AbstractServerConfig.getInstance().isSendingEmailActivated()) {
            throw new IllegalUserActionException(buildNewUserMessage(user, UserActionErrorMessage.SMTP_CONFIG_NO_EMAIL_CONFIG_ERROR));
        }

        DefaultMailRecipient recipient = new DefaultMailRecipient(
            user.getContactDetailsDelegate().getEMail(),
            user.getName().stringValue());
        // UserModelHolder.current() must be set, otherwise requireNonNull throws
        // NullPointerException.
        String unencryptedInitialPassword = UserUtil.generateRandomPassword(Objects.requireNonNull(UserModelHolder.current())
                                                                                   .getUserModel()
                                                                                   .getPasswordSecurity()
                                                                                   .createAsConfiguration());

        final SaltedPasswordHash encryptedPassword;
        try {
            encryptedPassword = PasswordEncryption.encrypt(unencryptedInitialPassword);
        } catch (WrongCharacterException wrongCharacterException) {
            throw new IllegalUserActionException(wrongCharacterException);
        }

        MediaDocumentMessage message = createPasswordMessage(user, pageText, recipient, unencryptedInitialPassword);

        AbstractServerConfig.getInstance().sendEmailWithResponseHandling(
            user.getContactDetailsDelegate().getEMail(),
            user.buildDataFormatContext(),
            message,
            () -> buildErrorMessage(user, UserActionErrorMessage.SMTP_CONFIG_INVALID_NO_EMAIL_SENT_ERROR, UIText.DE("Bitte wenden Sie sich an Ihren Administrator!")));
        return encryptedPassword;
    }

    /**
     * Generates a new random password, which complies with the given security configuration of the user module entity
     * @param passwordSecurity Security configuration object
     * @return String containing the created password
     */
    @NotNull
    public static String generateRandomPassword(@NotNull PasswordSecurityConfiguration passwordSecurity) {
        // With a policy minimum of 8 the password has 10 characters; with a minimum of 14 it has
        // 14; it grows further if the policy lists more categories than that.
        return generateRandomPassword(passwordLength, passwordSecurity);
    }

    /**
     * Generates a new random password, which contains at least the given number of characters
     * and complies with the given security configuration of the user module entity
     * @param minimumLength Minimum number of characters of the resulting password
     * @param passwordSecurity Security configuration object
     * @return String containing the created password
     */
    @NotNull
    public static String generateRandomPassword(int minimumLength, @NotNull PasswordSecurityConfiguration passwordSecurity) {
        // Characters for required categories come first and count toward the length, so the final
        // length is the largest of minimumLength, the policy minimum and the number of listed
        // categories.
        List<Character> characterPool = buildCharacterPool(passwordSecurity);
        return generatePassword(Math.max(minimumLength,  passwordSecurity.getMinimumSize()), characterPool);
    }

    /**
     * Generates a new random String of at least 15 characters from the given character pool
     * @param characterPool Character pool used to generate the random String
     * @return String containing the created random String
     */
    public static String generateRandomString(@NotNull List<Character> characterPool) {
        // Every pool character appears exactly once in the result, and any padding up to 15 is
        // drawn from the four fixed sets, not from the pool; a pool of 20 characters gives a
        // 20-character result.
        return generatePassword(randomStringLength, characterPool);
    }

    @NotNull
    static String generateRandomDigits(int length) {
        SecureRandom random = new SecureRandom();

        StringBuilder builder = new StringBuilder(length);
        for(int i=0; i<length; i++) {
            builder.append(random.nextInt(10));
        }
        return builder.toString();
    }

    /**
     * Adds a fixed German line about new users not being creatable, which buildErrorMessage shows
     * only for a newly created user.
     */
    static Data buildNewUserMessage(User user, UserActionErrorMessage errorKey) {
        return buildErrorMessage(user, errorKey, UIText.DE("Es können keine neuen Benutzer angelegt werden!"));
    }

    /**
     * Picks the longer template, which also names the unlock time and time zone, when the user
     * starts locked, otherwise the shorter one; all six parameters are set either way. Without a
     * model key the database name is Text.NIL. The zone is the system default zone's short name in
     * the current UI locale, while the document is built in the user's own UI locale.
     */
    private static MediaDocumentMessage createPasswordMessage(User user, @NotNull UIText pageText, DefaultMailRecipient recipient, String unencryptedInitialPassword) {
        ModelKey modelKey = DatabaseAccess.current().getModelKey();
        UIUnicodeBuilder.ParamPart<UITextBlock> emailText = UITextBlock
            .iif(user.isInitiallyLocked())
            .thenDE("Guten Tag,\n"
                + "\n"
                + "das Kennwort für den Benutzer '%1' für die Datenbank '%2' auf dem Server '%3' lautet: %4\n"
                + "\n"
                + "Das Kennwort ist gültig ab %5 (%6). Bitte ändern Sie Ihr Kennwort bei der nächsten Anmeldung!")
            .otherwise("Guten Tag,\n"
                + "\n"
                + "das Kennwort für den Benutzer '%1' für die Datenbank '%2' auf dem Server '%3' lautet: %4\n"
                + "\n"
                + "Bitte ändern Sie Ihr Kennwort bei der nächsten Anmeldung!")
            .param("%1", Name.safeValueOf(recipient.getPersonalName()))
            .param("%2", modelKey != null ? modelKey.getName() : Text.NIL)
            .param("%3", Text.safeValueOf(AbstractServerConfig.getInstance().getServerName()))
            .param("%4", Text.safeValueOf(unencryptedInitialPassword))
            .param("%5", TimeOfDay.TYPE.convert(user.getInitiallyLockedUntil()))
            .param("%6", Text.safeValueOf(ZoneOffset.systemDefault().getDisplayName(TextStyle.SHORT, UILocaleManager.getUILocale().getLocale())));
        MediaDocument document = MediaDocument.fromData(emailText.build(), user.getUILanguage().getUILocale(), false);

        return new MediaDocumentMessage(
            pageText,
            user.buildDataFormatContext(),
            document,
            recipient);
    }

    /**
     * Newly created users get the error text followed by the extra text on a second line; existing
     * users get the error text alone.
     */
    private static Data buildErrorMessage(User user, UserActionErrorMessage errorKey, UIText extraText) {
        if (DatabaseAccess.current().isNewCreated(user)) {
            return UITextBlock
                .textGlobal("%1\n%2")
                .param("%1", errorKey.get())
                .param("%2", extraText)
                .build();
        } else {
            return errorKey.get();
        }
    }

    /**
     * Adds one random character per listed category, so a repeated category yields several
     * characters of that kind, and an empty list yields an empty pool.
     */
    private static List<Character> buildCharacterPool(@NotNull PasswordSecurityConfiguration passwordSecurity) {
        List<Character> characterPool = new ArrayList<>();
        for (CharacterCategory category : passwordSecurity.getCharacterCategories()) {
            if (category.equals(CharacterCategory.UPPER_CASE)) {
                characterPool.add(randomCharFrom(upperCaseChars));
            }
            else if (category.equals(CharacterCategory.LOWER_CASE)) {
                characterPool.add(randomCharFrom(lowerCaseChars));
            }
            else if (category.equals(CharacterCategory.DIGIT)) {
                characterPool.add(randomCharFrom(digitChars));
            }
            else {
                characterPool.add(randomCharFrom(specialChars));
            }
        }
        return characterPool;
    }

    /**
     * Creates random String of at least the given length, consists of characters from given character pool.
     * @param length Minimum length of the created String
     * @param characterPool List of characters, from which the String is built
     * @return String containing the created password.
     */
    private static String generatePassword(int length, @NotNull List<Character> characterPool) {
        // Works on a copy, leaving the caller's pool untouched; each padding character first picks
        // one of the four sets with equal chance, then a character from that set.
        List<Character> list = new ArrayList<>(characterPool);
        SecureRandom random = new SecureRandom();

        // Make List as long as the output String shall be
        int i = list.size();
        while(i < length) {
            switch (random.nextInt(4)) {
                case 0 :
                    list.add(randomCharFrom(upperCaseChars));
                    break;
                case 1 :
                    list.add(randomCharFrom(lowerCaseChars));
                    break;
                case 2 :
                    list.add(randomCharFrom(digitChars));
                    break;
                default :
                    list.add(randomCharFrom(specialChars));
                    break;
            }
            i++;
        }

        // Randomly pick characters from the character list to create the output String
        StringBuilder builder = new StringBuilder(list.size());
        // Removing a random remaining element each round shuffles the list, so the result length
        // is the larger of length and the pool size. Example: pool [A, 7] with length 4 gets two
        // padding characters, then all four are emitted in random order.
        while(list.size() > 0) {
            builder.append(list.remove(random.nextInt(list.size())));
        }

        return builder.toString();
    }

    /**
     * The string must be non-empty, since nextInt(0) throws IllegalArgumentException; a new
     * SecureRandom is created on each call.
     */
    private static char randomCharFrom(@NotNull String characterPool) {
        SecureRandom random = new SecureRandom();
        int idx = random.nextInt(characterPool.length());
        return characterPool.charAt(idx);
    }
}
