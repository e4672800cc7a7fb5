/*
 * Keeps one user's persistent login-throttling state: a failure counter, a lock-until time, the
 * time of the previous successful login and a log of recent attempts. A failed login made while
 * login is allowed raises the counter and moves the lock time out by a delay taken from
 * PasswordSecurity. A successful login is refused while the lock holds; otherwise it clears the
 * counter and the lock and trims the log. Scalar state is read and written through the current
 * Transaction's change manager using fixed slot numbers, while the attempt log is a persistent
 * list used directly. toXml and fromXml copy the whole state, including each LoginLogEntry.
 */
package com.calnolio.user.metadata.eventsource.usermetadata;

import com.calnolio.user.database.model.PasswordSecurity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import ln.base_data.Data;
import ln.base_data.time.point.UTC_MS;
import ln.base_encode.Encodings;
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

/**
 * The LoginLock allows to lock user logins up to a certain point in time.
 * It tracks the two most recent successful logins.
 * It tracks the failed login attempts and derives from those the period for
 * which the user is locked.
 */
@Persistent
public class LoginLock extends DefaultPersistentObject implements DefaultObjectGraphMember
{

  // tracks unsuccessful and successful login attempts
  // the attempts immediately following the most recent two successful logins
  // are not removed from the list
  private PersistentList<LoginLogEntry> attemptLog;

  // tracks the time until which user logins are suspended
  // is only set after a failed login attempt
  private UTC_MS loginLockUntil;

  // tracks the last successful login independent of the attempt log
  private UTC_MS lastSuccessfulLogin;

  // tracks the number of failed login attempts separate from the attempt log
  private int failedPasswordAttempts;

  static int counter = 0;
  static UTC_MS initialLastSuccessfulLogin = UTC_MS.NIL;
  static UTC_MS initialLoginLockUntil = UTC_MS.NIL;

  /**
   * Starts unlocked, with no prior login and zero failures; attemptLog is assigned as a plain
   * field, while the three scalar values go through writeFieldValue so the current transaction
   * records them.
   */
  LoginLock()
  {
    Transaction txn = Transaction.current();
    this.attemptLog = new PersistentArrayList<>();
    writeFieldValue(initialLoginLockUntil, loginLockUntilIndex, txn);
    writeFieldValue(initialLastSuccessfulLogin, lastSuccessfulLoginIndex, txn);
    writeFieldValue(0, failedPasswordAttemptsIndex, txn);
  }

  int getFailedAttemptCount()
  {
    Transaction txn = Transaction.current();
    return (int) readFieldValue(failedPasswordAttemptsIndex, txn);
  }

  /**
   * Failures arriving while the lock still holds are neither counted nor logged, so retries during
   * a lock do not extend it. Example: with two earlier failures the count becomes 3 and
   * loginLockUntil becomes timestamp plus PasswordSecurity's delay for 3.
   */
  void registerFailedLogin(@NotNull String clientName, UTC_MS timestamp)
  {
    Transaction txn = Transaction.current();
    if (isLoginAllowedAt(timestamp))
    {
      // the number of failed logins held in the 'failedPasswordAttempts' field after the increment
      // is used to determine the login delay for the failed login
      writeFieldValue((int) readFieldValue(failedPasswordAttemptsIndex, txn) + 1, failedPasswordAttemptsIndex, txn);
      // The count is re-read after the write above, so the delay is looked up for the incremented
      // value.
      writeFieldValue(timestamp.add(PasswordSecurity.getLoginDelayForFailedAttempts((int) readFieldValue(failedPasswordAttemptsIndex, txn))), loginLockUntilIndex, txn);
      attemptLog.add(new LoginLogEntry(timestamp, clientName, false));
    }
  }

  /**
   * Whenever there is a successful login, this is taken into account for the next login attempts,
   * and all failed login delays are reset.
   * It is allowed to register a successful login while the account is locked, but then the previous account lock
   * must be invalid anyway (see 'isLoginLocked()').
   */
  void registerSuccessfulLogin(@NotNull String clientName, UTC_MS timestamp)
  {
    Transaction txn = Transaction.current();
    // Callers must check isLoginAllowedAt first; a success at a timestamp not strictly after
    // loginLockUntil throws.
    if (!isLoginAllowedAt(timestamp)) throw new IllegalStateException("Reset of login delay not possible during login delay!");

    // Counter and lock are rewritten only when failures were recorded, so a clean login writes
    // nothing here.
    if ((int) readFieldValue(failedPasswordAttemptsIndex, txn) > 0)
    {
      writeFieldValue(0, failedPasswordAttemptsIndex, txn);
      writeFieldValue(UTC_MS.NIL, loginLockUntilIndex, txn);
    }

    // remove obsolete attempts
    boolean lastSuccessfulLoginRegistered = false;
    // Walks back from the newest entry: failures after the latest success stay, failures before it
    // are removed, and the success before that is removed and ends the loop. Example: [S1, F1, S2,
    // F2, F3] becomes [S2, F2, F3] and then [S2, F2, F3, S3] after the new success is appended.
    for (ListIterator<LoginLogEntry> it = attemptLog.listIterator(attemptLog.size()); it.hasPrevious(); )
    {
      LoginLogEntry attempt = it.previous();
      if (attempt.isSuccessful())
      {
        if (lastSuccessfulLoginRegistered) {
          it.remove();
          break;
        }
        // Receives the time of the most recent success already in the log, that is the login
        // before the one now being registered, not the new timestamp.
        writeFieldValue(attempt.getAttemptTime(), lastSuccessfulLoginIndex, txn);
        lastSuccessfulLoginRegistered = true;
      } else
      {
        if (lastSuccessfulLoginRegistered) it.remove();
      }
    }

    // Appended after trimming, so the loop above never examines the new entry.
    attemptLog.add(new LoginLogEntry(timestamp, clientName, true));
  }

  /**
   * Only the attempts after the second last successful login are retained.
   */
  List<LoginLogEntry> getAttemptsExceptClient(String excludedClientName)
  {
    // With fewer than two entries nothing is returned, even when the single entry is a failure.
    if (attemptLog.size()<2) return Collections.emptyList();
    // If the two newest entries are both successes there are no failures since the last login, so
    // the empty list is returned.
    if (!attemptLog.get(attemptLog.size()-1).isSuccessful() || !attemptLog.get(attemptLog.size() - 2).isSuccessful())
    {
      List<LoginLogEntry> result = new ArrayList<>();
      boolean lastSuccessfulLoginHandled = false;
      for (ListIterator<LoginLogEntry> it = attemptLog.listIterator(attemptLog.size()); it.hasPrevious(); )
      {
        LoginLogEntry attempt = it.previous();
        if (attempt.isSuccessful()) {
          if (lastSuccessfulLoginHandled) break;
          lastSuccessfulLoginHandled = true;
        } else
        {
          // Inserting at the front while walking backwards keeps the result in chronological
          // order. Example: [S2, F2 by a, F3 by b] with a excluded yields [F3].
          if (!attempt.getClientName().equals(excludedClientName)) result.add(0, attempt);
        }
      }
      return result;
    }
    else
    {
      return Collections.emptyList();
    }
  }

  /**
   * Judged against the current clock rather than a supplied time; a NIL lock time means no lock.
   */
  boolean isLoginLocked()
  {
    Transaction txn = Transaction.current();
    return !((UTC_MS) readFieldValue(loginLockUntilIndex, txn)).isNIL() && ((UTC_MS) readFieldValue(loginLockUntilIndex, txn)).isAfter(UTC_MS.now());
  }

  UTC_MS getLoginLockUntil()
  {
    Transaction txn = Transaction.current();
    return (UTC_MS) readFieldValue(loginLockUntilIndex, txn);
  }

  UTC_MS getLastSuccessfulLogin()
  {
    Transaction txn = Transaction.current();
    return (UTC_MS) readFieldValue(lastSuccessfulLoginIndex, txn);
  }

  /**
   * Allowed when there is no lock or the timestamp is strictly after the lock time, so a timestamp
   * equal to loginLockUntil is refused.
   */
  boolean isLoginAllowedAt(UTC_MS timestamp)
  {
    Transaction txn = Transaction.current();
    return ((UTC_MS) readFieldValue(loginLockUntilIndex, txn)).isNIL() ||
        timestamp.isAfter((UTC_MS) readFieldValue(loginLockUntilIndex, txn));
  }

  /**
   * Lifts the lock and empties the log; failedPasswordAttempts and lastSuccessfulLogin keep their
   * values, so the next failure counts on from the old count.
   */
  void resetLoginLock()
  {
    Transaction txn = Transaction.current();
    writeFieldValue(UTC_MS.NIL, loginLockUntilIndex, txn);
    attemptLog.clear();
  }

  /**
   * Entries become Attempt children in log order, which fromXml relies on to rebuild the same
   * sequence.
   */
  LNElement toXml(String elementName)
  {
    Transaction txn = Transaction.current();
    LNElement xml = new LNElement(elementName);
    xml.setAttribute("loginLockUntil", Encodings.encodeToXML((UTC_MS) readFieldValue(loginLockUntilIndex, txn)));
    xml.setAttribute("lastSuccessfulLogin", Encodings.encodeToXML((UTC_MS) readFieldValue(lastSuccessfulLoginIndex, txn)));
    xml.setAttribute("failedPasswordAttempts", XMLUtil.toString((int) readFieldValue(failedPasswordAttemptsIndex, txn)));
    for (LoginLogEntry entry : attemptLog)
      xml.addChild(entry.toXml("Attempt"));
    return xml;
  }

  /**
   * Entries are appended to the current log rather than replacing it, so duplicates arise unless
   * the log is empty; a missing failedPasswordAttempts attribute reads as 0.
   */
  void fromXml(LNElement xml)
  {
    Transaction txn = Transaction.current();
    writeFieldValue(UTC_MS.TYPE.convert(Encodings.decodeFromXML(XMLUtil.getString(xml, "loginLockUntil", ""))), loginLockUntilIndex, txn);
    writeFieldValue(UTC_MS.TYPE.convert(Encodings.decodeFromXML(XMLUtil.getString(xml, "lastSuccessfulLogin", ""))), lastSuccessfulLoginIndex, txn);
    writeFieldValue(XMLUtil.getInteger(xml, "failedPasswordAttempts", 0), failedPasswordAttemptsIndex, txn);
    for (LNElement entryXml : xml.getChildren("Attempt"))
      attemptLog.add(new LoginLogEntry(entryXml));
  }

  /**
   * Slot numbers shared by the switches below and by the change-manager accessors; their order
   * must match the case labels, and fieldCountIndex equals the 4 returned by _ln_getFieldCount.
   */
  private static int attemptLogIndex = 0;
  private static int loginLockUntilIndex = attemptLogIndex + 1;
  private static int lastSuccessfulLoginIndex = loginLockUntilIndex + 1;
  private static int failedPasswordAttemptsIndex = lastSuccessfulLoginIndex + 1;
  private static int fieldCountIndex = failedPasswordAttemptsIndex + 1;

  /**
   * Raw access to the Java fields by slot number; any index outside 0 to 3 throws
   * IllegalStateException.
   */
  public Object _ln_getFieldValue(int index)
  {
    try
    {
      switch (index)
      {
        case 0:
          return attemptLog;
        case 1:
          return loginLockUntil;
        case 2:
          return lastSuccessfulLogin;
        case 3:
          return failedPasswordAttempts;
        default:
          throw new IllegalStateException("wrong index: "+ index);
      }
    } catch (IllegalStateException e)
    {
      throw passThrough(e);
    }
  }

  public void _ln_setFieldValue(int index, Object value)
  {
    try
    {
      switch (index)
      {
        case 0:
          attemptLog = (PersistentList<LoginLogEntry>)value;
          break;
        case 1:
          loginLockUntil = (UTC_MS)value;
          break;
        case 2:
          lastSuccessfulLogin = (UTC_MS)value;
          break;
        case 3:
          // Unboxes to int, so a null value here throws NullPointerException.
          failedPasswordAttempts = (Integer)value;
          break;
        default:
          throw new IllegalStateException("wrong index: "+ index);
      }
    } catch (IllegalStateException e)
    {
      throw passThrough(e);
    }
  }

  @Override public int _ln_getFieldCount()
  {
    return 4;
  }

  public String _ln_getFieldName(int index)
  {
    try
    {
      switch (index)
      {
        case 0:
          return "attemptLog";
        case 1:
          return "loginLockUntil";
        case 2:
          return "lastSuccessfulLogin";
        case 3:
          return "failedPasswordAttempts";
        default:
          throw new IllegalStateException("wrong index: "+ index);
      }
    } catch (IllegalStateException e)
    {
      throw passThrough(e);
    }
  }

  /**
   * Each slot reports false, so all four values live in the change manager rather than in swap
   * data.
   */
  public boolean _ln_isSwappedField(int index)
  {
    try
    {
      switch (index)
      {
        case 0:
          return false;
        case 1:
          return false;
        case 2:
          return false;
        case 3:
          return false;
        default:
          throw new IllegalStateException("wrong index: "+ index);
      }
    } catch (IllegalStateException e)
    {
      throw passThrough(e);
    }
  }

  /**
   * The index is used unshifted because this class's slots start at 0 in the change manager.
   */
  private Object readFieldValue(int index, Transaction txn)
    {
    return _ln_getChangeManager(txn).getFieldValue(this, index+ 0, txn);
  }

  private void writeFieldValue(Object value, int index, Transaction txn)
  {
    _ln_getChangeManager(txn).setFieldValue(this, index+ 0, value, txn);
  }

  /**
   * Swap slots are offset by the superclass's field count, placing them after the inherited ones.
   */
  private Object readSwapField(int index, Transaction txn)
  {
    return txn.readSwapData(this, index+ super._ln_getFieldCount());
  }

  private void writeSwapField(Object value, int index, Transaction txn)
  {
    txn.writeSwapData(this, index+ super._ln_getFieldCount(), (Data)value);
  }

  /**
   * Lets the persistence layer rebuild an instance; it only hands the element to the superclass
   * and sets no field here.
   */
  public LoginLock(LogConstructorElement element)
  {
    super(element);
  }

  public LoginLock(InstanceConstructorElement element)
  {
    super(element);
  }

  /**
   * Returns the exception unchanged so each catch block rethrows the original.
   */
  static private IllegalStateException passThrough(IllegalStateException e)
  {
    return e;
  }
}
