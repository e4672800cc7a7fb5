/*
 * Holds the persistent password rules (length, character categories, periodic change, reuse
 * history, login-data email and validity durations) and a fixed table of delays after failed
 * logins. Each rule lives in an indexed slot: public methods read and write it with
 * readField/writeField through the current transaction's change manager, and the _ln_ methods map
 * the same indices 0 to 12 to the Java fields and their names. updateBy checks edit permission,
 * normalises and writes an incoming PasswordSecurityConfiguration and reports whether some rules
 * changed; createAsConfiguration builds the reverse. getXMLElement and the XML constructor convert
 * the rules to and from an element with matching attribute names.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.user.server.AbstractServerConfig;
import com.calnolio.user.shared.datamodel.CharacterCategory;
import com.calnolio.user.shared.datamodel.PasswordSecurityConfiguration;
import com.calnolio.user.shared.datamodel.PeriodicityType;


import ln.base_data.Data;
import ln.base_data.time.period.TimeMS;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@Persistent
public class PasswordSecurity extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * Delay per failed attempt count, where entry n-1 belongs to attempt n;
     * getLoginDelayForFailedAttempts reuses the last entry for every count past the table.
     */
    private static TimeMS[] loginDelays = new TimeMS[]{
            TimeMS.valueOf(3000L), // after the first failed attempt
            TimeMS.valueOf(10000L), // after the second failed attempt
            TimeMS.valueOf(30000L), // after the third failed attempt
            TimeMS.valueOf(30000L), // after the fourth failed attempt
            TimeMS.valueOf(30000L), // after the fifth failed attempt
            TimeMS.valueOf(0, 10, 0, 0) // after the sixth failed attempt
    };

    /**
     * Backing fields for the indexed slots; the public methods do not touch them directly except
     * characterCategories, which is read and changed in place as a list.
     */
    private int minimumSize;
    private PersistentList<CharacterCategory> characterCategories;
    private boolean useAllCharacterCategories;
    private int numberOfCharacterCategoriesToUse;
    private boolean namePartsNotAllowed;
    private boolean changePasswordPeriodically;
    private PeriodicityType periodicityBase;
    private int interval;
    private boolean passwordReuseNotAllowed;
    private int numberOfOldPasswordsToSave;
    private boolean sendLoginDataAsEMail;
    private int forgotLoginDataConfirmationCodeValidDuration;
    private int createNewUserLoginDataValidDuration;
    
    /**
     * Slot index of each field; each value must match the case of the same field in
     * _ln_getFieldValue, _ln_setFieldValue, _ln_getFieldName and _ln_isSwappedField, so a new
     * field needs all four switches, a new constant and a larger fieldCount.
     */
    private static int minimumSizeIndex = 0;
    private static int characterCategoriesIndex = 1;
    private static int useAllCharacterCategoriesIndex = 2;
    private static int numberOfCharacterCategoriesToUseIndex = 3;
    private static int namePartsNotAllowedIndex = 4;
    private static int changePasswordPeriodicallyIndex = 5;
    private static int periodicityBaseIndex = 6;
    private static int intervalIndex = 7;
    private static int passwordReuseNotAllowedIndex = 8;
    private static int numberOfOldPasswordsToSaveIndex = 9;
    private static int sendLoginDataAsEMailIndex = 10;
    private static int forgotLoginDataConfirmationCodeValidDurationIndex = 11;
    private static int createNewUserLoginDataValidDurationIndex = 12;

    /**
     * Number of slots, one more than the highest index constant.
     */
    private static int fieldCount = 13;


    /**
     * Writes the defaults for a new object in the current transaction: minimum size 3, all
     * categories required, monthly base with interval 1, no reuse history, confirmation duration
     * 60 and new-user duration 24; the category list starts empty.
     */
    public PasswordSecurity() {
        Transaction transaction = Transaction.current();
        // The list is created before any slot is written and is not written through writeField.
        characterCategories = new PersistentArrayList<CharacterCategory>();
        writeField( 3, minimumSizeIndex, transaction );
        writeField( true, useAllCharacterCategoriesIndex, transaction );
        writeField( 1, numberOfCharacterCategoriesToUseIndex, transaction );
        writeField( false, namePartsNotAllowedIndex, transaction );
        writeField( false, changePasswordPeriodicallyIndex, transaction );
        writeField( PeriodicityType.MONTH, periodicityBaseIndex, transaction );
        writeField( 1, intervalIndex, transaction );
        writeField( false, passwordReuseNotAllowedIndex, transaction );
        writeField( 0, numberOfOldPasswordsToSaveIndex, transaction );
        writeField( false, sendLoginDataAsEMailIndex, transaction );
        writeField( 60, forgotLoginDataConfirmationCodeValidDurationIndex, transaction );
        writeField( 24, createNewUserLoginDataValidDurationIndex, transaction );
    }

    /**
     * Builds the rules from an element written by getXMLElement; the category list must exist
     * first because readFromXMLElement appends to it.
     */
    public PasswordSecurity( LNElement element ) {
        characterCategories = new PersistentArrayList<CharacterCategory>();
        readFromXMLElement( element );
    }
    
    /**
     * Looks up the delay for a count of failed attempts: counts below the table length read entry
     * count-1, larger counts get the last entry; for example 2 returns the 10000 ms entry and 9
     * returns the sixth entry.
     */
    public static TimeMS getLoginDelayForFailedAttempts( int failedLoginAttempts ) {
        try {
            if ( failedLoginAttempts < loginDelays.length ) {
                return loginDelays[failedLoginAttempts - 1];
            }
        } catch ( IllegalUserActionException iuae ) {
            throw unwrapUserActionException( iuae );
        }
        // Reached for counts equal to or above the table length, so the delay stops growing after
        // the sixth attempt.
        return loginDelays[loginDelays.length - 1];
    }

    /**
     * Reads every slot in the current transaction and packs the values, the category list and the
     * server-wide email-sending flag into a new configuration object; the order of arguments must
     * match the configuration constructor.
     */
    public PasswordSecurityConfiguration createAsConfiguration() {
        Transaction transaction = Transaction.current();
        return new PasswordSecurityConfiguration( ( ( Integer ) readField( minimumSizeIndex, transaction ) ).intValue(), characterCategories,
                ( ( Boolean ) readField( useAllCharacterCategoriesIndex, transaction ) ).booleanValue(),
                ( ( Integer ) readField( numberOfCharacterCategoriesToUseIndex, transaction ) ).intValue(),
                ( ( Boolean ) readField( namePartsNotAllowedIndex, transaction ) ).booleanValue(),
                ( ( Boolean ) readField( changePasswordPeriodicallyIndex, transaction ) ).booleanValue(),
                ( PeriodicityType ) readField( periodicityBaseIndex, transaction ),
                ( ( Integer ) readField( intervalIndex, transaction ) ).intValue(),
                ( ( Boolean ) readField( passwordReuseNotAllowedIndex, transaction ) ).booleanValue(),
                ( ( Integer ) readField( numberOfOldPasswordsToSaveIndex, transaction ) ).intValue(),
                ( ( Boolean ) readField( sendLoginDataAsEMailIndex, transaction ) ).booleanValue(),
                ( ( Integer ) readField( forgotLoginDataConfirmationCodeValidDurationIndex, transaction ) ).intValue(),
                ( ( Integer ) readField( createNewUserLoginDataValidDurationIndex, transaction ) ).intValue(),
                AbstractServerConfig.getInstance().isSendingEmailActivated() );
    }

    /**
     * Copies a configuration into the slots of the current transaction, returning true only when
     * minimum size, the category set, the all-categories flag, the categories-to-use count or the
     * name-parts flag ends up different; the periodic-change, reuse, email and duration values are
     * written but never change the result.
     */
    public boolean updateBy( @NotNull final PasswordSecurityConfiguration configuration ) {
        Transaction transaction = Transaction.current();
        try {
            // The permission check runs before any write, so a refused caller leaves every slot
            // unchanged.
            if ( !com.calnolio.permission.SecurityManager.current().canEditPasswordSecurity() ) {
                throw new IllegalUserActionException( UserActionErrorMessage.CHANGE_PASSWORD_SECURITY_ERROR );
            }
        } catch ( IllegalUserActionException iuae ) {
            throw unwrapUserActionException( iuae );
        }

        boolean hasPasswordSecurityChanged = false;

        // check corner cases
        int oldMinimumSize = ( ( Integer ) readField( minimumSizeIndex, transaction ) ).intValue();

        try {
            // Sizes of 2 or below are raised to 3, the same as the default; for example 0 stores 3
            // and 8 stores 8.
            if ( configuration.getMinimumSize() > 2 ) {
                writeField( configuration.getMinimumSize(), minimumSizeIndex, transaction );
            } else {
                writeField( 3, minimumSizeIndex, transaction );
            }
        } catch ( IllegalUserActionException iuae ) {
            throw unwrapUserActionException( iuae );
        }
        // Compares against the stored value after clamping, so a request of 1 over a stored 3
        // counts as no change.
        if ( oldMinimumSize != ( ( Integer ) readField( minimumSizeIndex, transaction ) ).intValue() ) {
            hasPasswordSecurityChanged = true;
        }
        try {
            // Two-way containsAll treats the lists as sets, so order and duplicates are ignored:
            // [A, B] against [B, A, A] counts as unchanged.
            if ( !characterCategories.containsAll( configuration.getCharacterCategories() )
                    || !configuration.getCharacterCategories().containsAll( characterCategories ) ) {
                hasPasswordSecurityChanged = true;
            }
        } catch ( IllegalUserActionException iuae ) {
            throw unwrapUserActionException( iuae );
        }
        // The list is still replaced in place, so the stored order and any duplicates follow the
        // configuration even when no change was reported.
        characterCategories.clear();
        characterCategories.addAll( configuration.getCharacterCategories() );

        // The flag is compared before it is overwritten on the next line; swapping the two would
        // always report no change.
        if ( ( ( Boolean ) readField( useAllCharacterCategoriesIndex, transaction ) ).booleanValue() != configuration.isUseAllCharacterCategories() ) {
            hasPasswordSecurityChanged = true;
        }
        writeField( configuration.isUseAllCharacterCategories(), useAllCharacterCategoriesIndex, transaction );

        int oldNumberOfCharacterCategoriesToUse = ( ( Integer ) readField( numberOfCharacterCategoriesToUseIndex, transaction ) ).intValue();
        try {
            // When all categories are required the count is stored as 1 whatever the configuration
            // says; for example all-categories with a count of 3 stores 1, and the change check
            // compares this normalised value.
            writeField( ( configuration.isUseAllCharacterCategories() ? 1 : configuration.getNumberOfCharacterCategoriesToUse() ), numberOfCharacterCategoriesToUseIndex,
                    transaction );
        } catch ( IllegalUserActionException iuae ) {
            throw unwrapUserActionException( iuae );
        }
        if ( oldNumberOfCharacterCategoriesToUse != ( ( Integer ) readField( numberOfCharacterCategoriesToUseIndex, transaction ) ).intValue() ) {
            hasPasswordSecurityChanged = true;
        }

        // Compared before the write below for the same reason as the all-categories flag.
        if ( ( ( Boolean ) readField( namePartsNotAllowedIndex, transaction ) ).booleanValue() != configuration.isNamePartsNotAllowed() ) {
            hasPasswordSecurityChanged = true;
        }
        try {
            writeField( configuration.isNamePartsNotAllowed(), namePartsNotAllowedIndex, transaction );

            writeField( configuration.isChangePasswordPeriodically(), changePasswordPeriodicallyIndex, transaction );
            // When periodic change is off, base and interval are reset to the defaults MONTH and
            // 1, so values sent with the switch off are dropped.
            writeField( ( configuration.isChangePasswordPeriodically() ? configuration.getPeriodicityBase() : PeriodicityType.MONTH ), periodicityBaseIndex, transaction );
            writeField( ( configuration.isChangePasswordPeriodically() ? configuration.getInterval() : 1 ), intervalIndex, transaction );

            writeField( configuration.isPasswordReuseNotAllowed(), passwordReuseNotAllowedIndex, transaction );
            // With reuse allowed the history size is forced to 0, matching the default.
            writeField( ( configuration.isPasswordReuseNotAllowed() ? configuration.getNumberOfOldPasswordsToSave() : 0 ), numberOfOldPasswordsToSaveIndex, transaction );
        } catch ( IllegalUserActionException iuae ) {
            throw unwrapUserActionException( iuae );
        }

        // These three values are written unchanged, with no range check or normalisation.
        writeField( configuration.isSendLoginDataAsEMail(), sendLoginDataAsEMailIndex, transaction );
        writeField( configuration.getForgotLoginDataConfirmationCodeValidDuration(), forgotLoginDataConfirmationCodeValidDurationIndex, transaction );
        writeField( configuration.getCreateNewUserLoginDataValidDuration(), createNewUserLoginDataValidDurationIndex, transaction );

        return hasPasswordSecurityChanged;
    }

    /**
     * The getters below each read one slot from the current transaction, so they see uncommitted
     * writes made earlier in the same transaction.
     */
    public boolean isPasswordReuseNotAllowed() {
        Transaction transaction = Transaction.current();
        return ( ( Boolean ) readField( passwordReuseNotAllowedIndex, transaction ) ).booleanValue();
    }

    public int getNumberOfOldPasswordsToSave() {
        Transaction transaction = Transaction.current();
        return ( ( Integer ) readField( numberOfOldPasswordsToSaveIndex, transaction ) ).intValue();
    }

    public boolean isChangePasswordPeriodically() {
        Transaction transaction = Transaction.current();
        return ( ( Boolean ) readField( changePasswordPeriodicallyIndex, transaction ) ).booleanValue();
    }

    public PeriodicityType getPeriodicityBase() {
        Transaction transaction = Transaction.current();
        return ( PeriodicityType ) readField( periodicityBaseIndex, transaction );
    }

    public int getInterval() {
        Transaction transaction = Transaction.current();
        return ( ( Integer ) readField( intervalIndex, transaction ) ).intValue();
    }

    public boolean isSendLoginDataAsEMail() {
        Transaction transaction = Transaction.current();
        return ( ( Boolean ) readField( sendLoginDataAsEMailIndex, transaction ) ).booleanValue();
    }

    /**
     * Returns the createNewUserLoginDataValidDuration slot.
     */
    public int getAcceptLoginDataInHours() {
        Transaction transaction = Transaction.current();
        return ( ( Integer ) readField( createNewUserLoginDataValidDurationIndex, transaction ) ).intValue();
    }

    /**
     * Writes each scalar slot as an attribute named like the field, with the periodicity stored by
     * enum name; readFromXMLElement reads the same names, so renaming one side breaks the round
     * trip.
     */
    public LNElement getXMLElement( String tagName ) {
        Transaction transaction = Transaction.current();
        LNElement securityElement = new LNElement( tagName );
        securityElement.setAttribute( "minimumSize", XMLUtil.toString( ( ( Integer ) readField( PasswordSecurity.minimumSizeIndex, transaction ) ).intValue() ) );
        securityElement.setAttribute( "useAllCharacterCategories", XMLUtil.toString( ( ( Boolean ) readField( useAllCharacterCategoriesIndex, transaction ) ).booleanValue() ) );
        securityElement.setAttribute( "numberOfCharacterCategoriesToUse",
                XMLUtil.toString( ( ( Integer ) readField( numberOfCharacterCategoriesToUseIndex, transaction ) ).intValue() ) );
        securityElement.setAttribute( "namePartsNotAllowed", XMLUtil.toString( ( ( Boolean ) readField( namePartsNotAllowedIndex, transaction ) ).booleanValue() ) );
        securityElement.setAttribute( "changePasswordPeriodically", XMLUtil.toString( ( ( Boolean ) readField( changePasswordPeriodicallyIndex, transaction ) ).booleanValue() ) );
        securityElement.setAttribute( "periodicityBase", XMLUtil.toString( ( ( PeriodicityType ) readField( periodicityBaseIndex, transaction ) ).name() ) );
        securityElement.setAttribute( "interval", XMLUtil.toString( ( ( Integer ) readField( intervalIndex, transaction ) ).intValue() ) );
        securityElement.setAttribute( "passwordReuseNotAllowed", XMLUtil.toString( ( ( Boolean ) readField( passwordReuseNotAllowedIndex, transaction ) ).booleanValue() ) );
        securityElement.setAttribute( "numberOfOldPasswordsToSave", XMLUtil.toString( ( ( Integer ) readField( numberOfOldPasswordsToSaveIndex, transaction ) ).intValue() ) );
        // Each category becomes a CharacterCategory child holding its enum name, in list order,
        // duplicates included.
        for ( CharacterCategory characterCategory : characterCategories ) {
            LNElement characterCategoryElement = new LNElement( "CharacterCategory" );
            characterCategoryElement.setAttribute( "category", XMLUtil.toString( characterCategory.name() ) );
            securityElement.addChild( characterCategoryElement );
        }

        securityElement.setAttribute( "sendLoginDataAsEMail", XMLUtil.toString( ( ( Boolean ) readField( sendLoginDataAsEMailIndex, transaction ) ).booleanValue() ) );
        securityElement.setAttribute( "forgotLoginDataConfirmationCodeValidDuration",
                XMLUtil.toString( ( ( Integer ) readField( forgotLoginDataConfirmationCodeValidDurationIndex, transaction ) ).intValue() ) );
        securityElement.setAttribute( "createNewUserLoginDataValidDuration",
                XMLUtil.toString( ( ( Integer ) readField( createNewUserLoginDataValidDurationIndex, transaction ) ).intValue() ) );
        return securityElement;
    }

    /**
     * Writes every slot from the element's attributes; the flags, periodicity base and the two
     * durations fall back to defaults (false or true, MONTH, 60, 24) when absent, while the four
     * integer reads without a default take whatever XMLUtil.getInteger gives for a missing
     * attribute.
     */
    private void readFromXMLElement( LNElement element ) {
        Transaction transaction = Transaction.current();
        writeField( XMLUtil.getInteger( element, "minimumSize" ), minimumSizeIndex, transaction );
        writeField( XMLUtil.getBoolean( element, "useAllCharacterCategories", true ), useAllCharacterCategoriesIndex, transaction );
        writeField( XMLUtil.getInteger( element, "numberOfCharacterCategoriesToUse" ), numberOfCharacterCategoriesToUseIndex, transaction );
        writeField( XMLUtil.getBoolean( element, "namePartsNotAllowed", false ), namePartsNotAllowedIndex, transaction );
        writeField( XMLUtil.getBoolean( element, "changePasswordPeriodically", false ), changePasswordPeriodicallyIndex, transaction );
        // Enum valueOf throws IllegalArgumentException for a name that is not a PeriodicityType
        // constant; the same holds for the category names below.
        writeField( PeriodicityType.valueOf( XMLUtil.getString( element, "periodicityBase", PeriodicityType.MONTH.name() ) ), periodicityBaseIndex, transaction );
        writeField( XMLUtil.getInteger( element, "interval" ), intervalIndex, transaction );
        writeField( XMLUtil.getBoolean( element, "passwordReuseNotAllowed", false ), passwordReuseNotAllowedIndex, transaction );
        writeField( XMLUtil.getInteger( element, "numberOfOldPasswordsToSave" ), numberOfOldPasswordsToSaveIndex, transaction );
        // Categories are appended to the existing list, which the XML constructor creates empty
        // just before calling this method.
        for ( LNElement passwordCategoryElement : element.getChildren( "CharacterCategory" ) ) {
            characterCategories.add( CharacterCategory.valueOf( XMLUtil.getString( passwordCategoryElement, "category" ) ) );
        }

        try {
            // An element holding forgotLoginDataAllowed takes that value for the email flag and
            // ignores sendLoginDataAsEMail, even if both are present.
            if ( XMLUtil.containsAttribute( element, "forgotLoginDataAllowed" ) ) {
                writeField( XMLUtil.getBoolean( element, "forgotLoginDataAllowed", false ), sendLoginDataAsEMailIndex, transaction );
            } else {
                writeField( XMLUtil.getBoolean( element, "sendLoginDataAsEMail", false ), sendLoginDataAsEMailIndex, transaction );
            }
        } catch ( IllegalUserActionException iuae ) {
            throw unwrapUserActionException( iuae );
        }

        writeField( XMLUtil.getInteger( element, "forgotLoginDataConfirmationCodeValidDuration", 60 ), forgotLoginDataConfirmationCodeValidDurationIndex, transaction );
        writeField( XMLUtil.getInteger( element, "createNewUserLoginDataValidDuration", 24 ), createNewUserLoginDataValidDurationIndex, transaction );
    }

    /**
     * Returns the backing field for a slot index, boxing primitives; indices outside 0 to 12 throw
     * IllegalStateException.
     */
    public Object _ln_getFieldValue( int fieldIndex ) {
        try {
            switch ( fieldIndex ) {
            case 0: {
                return minimumSize;
            }
            case 1: {
                return characterCategories;
            }
            case 2: {
                return useAllCharacterCategories;
            }
            case 3: {
                return numberOfCharacterCategoriesToUse;
            }
            case 4: {
                return namePartsNotAllowed;
            }
            case 5: {
                return changePasswordPeriodically;
            }
            case 6: {
                return periodicityBase;
            }
            case 7: {
                return interval;
            }
            case 8: {
                return passwordReuseNotAllowed;
            }
            case 9: {
                return numberOfOldPasswordsToSave;
            }
            case 10: {
                return sendLoginDataAsEMail;
            }
            case 11: {
                return forgotLoginDataConfirmationCodeValidDuration;
            }
            case 12: {
                return createNewUserLoginDataValidDuration;
            }
            default: {
                throw new IllegalStateException( "wrong index: " + fieldIndex );
            }
            }
        } catch ( IllegalUserActionException iuae ) {
            throw unwrapUserActionException( iuae );
        }
    }

    /**
     * Stores a value into the backing field for a slot index; a value of the wrong type throws
     * ClassCastException, and null for a primitive field throws NullPointerException on unboxing.
     */
    public void _ln_setFieldValue( int fieldIndex, Object value ) {
        try {
            switch ( fieldIndex ) {
            case 0: {
                this.minimumSize = ( ( Integer ) value ).intValue();
                return;
            }
            case 1: {
                // Unchecked cast: element types of the list are not verified here.
                this.characterCategories = ( PersistentList<CharacterCategory> ) value;
                return;
            }
            case 2: {
                this.useAllCharacterCategories = ( ( Boolean ) value ).booleanValue();
                return;
            }
            case 3: {
                this.numberOfCharacterCategoriesToUse = ( ( Integer ) value ).intValue();
                return;
            }
            case 4: {
                this.namePartsNotAllowed = ( ( Boolean ) value ).booleanValue();
                return;
            }
            case 5: {
                this.changePasswordPeriodically = ( ( Boolean ) value ).booleanValue();
                return;
            }
            case 6: {
                this.periodicityBase = ( ( PeriodicityType ) value );
                return;
            }
            case 7: {
                this.interval = ( ( Integer ) value ).intValue();
                return;
            }
            case 8: {
                this.passwordReuseNotAllowed = ( ( Boolean ) value ).booleanValue();
                return;
            }
            case 9: {
                this.numberOfOldPasswordsToSave = ( ( Integer ) value ).intValue();
                return;
            }
            case 10: {
                this.sendLoginDataAsEMail = ( ( Boolean ) value ).booleanValue();
                return;
            }
            case 11: {
                this.forgotLoginDataConfirmationCodeValidDuration = ( ( Integer ) value ).intValue();
                return;
            }
            case 12: {
                this.createNewUserLoginDataValidDuration = ( ( Integer ) value ).intValue();
                return;
            }
            default: {
                throw new IllegalStateException( "wrong index: " + fieldIndex );
            }
            }
        } catch ( IllegalUserActionException iuae ) {
            throw unwrapUserActionException( iuae );
        }
    }

    /**
     * Reports this class's own slot count, which readField and writeField use from index 0.
     */
    @Override
    public int _ln_getFieldCount() {
        return fieldCount;
    }

    /**
     * Gives the name of each slot; these strings match the XML attribute names for the scalar
     * fields.
     */
    public String _ln_getFieldName( int fieldIndex ) {
        try {
            switch ( fieldIndex ) {
            case 0: {
                return "minimumSize";
            }
            case 1: {
                return "characterCategories";
            }
            case 2: {
                return "useAllCharacterCategories";
            }
            case 3: {
                return "numberOfCharacterCategoriesToUse";
            }
            case 4: {
                return "namePartsNotAllowed";
            }
            case 5: {
                return "changePasswordPeriodically";
            }
            case 6: {
                return "periodicityBase";
            }
            case 7: {
                return "interval";
            }
            case 8: {
                return "passwordReuseNotAllowed";
            }
            case 9: {
                return "numberOfOldPasswordsToSave";
            }
            case 10: {
                return "sendLoginDataAsEMail";
            }
            case 11: {
                return "forgotLoginDataConfirmationCodeValidDuration";
            }
            case 12: {
                return "createNewUserLoginDataValidDuration";
            }
            default: {
                throw new IllegalStateException( "wrong index: " + fieldIndex );
            }
            }
        } catch ( IllegalUserActionException iuae ) {
            throw unwrapUserActionException( iuae );
        }
    }

    /**
     * Reports false for each of the 13 slots and throws IllegalStateException for any other index.
     */
    public boolean _ln_isSwappedField( int fieldIndex ) {
        try {
            switch ( fieldIndex ) {
            case 0: {
                return false;
            }
            case 1: {
                return false;
            }
            case 2: {
                return false;
            }
            case 3: {
                return false;
            }
            case 4: {
                return false;
            }
            case 5: {
                return false;
            }
            case 6: {
                return false;
            }
            case 7: {
                return false;
            }
            case 8: {
                return false;
            }
            case 9: {
                return false;
            }
            case 10: {
                return false;
            }
            case 11: {
                return false;
            }
            case 12: {
                return false;
            }
            default:
                throw new IllegalStateException( new StringBuilder().append( "wrong index: " ).append( fieldIndex ).toString() );
            }
        } catch ( IllegalUserActionException iuae ) {
            throw unwrapUserActionException( iuae );
        }
    }

    /**
     * Reads a slot through the transaction's change manager, so the value reflects writes made
     * earlier in the same transaction.
     */
    private Object readField( int fieldIndex, Transaction txn ) {
        return _ln_getChangeManager( txn ).getFieldValue( this, ( fieldIndex + 0 ), txn );
    }

    /**
     * Writes a slot through the transaction's change manager rather than the backing field,
     * keeping the change within the transaction.
     */
    private void writeField( Object value, int fieldIndex, Transaction txn ) {
        _ln_getChangeManager( txn ).setFieldValue( this, ( fieldIndex + 0 ), value, txn );
    }

    /**
     * Swap data is addressed after the superclass's field count, unlike readField and writeField,
     * which start at index 0.
     */
    private Object readSwapField( int fieldIndex, Transaction txn ) {
        return txn.readSwapData( this, ( fieldIndex + super._ln_getFieldCount() ) );
    }

    private void writeSwapField( Object value, int fieldIndex, Transaction txn ) {
        txn.writeSwapData( this, ( fieldIndex + super._ln_getFieldCount() ), ( Data ) value );
    }

    /**
     * Unlike the default and XML constructors, these two write no defaults and do not create the
     * category list; all state is handed to the superclass.
     */
    public PasswordSecurity( LogConstructorElement cons ) {
        super( cons );
    }

    public PasswordSecurity( InstanceConstructorElement cons ) {
        super( cons );
    }
    
    /**
     * Returns its argument unchanged; each caller throws the result.
     */
    private static IllegalUserActionException unwrapUserActionException(IllegalUserActionException iuae) {
        return iuae;
    }
    
}
