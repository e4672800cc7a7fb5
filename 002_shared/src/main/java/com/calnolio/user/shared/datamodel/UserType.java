/*
 * Lists the kinds of user account, each with a German display text and a licensed flag. Only USER
 * has the flag set to true.
 */
package com.calnolio.user.shared.datamodel;

import ln.base_data.i18n.UIText;

public enum UserType {
  USER(UIText.DE("Benutzer (DE:EZ)"), true),
  CALNOLIO_CERTIFIED_PROFESSIONAL(UIText.DE("CalnoLio.Certified Professional"), false),
  SERVER_ADMINISTRATOR(UIText.DE("Server Administrator"), false);

  private final UIText displayName;
  private final boolean licensed;

  UserType(final UIText displayname, final boolean licensed) {
    this.displayName = displayname;
    this.licensed = licensed;
  }

  public UIText getDisplayName() {
    return this.displayName;
  }

  public boolean isLicensed() {
    return this.licensed;
  }

}
