/*
 * Read-only accessors for a user's login name, which is never null, and the optional first name,
 * last name and user type.
 */
package com.calnolio.user.shared.datamodel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UserInfo
{
  @NotNull
  String getLoginName();

  @Nullable
  String getFirstName();

  @Nullable
  String getLastName();

  @Nullable
  UserType getUserType();
}
