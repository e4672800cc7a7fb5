/*
 * Keeps per-user login metadata as a persistent object: a confirmation code with its set time, the
 * last login time, a password expiry, a login lock and a locking delegate. The confirmation code,
 * its set time, the last login time and the password expiry are read and written only through the
 * change manager of Transaction.current(), so those accessors must run inside a transaction. The
 * lock, the delegate and the user oid are assigned directly. Every constructor except the two
 * persistence ones first writes the static defaults, then overwrites them from XML or from
 * arguments. getLnElement and initByXmlElement use the same attribute names, and the _ln_ methods
 * expose the fields by indexes 0 to 6.
 */
package com.calnolio.user.metadata.eventsource.usermetadata;

import com.calnolio.changeevent.database.model.ChangeEventOwner;

import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.time.point.UTC;
import ln.base_data.time.point.UTC_MS;
import ln.base_encode.Encodings;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public final class UserMetaData extends DefaultPersistentObject implements ChangeEventOwner, DefaultObjectGraphMember {

    /**
     * Defaults written by every seeding constructor before any overwrite; because the code default
     * is null, a fresh object gets no confirmationCode attribute in getLnElement.
     */
    static String defaultConfirmationCode = null;
    static UTC defaultPasswordInvalidAfter = UTC.NIL;
    static UTC defaultLastLoginTime = UTC.NIL;

    @Nullable
    private String confirmationCode;
    /**
     * Set to 0 by the constructors unless lastSetTime is given, and to Long.MIN_VALUE by
     * clearConfirmationCode.
     */
    private long confirmationCodeLastSetTime;
    @NotNull
    private LoginLock loginLock;
    @NotNull
    private UTC lastLoginTime;
    @NotNull
    private UTC passwordInvalidAfter;
    @NotNull
    private UserLockingDelegate lockingDelegate;
    /**
     * Returned as the object id, so it identifies this owner to change events.
     */
    private long userOid;

    /**
     * Order matters: the lock exists before initByXmlElement fills it, and the delegate is built
     * from the same element because initByXmlElement never reads delegate content.
     */
    public UserMetaData(long userOid, @NotNull LNElement element) {
        Transaction transaction = Transaction.current();
        writeField(defaultConfirmationCode, confirmationCodeIndex, transaction);
        writeField(Long.valueOf(0L), confirmationCodeLastSetTimeIndex, transaction);
        loginLock = new LoginLock();
        writeField(defaultLastLoginTime, lastLoginTimeIndex, transaction);
        writeField(defaultPasswordInvalidAfter, passwordInvalidAfterIndex, transaction);
        this.userOid = userOid;
        lockingDelegate = new UserLockingDelegate(this, element);
        initByXmlElement(element);
    }

    /**
     * The factory receives this object after userOid and loginLock are set but before the given
     * code and time replace the defaults.
     */
    UserMetaData(long userOid, @NotNull Function<UserMetaData, UserLockingDelegate> lockingDelegateFactory, @Nullable String confirmationCode, long lastSetTime) {
        Transaction transaction = Transaction.current();
        writeField(defaultConfirmationCode, confirmationCodeIndex, transaction);
        writeField(Long.valueOf(0L), confirmationCodeLastSetTimeIndex, transaction);
        loginLock = new LoginLock();
        writeField(defaultLastLoginTime, lastLoginTimeIndex, transaction);
        writeField(defaultPasswordInvalidAfter, passwordInvalidAfterIndex, transaction);
        this.userOid = userOid;
        lockingDelegate = lockingDelegateFactory.apply(this);
        writeField(confirmationCode, confirmationCodeIndex, transaction);
        writeField(Long.valueOf(lastSetTime), confirmationCodeLastSetTimeIndex, transaction);
    }

    /**
     * Builds a fresh record whose delegate is locked until the given time; the code stays at its
     * default with set time 0.
     */
    UserMetaData(long userOid, @NotNull UTC initiallyLockedUntil) {
        Transaction transaction = Transaction.current();
        writeField(defaultConfirmationCode, confirmationCodeIndex, transaction);
        writeField(Long.valueOf(0L), confirmationCodeLastSetTimeIndex, transaction);
        loginLock = new LoginLock();
        writeField(defaultLastLoginTime, lastLoginTimeIndex, transaction);
        writeField(defaultPasswordInvalidAfter, passwordInvalidAfterIndex, transaction);
        this.userOid = userOid;
        lockingDelegate = new UserLockingDelegate(this, initiallyLockedUntil);
    }

    public final short getChangeEventCategoryID() {
        // Every instance reports the same category; getObjectID tells instances apart.
        return 12;
    }

    public long getObjectID() {
        return userOid;
    }

    public LNElement getLnElement(String elementName) {
        Transaction transaction = Transaction.current();
        LNElement element = new LNElement(elementName);
        // The attribute is omitted for a null code; initByXmlElement reads a missing attribute
        // back as null, so null survives a round trip.
        if (readField(confirmationCodeIndex, transaction) != null) {
            element.setAttribute(
                    "confirmationCode",
                    XMLUtil.toString((String) readField(confirmationCodeIndex, transaction)));
        }
        // Written every time, including Long.MIN_VALUE after a clear.
        element.setAttribute(
                "confirmationCodeLastSetTime",
                XMLUtil.toString(((Long) readField(confirmationCodeLastSetTimeIndex, transaction)).longValue()));
        // Written with Encodings.encodeToXML, which initByXmlElement reverses with decodeFromXML
        // under the same attribute name.
        element.setAttribute("lastLoginTimeInUTC", Encodings.encodeToXML((UTC) readField(lastLoginTimeIndex, transaction)));
        element.setAttribute("passwordInvalidAfter", Encodings.encodeToXML((UTC) readField(passwordInvalidAfterIndex, transaction)));
        // Child name must stay "LoginLock", the name initByXmlElement looks up.
        element.addChild(loginLock.toXml("LoginLock"));

        // Delegate content is written here but read back only by the UserLockingDelegate
        // constructor in the XML constructor.
        lockingDelegate.addToXml(element);
        return element;
    }

    public void initByXmlElement(LNElement element) {
        Transaction transaction = Transaction.current();
        // The null default turns a missing attribute into a cleared code.
        writeField(XMLUtil.getString(element, "confirmationCode", null), confirmationCodeIndex, transaction);
        writeField(Long.valueOf(XMLUtil.getLong(
                element, "confirmationCodeLastSetTime")), confirmationCodeLastSetTimeIndex, transaction);
        writeField((UTC) Encodings.decodeFromXML(XMLUtil.getString(element, "lastLoginTimeInUTC")), lastLoginTimeIndex, transaction);
        writeField((UTC) Encodings.decodeFromXML(
                XMLUtil.getString(element, "passwordInvalidAfter")), passwordInvalidAfterIndex, transaction);
        // Loads into the existing lock instead of replacing it, so anyone holding getLoginLock()
        // sees the new state.
        loginLock.fromXml(element.getChild("LoginLock"));
    }

    @NotNull
    UTC getPasswordInvalidAfter() {
        Transaction transaction = Transaction.current();
        return (UTC) readField(passwordInvalidAfterIndex, transaction);
    }

    void setPasswordInvalidAfter(@NotNull UTC utc) {
        Transaction transaction = Transaction.current();
        writeField(utc, passwordInvalidAfterIndex, transaction);
    }

    void clearConfirmationCode() {
        Transaction transaction = Transaction.current();
        writeField(null, confirmationCodeIndex, transaction);
        // Long.MIN_VALUE marks a cleared code and is distinct from the 0 written by the
        // constructors.
        writeField(Long.valueOf(Long.MIN_VALUE), confirmationCodeLastSetTimeIndex, transaction);
    }

    /**
     * @param confirmationCode
     *            confirmation code
     * @param lastSetTime
     *            the last set time of the confirmation code
     */
    void setConfirmationCode(@Nullable String confirmationCode, long lastSetTime) {
        Transaction transaction = Transaction.current();
        writeField(confirmationCode, confirmationCodeIndex, transaction);
        writeField(Long.valueOf(lastSetTime), confirmationCodeLastSetTimeIndex, transaction);
    }

    /**
     * @return confirmation code
     */
    @Nullable
    String getConfirmationCode() {
        Transaction transaction = Transaction.current();
        return (String) readField(confirmationCodeIndex, transaction);
    }

    /**
     * @return last set time of the confirmation code
     */
    long getConfirmationCodeLastSetTime() {
        Transaction transaction = Transaction.current();
        // Unboxing works because every write to this index passes a Long.
        return (Long) readField(confirmationCodeLastSetTimeIndex, transaction);
    }

    /**
     * @param utc
     *            last login time
     */
    void setLastLoginTime(@NotNull UTC utc) {
        Transaction transaction = Transaction.current();
        writeField(utc, lastLoginTimeIndex, transaction);
    }

    /**
     * @return last login time
     */
    @NotNull
    UTC getLastLoginTime() {
        Transaction transaction = Transaction.current();
        return (UTC) readField(lastLoginTimeIndex, transaction);
    }

    /**
     * @return login lock for this user's account
     */
    @NotNull
    LoginLock getLoginLock() {
        // Read directly, not through the change manager, unlike the scalar fields.
        return loginLock;
    }

    @NotNull
    UserLockingDelegate getLockingDelegate() {
        return lockingDelegate;
    }

    /**
     * Passes the login to the login lock and resets the password expiry to {@link UTC#NIL}.
     */
    void registerSuccessfulLogin(String clientName, UTC_MS loginTime) {
        // lastLoginTime is not changed here; callers set it separately with setLastLoginTime.
        Transaction transaction = Transaction.current();
        loginLock.registerSuccessfulLogin(clientName, loginTime);
        writeField(UTC.NIL, passwordInvalidAfterIndex, transaction);
    }

    // field indexes used with the change manager
    private static int confirmationCodeIndex = 0;
    /**
     * These indexes must match the switch cases in the _ln_ methods and the order the change
     * manager uses.
     */
    private static int confirmationCodeLastSetTimeIndex = 1;
    private static int loginLockIndex = 2;
    private static int lastLoginTimeIndex = 3;
    private static int passwordInvalidAfterIndex = 4;
    private static int lockingDelegateIndex = 5;
    private static int userOidIndex = 6;
    /**
     * Seven fields, indexes 0 to 6, with no superclass offset added.
     */
    private static int fieldCountIndex = 7;

    // Sets the field at index <code>index</code> to <code>value</code>.
    public void _ln_setFieldValue(int index, Object value) {
        // Assigns the raw field, bypassing the change manager; cases 1 and 6 unbox, so a null or
        // non-Long value throws, and any index outside 0 to 6 throws IllegalStateException.
        switch (index) {
            case 0:
                confirmationCode = (String) value;
                return;
            case 1:
                confirmationCodeLastSetTime = (long) value;
                return;
            case 2:
                loginLock = (LoginLock) value;
                return;
            case 3:
                lastLoginTime = (UTC) value;
                return;
            case 4:
                passwordInvalidAfter = (UTC) value;
                return;
            case 5:
                lockingDelegate = (UserLockingDelegate) value;
                return;
            case 6:
                userOid = (long) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * The long fields are returned boxed as Long.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return confirmationCode;
            case 1:
                return confirmationCodeLastSetTime;
            case 2:
                return loginLock;
            case 3:
                return lastLoginTime;
            case 4:
                return passwordInvalidAfter;
            case 5:
                return lockingDelegate;
            case 6:
                return userOid;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * These are Java field names, not XML attribute names; for example index 3 is "lastLoginTime"
     * here but "lastLoginTimeInUTC" in XML.
     */
    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "confirmationCode";
            case 1:
                return "confirmationCodeLastSetTime";
            case 2:
                return "loginLock";
            case 3:
                return "lastLoginTime";
            case 4:
                return "passwordInvalidAfter";
            case 5:
                return "lockingDelegate";
            case 6:
                return "userOid";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return fieldCountIndex;
    }

    /**
     * Every index reports false, so none of these seven fields goes through the swap accessors
     * below.
     */
    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return false;
            case 5:
                return false;
            case 6:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object readField(int index, Transaction txn) {
        // Index is passed unchanged (offset 0), so callers use the same numbering as
        // _ln_getFieldValue.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
    }

    private void writeField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
    }

    private Object readSwapField(int index, Transaction txn) {
        // Swap slots come after the superclass's fields: if the superclass reports 3, swap index 0
        // maps to slot 3.
        int offset = super._ln_getFieldCount();
        return txn.readSwapData(this, index + offset);
    }

    private void writeSwapField(Object value, int index, Transaction txn) {
        int offset = super._ln_getFieldCount();
        // The value must be a Data, or the cast throws ClassCastException.
        txn.writeSwapData(this, index + offset, (Data) value);
    }

    /**
     * Skips the default seeding and leaves initialisation to the superclass constructor with the
     * log element.
     */
    public UserMetaData(LogConstructorElement el) {
        super(el);
    }

    /**
     * Like the log constructor, it leaves all initialisation to the superclass with the snapshot
     * element.
     */
    public UserMetaData(InstanceConstructorElement el) {
        super(el);
    }
}
