/*
 * Records at most one special legacy user OID during an XML restore by storing it as an import
 * handler in UserModelXMLRestoreContext under a private enum key. registerLegacyUser records the
 * OID and refuses a second one, and the isLNConsultantUser checks compare a given OID with the
 * recorded one. When nothing is registered, the XML variant answers false without reading the
 * attribute.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.database.model.util.ImportHandlerKey;

import ln.base_util.EqualsAndHashCodeUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public final class LNConsultantUserLegacy {
   /**
    * Throwing here stops instantiation even through reflection; the class is used only through its
    * static methods.
    */
   private LNConsultantUserLegacy() {
      throw new UnsupportedOperationException("snh");
   }

   public static boolean isLNConsultantUser(LNElement xmlElement, String attr) {
      return isLegacyCase() ? isLNConsultantUser(XMLUtil.getLong(xmlElement, attr)) : false;
   }

   public static boolean isLNConsultantUser(Long userOID) {
      return EqualsAndHashCodeUtil.equals(userOID, getLegacyUser());
   }

   public static boolean isLegacyCase() {
      return hasLegacyUser();
   }

   static void registerLegacyUser(@NotNull Long userOID) {
      if (hasLegacyUser()) {
         throw new IllegalStateException("More then one LNConsultantUser found. Legacy aborted!");
      } else {
         UserModelXMLRestoreContext.putImportHandler(LNConsultantUserLegacy.LegacyImportKey.KEY, userOID);
      }
   }

   private static Long getLegacyUser() {
      return (Long)UserModelXMLRestoreContext.getImportHandlerFor(LNConsultantUserLegacy.LegacyImportKey.KEY);
   }

   private static boolean hasLegacyUser() {
      return UserModelXMLRestoreContext.getImportHandlerFor(LNConsultantUserLegacy.LegacyImportKey.KEY) != null;
   }

   private static enum LegacyImportKey implements ImportHandlerKey {
      KEY;

      private LegacyImportKey() {
      }
   }
}
