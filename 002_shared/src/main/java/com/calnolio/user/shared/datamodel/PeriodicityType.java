/*
 * Three period units, each moving a Date forward by a number of units in createDate, with a German
 * label shown by toString. DAY adds days; MONTH and YEAR both add months.
 */
package com.calnolio.user.shared.datamodel;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.time.period.Days;
import ln.base_data.time.period.Months;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

public enum PeriodicityType
{
  DAY(UIText.DE("Tag")) {
    @Override
    public Date createDate(Date date, int interval)
    {
      return date.add(Days.valueOf(interval));
    }
  },
  MONTH(UIText.DE("Monat")) {
    @Override
    public Date createDate(Date date, int interval)
    {
      return date.addMonths(Months.valueOf(interval));
    }
  },
  YEAR(UIText.DE("Jahr")) {
    @Override
    public Date createDate(Date date, int interval)
    {
      // A year counts as 12 months, so YEAR with interval 2 adds 24 months through the same month
      // arithmetic as MONTH.
      return date.addMonths(Months.valueOf(interval * 12));
    }
  };

  private final UIText displayText;

  PeriodicityType(@NotNull UIText displayText)
  {
    this.displayText = displayText;
  }

  public abstract Date createDate(Date date, int interval);

  @Override
  public String toString()
  {
    return DisplayDataFormatContextManager.toDisplayString(displayText);
  }
}
