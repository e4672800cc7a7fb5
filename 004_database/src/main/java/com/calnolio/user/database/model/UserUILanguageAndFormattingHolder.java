/*
 * Persists one user's UI language, date format, number format, negative-number format and font
 * size as a transactional object. The values live in the change manager of the current
 * Transaction, addressed by slot indexes 0 to 4. Each constructor except the two that only call
 * the superclass, and every getter and setter, goes through writeField or readField, so each such
 * call needs a current transaction. Font size is kept as its persistent String and turned back
 * into a FontSize on every read. The _ln_ methods let the persistence layer move values between
 * those slots and the plain fields by the same indexes, and getLNElement writes the same five
 * attribute names the element constructor reads.
 */
package com.calnolio.user.database.model;

import com.calnolio.lisa.locale.FontSize;
import com.calnolio.lisa.locale.UIDateFormat;
import com.calnolio.lisa.locale.UILanguageTag;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.locale.uilangueandformatting.UILanguageAndFormattingCapable;

import ln.base_data.Data;
import ln.base_data.locale.DataFormatContext;
import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;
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
 * This class stores the UI preferences of a user, they contain the language and
 * formatting in which the user works.
 */
@Persistent
@SuppressWarnings("java:S1905")
public class UserUILanguageAndFormattingHolder extends DefaultPersistentObject implements UILanguageAndFormattingCapable, DefaultObjectGraphMember {

    // ln:begin
    @NotNull
    private UILanguageTag uiLanguageTag;

    /**
     * The plain fields are the storage slots the persistence layer fills and reads through
     * _ln_setFieldValue and _ln_getFieldValue; the getters, setters, equals and hashCode never
     * read them directly but go through the transaction's change manager.
     */
    @NotNull
    private UIDateFormat uiDateFormat;

    @NotNull
    private UINumberFormat uiNumberFormat;
    @NotNull
    private UINegativeNumberFormat uiNegativeNumberFormat;

    /**
     * UI font size for a user
     */
    @NotNull
    private String uiFontSize;

    /**
     * Slot indexes chain from 0, giving language 0, date format 1, number format 2, negative
     * number format 3 and font size 4; they must stay in step with the case numbers in the _ln_
     * switches and with the zero offset in readField and writeField.
     */
    private static int languageIndex = 0;

    private static int dateFormatIndex = languageIndex + 1;

    private static int numberFormatIndex = dateFormatIndex + 1;

    private static int negativeNumberFormatIndex = numberFormatIndex + 1;

    private static int fontSizeIndex = negativeNumberFormatIndex + 1;

    /**
     * Evaluates to 5, the same count that _ln_getFieldCount returns as a literal.
     */
    private static int fieldCount = fontSizeIndex + 1;

    /**
     * Stores each argument in its slot within the current transaction; reading the font size back
     * later goes through FontSize.fromPersistent.
     */
    @SuppressWarnings("java:S3923")
    public UserUILanguageAndFormattingHolder(
        @NotNull UILanguageTag uiLanguage,
        @NotNull UIDateFormat uiDateFormat,
        @NotNull UINumberFormat uiNumberFormat,
        @NotNull UINegativeNumberFormat uiNegativeNumberFormat,
        @NotNull FontSize uiFontSize) {
        super();
        Transaction tM = Transaction.current();
        writeField(uiLanguage, languageIndex, tM);
        writeField(uiDateFormat, dateFormatIndex, tM);
        writeField(uiNumberFormat, numberFormatIndex, tM);
        writeField(uiNegativeNumberFormat, negativeNumberFormatIndex, tM);
        // the FontSize enum is not persistent
        writeField(uiFontSize.toPersistent(), fontSizeIndex, tM);
    }

    /**
     * Copies the five values from the source's getters into a new instance in the current
     * transaction, storing the source's font size as its persistent string.
     */
    public UserUILanguageAndFormattingHolder(UILanguageAndFormattingCapable source) {
        super();
        Transaction tM = Transaction.current();
        writeField(source.getUILanguageTag(), languageIndex, tM);
        writeField(source.getUIDateFormat(), dateFormatIndex, tM);
        writeField(source.getUINumberFormat(), numberFormatIndex, tM);
        writeField(source.getUINegativeNumberFormat(), negativeNumberFormatIndex, tM);
        writeField(source.getUIFontSize().toPersistent(), fontSizeIndex, tM);
    }

    /**
     * Rebuilds the values from the attributes of an XML element, using the attribute names that
     * getLNElement writes; the three formats are looked up with valueOf on the attribute text and
     * the language with UILanguageTag.getByString. The font size text is parsed with
     * FontSize.fromPersistent and written back with toPersistent, so the slot receives the
     * FontSize's own persistent string rather than the raw attribute text.
     */
    public UserUILanguageAndFormattingHolder(LNElement element) {
        super();
        Transaction tM = Transaction.current();
        writeField(UILanguageTag.getByString(XMLUtil.getString(element, "uiLanguage")), languageIndex, tM);
        writeField(UIDateFormat.valueOf(XMLUtil.getString(element, "uiDateFormat")), dateFormatIndex, tM);
        writeField(UINumberFormat.valueOf(XMLUtil.getString(element, "uiNumberFormat")), numberFormatIndex, tM);
        writeField(UINegativeNumberFormat.valueOf(XMLUtil.getString(element, "uiNegativeNumberFormat")), negativeNumberFormatIndex, tM);
        writeField(FontSize.fromPersistent(XMLUtil.getString(element, "uiFontSize")).toPersistent(), fontSizeIndex, tM);
    }

    /**
     * Takes the language and the three formats from the locale and starts the font size at
     * FONT_SIZE_100, whatever the locale.
     */
    public UserUILanguageAndFormattingHolder(@NotNull UILocale uiLocale) {
        super();
        Transaction tM = Transaction.current();
        writeField(uiLocale.getUILanguageTag(), languageIndex, tM);
        writeField(uiLocale.getUIDateFormat(), dateFormatIndex, tM);
        writeField(uiLocale.getUINumberFormat(), numberFormatIndex, tM);
        writeField(uiLocale.getUINegativeNumberFormat(), negativeNumberFormatIndex, tM);
        // initial value
        writeField(FontSize.FONT_SIZE_100.toPersistent(), fontSizeIndex, tM);
    }

    /**
     * Serialises the current values as attributes of a new element named by the caller: the
     * language and formats by name(), the font size as its persistent string passed through
     * XMLUtil.toString.
     */
    public LNElement getLNElement(String name) {
        LNElement result = new LNElement(name);
        result.setAttribute("uiLanguage", this.getUILanguageTag().name());
        result.setAttribute("uiDateFormat", this.getUIDateFormat().name());
        result.setAttribute("uiNumberFormat", this.getUINumberFormat().name());
        result.setAttribute("uiNegativeNumberFormat", this.getUINegativeNumberFormat().name());
        result.setAttribute("uiFontSize", XMLUtil.toString(getUIFontSize().toPersistent()));
        return result;
    }

    @Override
    @NotNull
    public UILanguageTag getUILanguageTag() {
        Transaction tM = Transaction.current();
        return (UILanguageTag) (readField(languageIndex, tM));
    }

    public void setUILanguageTag(@NotNull UILanguageTag newValue) {
        Transaction tM = Transaction.current();
        writeField(newValue, languageIndex, tM);
    }

    /**
     * Reads the stored persistent string and converts it back with FontSize.fromPersistent on
     * every call.
     */
    @Override
    @NotNull
    public FontSize getUIFontSize() {
        Transaction tM = Transaction.current();
        return FontSize.fromPersistent((String) readField(fontSizeIndex, tM));
    }

    public void setUIFontSize(@NotNull FontSize newFontSize) {
        Transaction tM = Transaction.current();
        writeField(newFontSize.toPersistent(), fontSizeIndex, tM);
    }

    @Override
    @NotNull
    public UINegativeNumberFormat getUINegativeNumberFormat() {
        Transaction tM = Transaction.current();
        return (UINegativeNumberFormat) (readField(negativeNumberFormatIndex, tM));
    }

    public void setUINegativeNumberFormat(@NotNull UINegativeNumberFormat newValue) {
        Transaction tM = Transaction.current();
        writeField(newValue, negativeNumberFormatIndex, tM);
    }

    @Override
    @NotNull
    public UINumberFormat getUINumberFormat() {
        Transaction tM = Transaction.current();
        return (UINumberFormat) (readField(numberFormatIndex, tM));
    }

    public void setUINumberFormat(@NotNull UINumberFormat newValue) {
        Transaction tM = Transaction.current();
        writeField(newValue, numberFormatIndex, tM);
    }

    @Override
    @NotNull
    public UIDateFormat getUIDateFormat() {
        Transaction tM = Transaction.current();
        return (UIDateFormat) (readField(dateFormatIndex, tM));
    }

    public void setUIDateFormat(@NotNull UIDateFormat newValue) {
        Transaction tM = Transaction.current();
        writeField(newValue, dateFormatIndex, tM);
    }

    /**
     * Always throws UnsupportedOperationException, so no format context can be obtained from this
     * persistent holder.
     */
    @SuppressWarnings("java:S1130")
    @NotNull
    public DataFormatContext getDataFormatContext() {
        throw new UnsupportedOperationException("do not call this method for persistent implementation");
    }

    /**
     * Two holders are equal when they are of exactly the same class and all five slots match as
     * seen in the current transaction: the language and the three formats by reference, the font
     * size strings by String.equals. Because getClass is compared, a subclass instance never
     * equals a plain holder.
     */
    @Override
    public boolean equals(Object other) {
        Transaction tM = Transaction.current();
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        UserUILanguageAndFormattingHolder dataObj = (UserUILanguageAndFormattingHolder) (other);
        if ((UIDateFormat) (readField(dateFormatIndex, tM)) != (UIDateFormat) (dataObj.readField(dateFormatIndex, tM))) {
            return false;
        }

        if (!((String) readField(fontSizeIndex, tM)).equals((String) dataObj.readField(fontSizeIndex, tM))) {
            return false;
        }

        if ((UILanguageTag) (readField(languageIndex, tM)) != (UILanguageTag) (dataObj.readField(languageIndex, tM))) {
            return false;
        }

        if ((UINegativeNumberFormat) (readField(negativeNumberFormatIndex, tM)) != (UINegativeNumberFormat) (dataObj
            .readField(negativeNumberFormatIndex, tM))) {
            return false;
        }

        return ((UINumberFormat) (readField(numberFormatIndex, tM)) == (UINumberFormat) (dataObj.readField(numberFormatIndex, tM)));

    }

    /**
     * Folds the five slots in index order with the multiplier 31, giving h0*31^4 + h1*31^3 +
     * h2*31^2 + h3*31 + h4 in wrapping int arithmetic, where hN is the hash of slot N; holders
     * that are equal have identical slot values and so equal hashes.
     */
    @Override
    public int hashCode() {
        Transaction tM = Transaction.current();
        int hashCode = 0;

        hashCode = 31 * hashCode + ((UILanguageTag) (readField(languageIndex, tM))).hashCode();
        hashCode = 31 * hashCode + ((UIDateFormat) (readField(dateFormatIndex, tM))).hashCode();
        hashCode = 31 * hashCode + ((UINumberFormat) (readField(numberFormatIndex, tM))).hashCode();
        hashCode = 31 * hashCode + ((UINegativeNumberFormat) (readField(negativeNumberFormatIndex, tM))).hashCode();
        hashCode = 31 * hashCode + ((String) (readField(fontSizeIndex, tM))).hashCode();

        return hashCode;
    }

    /**
     * Maps slot indexes to the plain fields for the persistence layer; any index outside 0 to 4
     * throws IllegalStateException.
     */
    @Override
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0 :
                return this.uiLanguageTag;
            case 1 :
                return this.uiDateFormat;
            case 2 :
                return this.uiNumberFormat;
            case 3 :
                return this.uiNegativeNumberFormat;
            case 4 :
                return this.uiFontSize;
            default :
                throw new IllegalStateException("wrong index: " + index);

        }

    }

    /**
     * Stores a value from the persistence layer into the field of the given slot with a cast, so a
     * value of the wrong type for that index fails with ClassCastException; indexes outside 0 to 4
     * throw IllegalStateException.
     */
    @Override
    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0 :
                // uiLanguage
                this.uiLanguageTag = (UILanguageTag) value;
                return;
            case 1:
                // uiDateFormat
                this.uiDateFormat = (UIDateFormat) value;
                return;
            case 2 :
                // uiNumberFormat
                this.uiNumberFormat = (UINumberFormat) value;
                return;
            case 3 :
                this.uiNegativeNumberFormat = (UINegativeNumberFormat) value;
                return;
            case 4 :
                this.uiFontSize = (String) value;
                return;
            default :
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 5;
    }

    /**
     * Gives the field name of each slot; slot 0 reports uiLanguageTag, the field name, not the
     * uiLanguage attribute name used in XML.
     */
    @Override
    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0 :
                return "uiLanguageTag";

            case 1 :
                return "uiDateFormat";

            case 2 :
                return "uiNumberFormat";

            case 3 :
                return "uiNegativeNumberFormat";

            case 4 :
                return "uiFontSize";
            default :
                throw new IllegalStateException("wrong index: " + index);

        }
    }

    /**
     * Reports every one of the five slots as not swapped, so their values go through the change
     * manager rather than the swap-data methods.
     */
    @Override
    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0 :
                return false;
            case 1 :
                return false;
            case 2 :
                return false;
            case 3 :
                return false;
            case 4 :
                return false;
            default :
                throw new IllegalStateException("wrong index: " + index);

        }
    }

    /**
     * Reads the slot's value as the given transaction sees it through the change manager; the
     * offset of zero places this class's slots directly at indexes 0 to 4.
     */
    private Object readField(int index, Transaction tM) {
        return (_ln_getChangeManager(tM).getFieldValue(this, index + 0, tM));
    }

    private void writeField(Object value, int index, Transaction tM) {
        _ln_getChangeManager(tM).setFieldValue(this, index + 0, value, tM);
    }

    /**
     * Swap data is addressed after the superclass's field count, so slot N of this class maps to
     * position superclass count plus N in the transaction's swap data.
     */
    private Object readSwapField(int index, Transaction tM) {
        return (tM.readSwapData(this, index + (super._ln_getFieldCount())));
    }

    /**
     * The value must be a Data instance or the cast fails with ClassCastException.
     */
    private void writeSwapField(Object value, int index, Transaction tM) {
        tM.writeSwapData(this, index + (super._ln_getFieldCount()), (Data) value);
    }

    /**
     * Hands the element straight to the superclass constructor and writes no slot itself.
     */
    public UserUILanguageAndFormattingHolder(LogConstructorElement element) {
        super(element);
    }

    /**
     * Like the constructor above, leaves building the instance from this element entirely to the
     * superclass.
     */
    public UserUILanguageAndFormattingHolder(InstanceConstructorElement element) {
        super(element);
    }
    // ln:end

}
