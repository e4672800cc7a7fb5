/*
 * Sorts single chars into four classes using the Character predicates, with each constant
 * overriding matches. getDisplayText returns the German label, and toString renders it through
 * DisplayDataFormatContextManager. SPECIAL covers every char that is neither a letter nor a digit.
 */
package com.calnolio.user.shared.datamodel;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public enum CharacterCategory
{
  UPPER_CASE(UIText.DE("Großbuchstaben"))
  {
    @Override
    public boolean matches(char c)
    {
      return Character.isLetter(c)
             && Character.isUpperCase(c);
    }
  },
  LOWER_CASE(UIText.DE("Kleinbuchstaben"))
  {
    @Override
    public boolean matches(char c)
    {
      return Character.isLetter(c)
             && Character.isLowerCase(c);
    }
  },
  DIGIT(UIText.DE("Zahlen"))
  {
    @Override
    public boolean matches(char c)
    {
      return Character.isDigit(c);
    }
  },
  SPECIAL(UIText.DE("Sonderzeichen"))
  {
    @Override
    public boolean matches(char c)
    {
      // Spaces, punctuation and symbols land here, while a letter that is neither upper nor lower
      // case matches no constant at all.
      return !Character.isLetterOrDigit(c);
    }
  };

  private final UIText displayText;


  CharacterCategory(@NotNull UIText displayText)
  {
    this.displayText = displayText;
  }

  @NotNull
  public UIText getDisplayText()
  {
    return displayText;
  }

  /**
   * @return true, if the given char belongs to this category
   */
  public abstract boolean matches(char c);

  @Override
  public String toString()
  {
    return DisplayDataFormatContextManager.toDisplayString(displayText);
  }
}
