/*
 * Keeps a user's ten contact fields as one persistent object. Reads and writes go through the
 * current transaction's change manager, not straight to the Java fields. readField and writeField
 * address a field by its position in FIELD_NAMES, and the index constants and both _ln_ switches
 * follow that same order. Setters pass through update, which writes only a changed value and
 * reports whether it wrote. The XML constructor, writeXml and both map methods loop over
 * FIELD_NAMES, so XML attribute names and map keys equal the field names. Every accessor needs a
 * current Transaction.
 */
package com.calnolio.user.database.model;

import com.calnolio.user.shared.misc.UserKeys;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The contact details of a {@link User}.
 */
@Persistent
public class UserContactDetailsDelegate extends DefaultPersistentObject implements UserContactDetails, DefaultObjectGraphMember {

    /**
     * The position of a name here is its field index everywhere else: firstName is 0 and phone is
     * 9. The index constants and the cases in _ln_getFieldValue and _ln_setFieldValue must keep
     * this order, and the array's length is the field count.
     */
    private static final String[] FIELD_NAMES = {"firstName", "lastName", "email", "salutation", "title", "company",
            "address", "position", "department", "phone"};

    /**
     * These fields are filled only by the change manager through _ln_setFieldValue; the public
     * getters read through readField instead.
     */
    private String firstName;
    private String lastName;
    private String email;
    private String salutation;
    private String title;
    private String company;
    private String address;
    private String position;
    private String department;
    private String phone;

    /**
     * Each constant is the position of its name in FIELD_NAMES, so emailIndex 2 selects "email".
     */
    private static int firstNameIndex = 0;
    private static int lastNameIndex = 1;
    private static int emailIndex = 2;
    private static int salutationIndex = 3;
    private static int titleIndex = 4;
    private static int companyIndex = 5;
    private static int addressIndex = 6;
    private static int positionIndex = 7;
    private static int departmentIndex = 8;
    private static int phoneIndex = 9;

    UserContactDetailsDelegate() {
        Transaction transaction = Transaction.current();
        writeField("", emailIndex, transaction);
    }

    /**
     * Reads the contact details from the element "ContactDetails" below the given user element.
     */
    UserContactDetailsDelegate(LNElement userElement) {
        // Chaining to the no-argument constructor sets the email default first, so a user element
        // without ContactDetails still gets an email of "".
        this();
        LNElement element = userElement.getChild("ContactDetails");
        if (element != null) {
            Transaction transaction = Transaction.current();
            for (int index = 0; index < FIELD_NAMES.length; index++) {
                // Only attributes that are present are written. For <ContactDetails
                // firstName="Ann" email="a@x"/>, fields 0 and 2 are set, and the rest keep
                // whatever the no-argument constructor left.
                if (XMLUtil.containsAttribute(element, FIELD_NAMES[index])) {
                    writeField(XMLUtil.getString(element, FIELD_NAMES[index]), index, transaction);
                }
            }
        }
    }

    /**
     * Adds one ContactDetails child with an attribute per non-null field, named as in FIELD_NAMES.
     * This is the same shape the XML constructor reads back.
     */
    void writeXml(LNElement userElement) {
        LNElement element = new LNElement("ContactDetails");
        Transaction transaction = Transaction.current();
        for (int index = 0; index < FIELD_NAMES.length; index++) {
            String value = (String) readField(index, transaction);
            // A null field gets no attribute at all, so on reading it back that field is simply
            // not written.
            if (value != null) {
                element.setAttribute(FIELD_NAMES[index], XMLUtil.toString(value));
            }
        }
        userElement.addChild(element);
    }

    @Override
    public String getFirstName() {
        return (String) readField(firstNameIndex, Transaction.current());
    }

    @Override
    public boolean setFirstName(String newFirstName) {
        return update(newFirstName, firstNameIndex);
    }

    @Override
    public String getLastName() {
        return (String) readField(lastNameIndex, Transaction.current());
    }

    @Override
    public boolean setLastName(String newLastName) {
        return update(newLastName, lastNameIndex);
    }

    @NotNull
    @Override
    public String getEMail() {
        return (String) readField(emailIndex, Transaction.current());
    }

    @Override
    public boolean setEMail(String newEMail) {
        // Null is stored as "", which keeps the @NotNull promise of getEMail, so clearing the
        // email leaves an empty string.
        return update(newEMail == null ? "" : newEMail, emailIndex);
    }

    @Override
    public boolean setSalutation(UserKeys.DPSectionParams.Salutation newSalutation) {
        // Stores the enum constant's name, and null clears the field.
        return update(newSalutation == null ? null : newSalutation.name(), salutationIndex);
    }

    @Override
    public String getTitle() {
        return (String) readField(titleIndex, Transaction.current());
    }

    @Override
    public boolean setTitle(String newTitle) {
        return update(newTitle, titleIndex);
    }

    @Override
    public String getCompany() {
        return (String) readField(companyIndex, Transaction.current());
    }

    @Override
    public boolean setCompany(String newCompany) {
        return update(newCompany, companyIndex);
    }

    @Override
    public String getAddress() {
        return (String) readField(addressIndex, Transaction.current());
    }

    @Override
    public boolean setAddress(String newAddress) {
        return update(newAddress, addressIndex);
    }

    @Override
    public String getPosition() {
        return (String) readField(positionIndex, Transaction.current());
    }

    @Override
    public boolean setPosition(String newPosition) {
        return update(newPosition, positionIndex);
    }

    @Override
    public String getDepartment() {
        return (String) readField(departmentIndex, Transaction.current());
    }

    @Override
    public boolean setDepartment(String newDepartment) {
        return update(newDepartment, departmentIndex);
    }

    @Override
    public String getPhone() {
        return (String) readField(phoneIndex, Transaction.current());
    }

    @Override
    public boolean setPhone(String newPhoneNumber) {
        return update(newPhoneNumber, phoneIndex);
    }

    /**
     * @return the contact details by their field names
     */
    @Override
    public Map<String, Object> getContactDetailMap() {
        // A LinkedHashMap keeps the FIELD_NAMES order, and null values still get an entry, so the
        // map always has exactly ten keys.
        Map<String, Object> map = new LinkedHashMap<>();
        Transaction transaction = Transaction.current();
        for (int index = 0; index < FIELD_NAMES.length; index++) {
            map.put(FIELD_NAMES[index], readField(index, transaction));
        }
        return map;
    }

    /**
     * Sets the contact details given by their field names.
     *
     * @return true if any of them changed
     */
    @Override
    public boolean setUserContactDetailsMap(Map<String, Object> newUserContactDetails) {
        boolean changed = false;
        for (int index = 0; index < FIELD_NAMES.length; index++) {
            // Only keys present in the map are applied, and other keys are ignored. A present key
            // with a null value clears its field, and each value is cast to String.
            if (newUserContactDetails.containsKey(FIELD_NAMES[index])) {
                String value = (String) newUserContactDetails.get(FIELD_NAMES[index]);
                // The email goes through setEMail so null becomes "". The compound |= always
                // evaluates its right side, so every present field is applied even after an
                // earlier one has reported a change.
                changed |= index == emailIndex ? setEMail(value) : update(value, index);
            }
        }
        return changed;
    }

    /**
     * @return null: no picture is kept for a user
     */
    @Override
    public PersistentImage getPersistentImage() {
        return null;
    }

    /**
     * Compares with Objects.equals, so null against null counts as equal. Setting "Ann" over "Ann"
     * writes nothing and returns false, and setting "Bo" over "Ann" writes and returns true.
     */
    private boolean update(String value, int index) {
        Transaction transaction = Transaction.current();
        if (Objects.equals(readField(index, transaction), value)) {
            return false;
        }
        writeField(value, index, transaction);
        return true;
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        // Maps a field index to its Java field, following the FIELD_NAMES order; any index outside
        // 0 to 9 throws IllegalStateException.
        switch (index) {
            case 0:
                return firstName;
            case 1:
                return lastName;
            case 2:
                return email;
            case 3:
                return salutation;
            case 4:
                return title;
            case 5:
                return company;
            case 6:
                return address;
            case 7:
                return position;
            case 8:
                return department;
            case 9:
                return phone;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        // Each value is cast to String, so a non-String value fails with ClassCastException. An
        // unknown index throws as in the getter.
        switch (index) {
            case 0:
                firstName = (String) value;
                return;
            case 1:
                lastName = (String) value;
                return;
            case 2:
                email = (String) value;
                return;
            case 3:
                salutation = (String) value;
                return;
            case 4:
                title = (String) value;
                return;
            case 5:
                company = (String) value;
                return;
            case 6:
                address = (String) value;
                return;
            case 7:
                position = (String) value;
                return;
            case 8:
                department = (String) value;
                return;
            case 9:
                phone = (String) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Ten, the length of FIELD_NAMES.
        return FIELD_NAMES.length;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 0 || index >= FIELD_NAMES.length) {
            throw new IllegalStateException("wrong index: " + index);
        }
        return FIELD_NAMES[index];
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // No field is swapped, but the index is still range-checked so a bad index fails here just
        // as in the other _ln_ methods.
        if (index < 0 || index >= FIELD_NAMES.length) {
            throw new IllegalStateException("wrong index: " + index);
        }
        return false;
    }

    private Object readField(int index, Transaction transaction) {
        // readField and writeField hand the FIELD_NAMES position to the change manager of the
        // given transaction, together with this object.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
    }

    /**
     * These constructors only pass the element to the superclass and do not run the no-argument
     * constructor, so they write no email default.
     */
    public UserContactDetailsDelegate(LogConstructorElement element) {
        super(element);
    }

    public UserContactDetailsDelegate(InstanceConstructorElement element) {
        super(element);
    }
}
