/*
 * Holds one pending e-mail address change: the new address, a code from
 * UserUtil.generateRandomDigits, the request time, the client name and OS, and an attempt counter
 * that starts at 3. A caller checks isValid, which needs attempts left and an unexpired request,
 * and calls verify with the entered code, which spends one attempt before comparing. Only the
 * counter is read and written through the current Transaction's change manager; the other fields
 * are assigned directly in the constructor. The _ln_ methods expose the six fields by index 0 to 5
 * to the persistence framework.
 */
package com.calnolio.user.database.model;

import ln.base_data.Data;
import ln.base_data.time.period.TimeMS;
import ln.base_data.time.point.UTC_MS;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

@Persistent
public class PendingEmailVerification extends DefaultPersistentObject implements DefaultObjectGraphMember {
  /**
   * Digit count requested from UserUtil.generateRandomDigits for every new code.
   */
  private static int codeLength = 6;
  private String newEmailAddress;
  private String verificationCode;
  private UTC_MS requestTime;
  private String clientName;
  private String clientOSName;
  private int remainingAttempts;
  // indices of the persistent fields
  private static int newEmailAddressIndex = 0;
  private static int verificationCodeIndex = 1;
  private static int requestTimeIndex = 2;
  private static int clientNameIndex = 3;
  private static int clientOSNameIndex = 4;
  private static int remainingAttemptsIndex = 5;
  private static int fieldCount = 6;

  public PendingEmailVerification(String newEMailAddress, String clientName, String clientOSName) {
    this.newEmailAddress = newEMailAddress;
    this.verificationCode = UserUtil.generateRandomDigits(codeLength);
    this.requestTime = UTC_MS.now();
    this.clientName = clientName;
    this.clientOSName = clientOSName;
    // The starting budget of 3 goes through the current Transaction, as every later decrement in
    // verify does.
    writeField(Integer.valueOf(3), remainingAttemptsIndex, Transaction.current());
  }

  public String getEMailAddress() {
    return newEmailAddress;
  }

  public String getVerificationCode() {
    return verificationCode;
  }

  public UTC_MS getRequestTime() {
    return requestTime;
  }

  /**
   * Recomputed on each call as requestTime plus the fixed TimeMS.valueOf(1, 0, 0, 0) period; no
   * expiry is stored.
   */
  public UTC_MS getExpirationTime() {
    final TimeMS verificationPeriod = TimeMS.valueOf(1, 0, 0, 0);
    return requestTime.add(verificationPeriod);
  }

  public String getClientName() {
    return clientName;
  }

  public String getClientOSName() {
    return clientOSName;
  }

  public int getRemainingAttempts() {
    return ((Integer)readField(remainingAttemptsIndex, Transaction.current())).
      intValue();
  }

  /**
   * Returns false once the counter is 0 or below. Otherwise it returns true only while the expiry
   * is strictly after now, so a check at the exact expiry instant fails.
   */
  public boolean isValid() {
    if (((Integer)readField(remainingAttemptsIndex,
                            Transaction.current())).
      intValue() <= 0) {
      // no remaining attempts
      return false;
    }

    // still in verification period?
    final UTC_MS expirationTime = getExpirationTime();
    return expirationTime.isAfter(UTC_MS.now());
  }

  /**
   * Updates the remaining attempts and checks
   * if the entered code matches the verification code.
   * @param verificationCode verification code entered by the user
   * @return  true if the entered code matches the verification code.
   */
  public boolean verify(String verificationCode) {
    // An attempt is spent whether or not the code matches: from 3, three calls leave 0 and isValid
    // then returns false. verify does not call isValid and does not floor the counter, so later
    // calls push it below zero; a null entry compares false.
    final Transaction txn = Transaction.current();
    // update the remaining attempts
    writeField(
      Integer.valueOf(((Integer)readField(
      remainingAttemptsIndex, txn)).intValue()
      - 1), remainingAttemptsIndex, txn);

    // check if the entered code matches the verification code
    return this.verificationCode.equals(verificationCode);
  }

  /**
   * The case numbers must match the static index constants and _ln_getFieldName; any index outside
   * 0 to 5 throws IllegalStateException.
   */
  public Object _ln_getFieldValue(int index) {
    switch (index) {
      case 0:
        return newEmailAddress;
      case 1:
        return verificationCode;
      case 2:
        return requestTime;
      case 3:
        return clientName;
      case 4:
        return clientOSName;
      case 5:
        return remainingAttempts;
      default:
        throw new IllegalStateException("wrong index: " + index);
    }
  }

  public void _ln_setFieldValue(int index, Object value) {
    switch (index) {
      case 0:
        newEmailAddress = (String)value;
        return;
      case 1:
        verificationCode = (String)value;
        return;
      case 2:
        requestTime = (UTC_MS)value;
        return;
      case 3:
        clientName = (String)value;
        return;
      case 4:
        clientOSName = (String)value;
        return;
      case 5:
        // Unboxing a null value here throws NullPointerException.
        remainingAttempts = (Integer)value;
        return;
      default:
        throw new IllegalStateException("wrong index: " + index);
    }
  }

  @Override
  public int _ln_getFieldCount() {
    return 6;
  }

  public String _ln_getFieldName(int index) {
    switch (index) {
      case 0:
        return "newEmailAddress";
      case 1:
        return "verificationCode";
      case 2:
        return "requestTime";
      case 3:
        return "clientName";
      case 4:
        return "clientOSName";
      case 5:
        return "remainingAttempts";
      default:
        throw new IllegalStateException("wrong index: " + index);
    }
  }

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
      default:
        throw new IllegalStateException("wrong index: " + index);
    }
  }

  /**
   * Field reads and writes go through the given transaction's change manager with the index
   * unshifted, while swap data below is shifted past the superclass's fields.
   */
  private Object readField(int index, Transaction txn) {
    return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
  }

  private void writeField(Object value, int index, Transaction txn) {
    _ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
  }

  private Object readSwapField(int index, Transaction txn) {
    return txn.readSwapData(this, index + super._ln_getFieldCount());
  }

  private void writeSwapField(Object value, int index, Transaction txn) {
    txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
  }

  /**
   * These persistence constructors only pass the element to DefaultPersistentObject and assign no
   * field here.
   */
  public PendingEmailVerification(LogConstructorElement element) {
    super(element);
  }

  public PendingEmailVerification(InstanceConstructorElement element) {
    super(element);
  }
}
