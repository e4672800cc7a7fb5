/*
 * Four block kinds, each carrying a German UIText label returned by getReason; INITIAL_SETUP and
 * INITIAL_SETUP_DONE share the same label text.
 */
package com.calnolio.user.shared.datamodel;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public enum BlockType
{
  MANUAL(UIText.DE("Manuell")),
  INVALID_PASSWORD(UIText.DE("Kennworteingabe")),
  INITIAL_SETUP(UIText.DE("Erstellung")),
  INITIAL_SETUP_DONE(UIText.DE("Erstellung"));

  private final UIText reason;

  BlockType(@NotNull UIText reason)
  {
    this.reason = reason;
  }

  @NotNull
  public UIText getReason()
  {
    return reason;
  }
}
