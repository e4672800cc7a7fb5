/*
 * Records one login attempt, holding its time, the client name and whether it succeeded, as a
 * persistent object that LoginLock keeps in its attempt log and writes through toXml and the XML
 * constructor. The static toAttemptContainers turns a chronological list of entries into
 * LoginAttemptContainer objects, newest first, keeping recent attempts separate and folding older
 * ones per day. Slots 0 to 2 map to time, client name and success flag in the index-based
 * accessors.
 */
package com.calnolio.user.metadata.eventsource.usermetadata;

import com.calnolio.user.shared.datamodel.LoginAttemptContainer;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.time.point.TimeOfDayMS;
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

@Persistent
public final class LoginLogEntry extends DefaultPersistentObject implements DefaultObjectGraphMember
{

  private UTC_MS attemptTime;
  private String clientName;
  private boolean successful;

  /**
   * Sets the Java fields directly rather than through the change manager; no method here other
   * than _ln_setFieldValue changes them afterwards.
   */
  LoginLogEntry(UTC_MS attemptTime, String clientName, boolean successful)
  {
    this.attemptTime = attemptTime;
    this.clientName = clientName;
    this.successful = successful;
  }

  /**
   * Reverses toXml; a missing successful attribute reads as false, and clientName is read without
   * a default.
   */
  LoginLogEntry(LNElement xml)
  {
    this.attemptTime = UTC_MS.TYPE.convert(Encodings.decodeFromXML(XMLUtil.getString(xml, "attemptTime", "")));
    this.clientName = XMLUtil.getString(xml, "clientName");
    this.successful = XMLUtil.getBoolean(xml, "successful", false);
  }

  /**
   * The 10 latest attempts are kept individually, older attempts are aggregated per day.
   * The list is ordered with the latest attempts first.
   */
  static List<LoginAttemptContainer> toAttemptContainers(List<LoginLogEntry> attempts)
  {
    List<LoginAttemptContainer> result = new ArrayList<>();
    // Walks from the end of the list, so chronological input comes out newest first; entries are
    // taken whatever their success flag.
    for (int i=attempts.size()-1; i>=0; i--)
    {
      LoginLogEntry attempt = attempts.get(i);
      // The first ten entries visited each get their own non-aggregated container.
      if (result.size()<10)
      {
        result.add(new LoginAttemptContainer(attempt.getAttemptTime(), false));
      }
      else
      {
        LoginAttemptContainer lastContainer = result.get(result.size() - 1);
        // Because the tenth container is never aggregated, the eleventh entry always opens a daily
        // container. Example: with 13 entries where the 11th and 12th newest share a date and the
        // 13th falls the day before, the result has twelve containers: ten single ones, one for
        // the shared date counted up once, and one for the older date.
        if (lastContainer.isAggregated() && lastContainer.getAttemptTime().getDate().equals(attempt.getAttemptTime().getDate()))
        {
          lastContainer.increaseAttemptCount();
        }
        else
        {
          // Aggregated containers are stamped at midnight of the attempt's date, so only the date
          // carries meaning.
          result.add(new LoginAttemptContainer(UTC_MS.valueOf(attempt.getAttemptTime().getDate(), TimeOfDayMS.ZERO), true));
        }
      }
    }
    return result;
  }

  UTC_MS getAttemptTime()
  {
    return attemptTime;
  }

  String getClientName()
  {
    return clientName;
  }

  boolean isSuccessful()
  {
    return successful;
  }

  LNElement toXml(String elementName)
  {
    LNElement xml = new LNElement(elementName);
    xml.setAttribute("attemptTime", Encodings.encodeToXML(attemptTime));
    xml.setAttribute("clientName", XMLUtil.toString(clientName));
    xml.setAttribute("successful", XMLUtil.toString(successful));
    return xml;
  }

  /**
   * Slot numbers matching the case labels below; fieldCountIndex equals the 3 returned by
   * _ln_getFieldCount.
   */
  private static int attemptTimeIndex = 0;
  private static int clientNameIndex = attemptTimeIndex + 1;
  private static int successfulIndex = clientNameIndex + 1;
  private static int fieldCountIndex = successfulIndex + 1;

  public Object _ln_getFieldValue(int index)
  {
    try
    {
      switch (index)
      {
        case 0:
          return attemptTime;
        case 1:
          return clientName;
        case 2:
          return successful;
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
          attemptTime = (UTC_MS)value;
          break;
        case 1:
          clientName = (String)value;
          break;
        case 2:
          // Unboxes to boolean, so a null value here throws NullPointerException.
          successful = (Boolean)value;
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
    return 3;
  }

  public String _ln_getFieldName(int index)
  {
    try
    {
      switch (index)
      {
        case 0:
          return "attemptTime";
        case 1:
          return "clientName";
        case 2:
          return "successful";
        default:
          throw new IllegalStateException("wrong index: "+ index);
      }
    } catch (IllegalStateException e)
    {
      throw passThrough(e);
    }
  }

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
        default:
          throw new IllegalStateException("wrong index: "+ index);
      }
    } catch (IllegalStateException e)
    {
      throw passThrough(e);
    }
  }

  private Object readFieldValue(int index, Transaction txn)
    {
    return _ln_getChangeManager(txn).getFieldValue(this, index+ 0, txn);
  }

  private void writeFieldValue(Object value, int index, Transaction txn)
  {
    _ln_getChangeManager(txn).setFieldValue(this, index+ 0, value, txn);
  }

  private Object readSwapField(int index, Transaction txn)
  {
    // Swap slots are offset by the superclass's field count, after the inherited ones.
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
  public LoginLogEntry(LogConstructorElement element)
  {
    super(element);
  }

  public LoginLogEntry(InstanceConstructorElement element)
  {
    super(element);
  }

  static private IllegalStateException passThrough(IllegalStateException e)
  {
    return e;
  }
}
