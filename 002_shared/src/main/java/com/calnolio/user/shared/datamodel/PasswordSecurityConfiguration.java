/*
 * Holds the password policy settings and checks a new password against them. Most setters return
 * true only when the stored value actually changed, and some reset dependent fields when a feature
 * is switched off. checkPasswordCharacters applies three rules in a fixed order: minimum length,
 * character categories, then absence of name parts. It throws a WrongCharacterException built by
 * createIllegalPasswordException at the first rule broken, so a single call reports only one
 * violation. The messages are German UIText blocks.
 */
package com.calnolio.user.shared.datamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_util.StringUtil;
import ln.imdb.string.WrongCharacterException;

import org.jetbrains.annotations.NotNull;

public class PasswordSecurityConfiguration implements Serializable
{
  private int minimumSize;
  /**
   * List order decides the order in which categories are named in the error message, and it
   * decides which category a character is credited to when it is checked.
   */
  private final List<CharacterCategory> characterCategories = new ArrayList<CharacterCategory>();
  private boolean useAllCharacterCategories;
  /**
   * Consulted only when useAllCharacterCategories is false; it is then the number of distinct
   * categories the password must hit.
   */
  private int numberOfCharacterCategoriesToUse;

  private boolean namePartsNotAllowed;

  private boolean changePasswordPeriodically;
  private PeriodicityType periodicityBase;
  private int interval;

  private boolean passwordReuseNotAllowed;
  private int numberOfOldPasswordsToSave;

  /**
   * Has no setter, so it keeps the value given to the constructor (false for the no-argument
   * constructor).
   */
  private boolean smtpServerConfigurated;
  private boolean sendLoginDataAsEMail;

  private int forgotLoginDataConfirmationCodeValidDuration;
  private int createNewUserLoginDataValidDuration;

  /**
   * Every field keeps its Java default: minimumSize 0 and an empty category list.
   * checkPasswordCharacters therefore accepts any password unless namePartsNotAllowed is set
   * later.
   */
  public PasswordSecurityConfiguration()
  {
  }

  public PasswordSecurityConfiguration(int minimumSize,
                                       List<CharacterCategory> usedCharacterCategories,
                                       boolean useAllCharacterCategories,
                                       int numberOfCharacterCategoriesToUse,
                                       boolean namePartsNotAllowed,
                                       boolean changePasswordPeriodically,
                                       PeriodicityType periodicityBase,
                                       int interval,
                                       boolean passwordReuseNotAllowed,
                                       int numberOfOldPasswordsToSave,
                                       boolean sendLoginDataAsEMail,
                                       int forgotLoginDataConfirmationCodeValidDuration,
                                       int createNewUserLoginDataValidDuration,
                                       boolean smtpServerConfigurated)
  {
    this.minimumSize = minimumSize;
    // The elements are added to this object's own list, so later changes to the caller's list do
    // not reach it. The getter, however, returns that internal list itself, so changes made
    // through it do.
    this.characterCategories.addAll(usedCharacterCategories);
    this.useAllCharacterCategories = useAllCharacterCategories;
    this.numberOfCharacterCategoriesToUse = numberOfCharacterCategoriesToUse;
    this.namePartsNotAllowed = namePartsNotAllowed;
    this.changePasswordPeriodically = changePasswordPeriodically;
    this.periodicityBase = periodicityBase;
    this.interval = interval;
    this.passwordReuseNotAllowed = passwordReuseNotAllowed;
    this.numberOfOldPasswordsToSave = numberOfOldPasswordsToSave;
    this.sendLoginDataAsEMail = sendLoginDataAsEMail;
    this.forgotLoginDataConfirmationCodeValidDuration = forgotLoginDataConfirmationCodeValidDuration;
    this.createNewUserLoginDataValidDuration = createNewUserLoginDataValidDuration;
    this.smtpServerConfigurated = smtpServerConfigurated;
  }

  public int getMinimumSize()
  {
    return minimumSize;
  }

  public List<CharacterCategory> getCharacterCategories()
  {
    return characterCategories;
  }

  public boolean isUseAllCharacterCategories()
  {
    return useAllCharacterCategories;
  }

  public int getNumberOfCharacterCategoriesToUse()
  {
    return numberOfCharacterCategoriesToUse;
  }

  public boolean isNamePartsNotAllowed()
  {
    return namePartsNotAllowed;
  }

  public boolean isChangePasswordPeriodically()
  {
    return changePasswordPeriodically;
  }

  public boolean isSmtpServerConfigurated()
  {
    return smtpServerConfigurated;
  }

  public PeriodicityType getPeriodicityBase()
  {
    return periodicityBase;
  }

  public int getInterval()
  {
    return interval;
  }

  public boolean isPasswordReuseNotAllowed()
  {
    return passwordReuseNotAllowed;
  }

  public boolean isSendLoginDataAsEMail()
  {
    return sendLoginDataAsEMail;
  }

  public int getForgotLoginDataConfirmationCodeValidDuration()
  {
    return forgotLoginDataConfirmationCodeValidDuration;
  }

  public int getCreateNewUserLoginDataValidDuration()
  {
    return createNewUserLoginDataValidDuration;
  }

  public int getNumberOfOldPasswordsToSave()
  {
    return numberOfOldPasswordsToSave;
  }

  /**
   * Accepts only values above 2 that differ from the current one and reports whether it stored the
   * value. For example, 2 or the current size leave the field as it is and return false.
   */
  public boolean setMinimumSize(int minimumSize)
  {
    if (minimumSize > 2 && this.minimumSize != minimumSize) {
      this.minimumSize = minimumSize;
      return true;
    }
    return false;
  }

  /**
   * Switching to "all categories" also resets the count to 1. Switching back off keeps whatever
   * count is stored at that moment.
   */
  public boolean setUseAllCharacterCategories(boolean useAllCharacterCategories)
  {
    if (this.useAllCharacterCategories != useAllCharacterCategories) {
      this.useAllCharacterCategories = useAllCharacterCategories;
      if (useAllCharacterCategories) {
        this.numberOfCharacterCategoriesToUse = 1;
      }
      return true;
    }
    return false;
  }

  /**
   * No range is enforced here; returns true only when the value differs.
   */
  public boolean setNumberOfCharacterCategoriesToUse(int numberOfCharacterCategoriesToUse)
  {
    if (this.numberOfCharacterCategoriesToUse != numberOfCharacterCategoriesToUse) {
      this.numberOfCharacterCategoriesToUse = numberOfCharacterCategoriesToUse;
      return true;
    }
    return false;
  }

  public boolean setNamePartsNotAllowed(boolean namePartsNotAllowed)
  {
    if (this.namePartsNotAllowed != namePartsNotAllowed) {
      this.namePartsNotAllowed = namePartsNotAllowed;
      return true;
    }
    return false;
  }

  /**
   * Disabling periodic change resets the pair to MONTH and 1, while enabling keeps the current
   * pair. Unlike the setters above, this one reports nothing.
   */
  public void setChangePasswordPeriodically(boolean changePasswordPeriodically)
  {
    this.changePasswordPeriodically = changePasswordPeriodically;
    if (!changePasswordPeriodically) {
      periodicityBase = PeriodicityType.MONTH;
      interval = 1;
    }
  }

  public void setPeriodicityBase(PeriodicityType periodicityBase)
  {
    this.periodicityBase = periodicityBase;
  }

  public void setInterval(int interval)
  {
    this.interval = interval;
  }

  /**
   * Disabling the reuse rule also sets the number of saved old passwords to 0.
   */
  public void setPasswordReuseNotAllowed(boolean passwordReuseNotAllowed)
  {
    this.passwordReuseNotAllowed = passwordReuseNotAllowed;
    if (!passwordReuseNotAllowed)
      numberOfOldPasswordsToSave = 0;
  }

  public boolean setSendLoginDataAsEMail(boolean sendLoginDataAsEMail)
  {
    if (this.sendLoginDataAsEMail != sendLoginDataAsEMail) {
      this.sendLoginDataAsEMail = sendLoginDataAsEMail;
      return true;
    }
    return false;
  }

  public boolean setForgotLoginDataConfirmationCodeValidDuration(int forgotLoginDataConfirmationCodeValidDuration)
  {
    if (this.forgotLoginDataConfirmationCodeValidDuration != forgotLoginDataConfirmationCodeValidDuration) {
      this.forgotLoginDataConfirmationCodeValidDuration = forgotLoginDataConfirmationCodeValidDuration;
      return true;
    }
    return false;
  }

  public boolean setCreateNewUserLoginDataValidDuration(int createNewUserLoginDataValidDuration)
  {
    if (this.createNewUserLoginDataValidDuration != createNewUserLoginDataValidDuration) {
      this.createNewUserLoginDataValidDuration = createNewUserLoginDataValidDuration;
      return true;
    }
    return false;
  }

  public void setNumberOfOldPasswordsToSave(int numberOfOldPasswordsToSave)
  {
    this.numberOfOldPasswordsToSave = numberOfOldPasswordsToSave;
  }

  /**
   * checks the password characters against this configuration
   * 
   * @param password characters of the changed password
   * @param userInfo data of the user
   * @throws WrongCharacterException if the password violates this configuration
   */
  public void checkPasswordCharacters(char[] password, UserInfo userInfo) throws WrongCharacterException
  {
    try {
      // Length counts the chars in the array. For example, with minimumSize 8 the password
      // "abc1234" (7 chars) fails here before any other rule is checked.
      if (password.length < minimumSize) {
        throw createIllegalPasswordException(
                UIText.textDE("Ihr Kennwort benötigt mindestens eine Länge von %1 Zeichen.")
                .param("%1",
                       minimumSize)
                .build());
      }
      // With no categories configured, the category rule is skipped entirely.
      if (characterCategories.size() > 0) {
        // Example: with four categories listed, useAll false and numberOfCharacterCategoriesToUse
        // 3, the password needs 3 categories; with useAll true it needs all 4.
        int numberOfRequiredCategories = isUseAllCharacterCategories() ? characterCategories.size() : numberOfCharacterCategoriesToUse;
        Set<CharacterCategory> matchedCategories = new HashSet<>();
        for (char c : password) {
          // Each character is credited to the first listed category it matches, and then the inner
          // loop stops. The set holds each category once, however many characters hit it.
          CATEGORY_LOOP: for (CharacterCategory category : characterCategories) {
            if (category.matches(c)) {
                 matchedCategories.add(category);
              break CATEGORY_LOOP;
            }
          }
        }
        // Example: "abc12345" checked against all four categories with 3 required hits only
        // LOWER_CASE and DIGIT, so 2 < 3 and the "mindestens 3 der 4 Kategorien" message is
        // thrown.
        if (matchedCategories.size() < numberOfRequiredCategories) {
          UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
          // Joins the display texts of all configured categories, not just the missing ones.
          // Commas go between items and "und" before the last, so three categories give
          // "Großbuchstaben, Kleinbuchstaben und Zahlen". A single category is appended with no
          // separator.
          for (int index = 0; index < characterCategories.size() ; index++) {
            CharacterCategory category = characterCategories.get(index);
            if ( index > 0 ) {
              if ( index == characterCategories.size() - 1 ) {
                builder.appendSpace().append(UIText.DE("und")).appendSpace();
              } else {
                builder.append(", ");
              }
            }
            builder.append(category.getDisplayText());
          }
          // In this branch every configured category is required, so the message just lists them
          // without counts.
          if (isUseAllCharacterCategories()) {
                throw createIllegalPasswordException(
                    UITextBlock.textDE("Ihr Kennwort muss %1 enthalten.")
                    .param("%1",
                        builder.toUITextBlock())
                    .build());
          } else {
            // Uses singular wording for exactly one required category; otherwise the message names
            // both the required and the total count.
            if (numberOfRequiredCategories == 1) {
                throw createIllegalPasswordException(
                    UITextBlock.textDE("Ihr Kennwort muss mindestens eine der %1 Kategorien %2 enthalten.")
                      .param("%1",
                             characterCategories.size())
                      .param("%2",
                             builder.toUITextBlock())
                      .build());
            } else {
              throw createIllegalPasswordException(
                  UITextBlock.textDE("Ihr Kennwort muss mindestens %1 der %2 Kategorien %3 enthalten.")
                    .param("%1",
                           numberOfRequiredCategories)
                    .param("%2",
                           characterCategories.size())
                    .param("%3",
                           builder.toUITextBlock())
                    .build());
            }
          }
        }
      }

      if (isNamePartsNotAllowed()) {
        // Lowering both the password and the names makes the comparison case-insensitive.
        String passwordString = new String(password).toLowerCase();

        String loginName = userInfo.getLoginName();

        String firstname = userInfo.getFirstName();
        String lastname = userInfo.getLastName();
        // The login name is always checked, but first and last names only when not empty. This is
        // needed because contains("") is true for every string and would reject any password.
        if (passwordString.contains(loginName.toLowerCase()) ||
            (!StringUtil.isEmpty(firstname) && passwordString.contains(firstname.toLowerCase())) ||
            (!StringUtil.isEmpty(lastname) && passwordString.contains(lastname.toLowerCase()))) {
          throw createIllegalPasswordException(UIText.DE("Das Kennwort darf nicht Ihren Vor-, Nach- oder Benutzernamen enthalten."));
        }
      }
    } catch (WrongCharacterException wrongCharEx) {
      // wrapException returns the same instance, so the exception leaves this method unchanged.
      throw wrapException(wrongCharEx);
    }

  }

  /**
   * Builds the common message format: a fixed German heading, a line break, then the rule-specific
   * text passed in. It returns the exception without throwing it.
   */
  public static WrongCharacterException createIllegalPasswordException(@NotNull Data passwordRules)
  {
    UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
    builder.append(UIText.DE("Das Kennwort entspricht nicht den Kennwortrichtlinien!")).appendLine()
           .append(passwordRules);
    return new WrongCharacterException(builder.toUITextBlock());
  }

  private static WrongCharacterException wrapException(WrongCharacterException e)
  {
    return e;
  }
}
