/*
 * Contract for reading and changing a user's personal and business contact fields, one at a time
 * or all together as a String-keyed map, plus access to the user's PersistentImage.
 */
package com.calnolio.user.database.model;

import com.calnolio.user.shared.misc.UserKeys;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Methoden für Kontakt-Daten der Benutzer.
 */
public interface UserContactDetails {

  String getFirstName();

  boolean setFirstName(String newFirstName);

  String getLastName();

  boolean setLastName(String newLastName);

  @NotNull
  String getEMail();

  boolean setEMail(String newEMail);

  boolean setSalutation(UserKeys.DPSectionParams.Salutation newSalutation);

  String getTitle();

  boolean setTitle(String newTitle);

  String getCompany();

  boolean setCompany(String newCompany);

  String getAddress();

  boolean setAddress(String newAddress);

  String getPosition();

  boolean setPosition(String newPosition);

  String getDepartment();

  boolean setDepartment(String newDepartment);

  String getPhone();

  boolean setPhone(String newPhoneNumber);

  Map<String, Object> getContactDetailMap();

  /**
   * Replaces the details as a whole map, the counterpart of getContactDetailMap.
   */
  boolean setUserContactDetailsMap(Map<String, Object> newUserContactDetails);

  PersistentImage getPersistentImage();
}
