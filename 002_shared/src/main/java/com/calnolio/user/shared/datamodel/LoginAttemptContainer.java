/*
 * Serializable record of one login attempt time, optionally aggregated so that one entry stands
 * for several attempts. Only the attempt count can change after construction, through
 * increaseAttemptCount.
 */
package com.calnolio.user.shared.datamodel;

import java.io.Serializable;

import ln.base_data.time.point.UTC_MS;

public class LoginAttemptContainer implements Serializable
{
  private final UTC_MS attemptTime;

  private final boolean aggregated;
  private int aggregatedAttempts;

  public LoginAttemptContainer(final UTC_MS attemptTime, final boolean aggregated)
  {
    // An aggregated entry starts at 1 attempt and a plain one at 0.
    this(attemptTime, aggregated, aggregated ? 1 : 0);
  }

  public LoginAttemptContainer(final UTC_MS attemptTime,
                               final boolean aggregated,
                               int aggregatedAttempts)
  {
    this.attemptTime = attemptTime;
    this.aggregated = aggregated;
    this.aggregatedAttempts = aggregatedAttempts;
  }

  public UTC_MS getAttemptTime()
  {
    return attemptTime;
  }

  public int getAggregatedAttempts()
  {
    return aggregatedAttempts;
  }

  public boolean isAggregated()
  {
    return aggregated;
  }

  public void increaseAttemptCount()
  {
    aggregatedAttempts++;
  }

  @Override
  public String toString()
  {
    // The count is appended only for aggregated entries, directly after the time with no
    // separator.
    return getClass().getSimpleName() + "[" + attemptTime + (aggregated ? aggregatedAttempts : "") + "]";
  }
}
