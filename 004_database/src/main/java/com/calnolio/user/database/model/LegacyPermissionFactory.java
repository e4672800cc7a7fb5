/*
 * Turns permission elements from older XML exports into Permission objects. createPermission reads
 * the className attribute, passes it through XMLClassNameConverter and dispatches to one builder
 * per known legacy class. Each builder reads that element's attributes and calls a Permission or
 * TranslationUtil factory. An empty class name is still accepted as a plain permission when
 * category and value are present; anything else is logged and mapped to Permission.NIL rather than
 * raising an exception.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.server.model.XMLClassNameConverter;
import com.calnolio.identifiable.shared.misc.TranslationUtil;

import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.permission.Permission;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class LegacyPermissionFactory {
   public static Permission createPermission(LNElement xmlElement) {
      String className = XMLUtil.getString(xmlElement, "className");

      // Matching is on the converted name, so old names that the converter rewrites reach the same
      // cases.
      switch(XMLClassNameConverter.convertIfConvertable(className)) {
         case "com.calnolio.sarah.database.model.user.PersistentPermission$Default":
            return createDefaultPermission(xmlElement);
         case "com.calnolio.sarah.database.model.user.PersistentPermission$ObjectID":
            return createObjectPermission(xmlElement);
         case "com.calnolio.sarah.database.model.user.PersistentPermission$AllObjectIDs":
            return createAllObjectsPermission(xmlElement);
         case "com.calnolio.sarah.database.model.user.PersistentPermission$Category":
            return createCategoryPermission(xmlElement);
         case "com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.permission.ConsolidationAreaAccessPermission":
            return createConsolidationAreaPermission(xmlElement);
         case "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.permission.AccountingAreaAccessPermission":
            return createAccountingAreaPermission(xmlElement);
         case "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.permission.OrganisationElementAccessPermission":
            return createConsolidatablePermission(xmlElement);
         case "com.calnolio.adam.database.model.translation.PersistentLanguageTranslationPermission":
            return createTranslationPermission(xmlElement);
         // Elements written without a className count as a plain permission when both category and
         // value are present.
         case "":
            if (xmlElement.getAttribute("category") != null && xmlElement.getAttribute("value") != null) {
               return createDefaultPermission(xmlElement);
            }

            Logger.info("WARNING - Permission", Text.valueOf("No className is set and Permission is not DefaultPermission"));
            return Permission.NIL;
         default:
            Logger.info("WARNING - Permission", Text.valueOf(className + " not converted"));
            return Permission.NIL;
      }
   }

   /**
    * Without the all-consolidatables flag this builds a hierarchy permission for one OID. Children
    * are included unless isChildrenIncluded is false, and write access defaults to false.
    */
   private static Permission createConsolidationAreaPermission(LNElement xmlElement) {
      if (XMLUtil.getBoolean(xmlElement, "isAllConsolidatablesPermission", false)) {
         return Permission.createAllObjectsPermission(XMLUtil.getBoolean(xmlElement, "isWritePermission", false), "ConsolidationAreaAccessPermission");
      } else {
         long consolidatableOID = XMLUtil.getLong(xmlElement, "consolidatableOID");
         boolean includeChildren = XMLUtil.getBoolean(xmlElement, "isChildrenIncluded", true);
         boolean needsWriteAccess = XMLUtil.getBoolean(xmlElement, "isWritePermission", false);
         return Permission.createHierarchyAccessPermission(consolidatableOID, needsWriteAccess, "ConsolidationAreaAccessPermission", includeChildren);
      }
   }

   private static Permission createAccountingAreaPermission(LNElement xmlElement) {
      if (XMLUtil.getBoolean(xmlElement, "isAllConsolidatablesPermission", false)) {
         return Permission.createAllObjectsPermission(XMLUtil.getBoolean(xmlElement, "isWritePermission", false), "AccountingAreaAccessPermission");
      } else {
         long consolidatableOID = XMLUtil.getLong(xmlElement, "consolidatableOID");
         boolean includeChildren = XMLUtil.getBoolean(xmlElement, "isChildrenIncluded", true);
         boolean needsWriteAccess = XMLUtil.getBoolean(xmlElement, "isWritePermission", false);
         return Permission.createHierarchyAccessPermission(consolidatableOID, needsWriteAccess, "AccountingAreaAccessPermission", includeChildren);
      }
   }

   /**
    * Same layout as the two area builders, but no write flag is read: both variants are always
    * built without write access.
    */
   private static Permission createConsolidatablePermission(LNElement xmlElement) {
      if (XMLUtil.getBoolean(xmlElement, "isAllConsolidatablesPermission", false)) {
         return Permission.createAllObjectsPermission(false, "ConsolidatableHierarchyAccessPermission");
      } else {
         long consolidatableOID = XMLUtil.getLong(xmlElement, "consolidatableOID");
         boolean includeChildren = XMLUtil.getBoolean(xmlElement, "isChildrenIncluded", true);
         return Permission.createHierarchyAccessPermission(consolidatableOID, false, "ConsolidatableHierarchyAccessPermission", includeChildren);
      }
   }

   /**
    * Here and in the next two builders, a missing isWritePermission attribute means write access.
    */
   private static Permission createCategoryPermission(LNElement xmlElement) {
      String category = XMLUtil.getString(xmlElement, "category");
      return Permission.createCategoryPermission(XMLUtil.getBoolean(xmlElement, "isWritePermission", true), category);
   }

   private static Permission createAllObjectsPermission(LNElement xmlElement) {
      // For this kind of permission, the category attribute carries the element class name.
      String elementClassName = XMLUtil.getString(xmlElement, "category");
      return Permission.createAllObjectsPermission(XMLUtil.getBoolean(xmlElement, "isWritePermission", true), elementClassName);
   }

   private static Permission createObjectPermission(LNElement xmlElement) {
      long objectID = XMLUtil.getLong(xmlElement, "objectID");
      String className = XMLUtil.getString(xmlElement, "category");
      return Permission.createObjectPermission(objectID, XMLUtil.getBoolean(xmlElement, "isWritePermission", true), className);
   }

   /**
    * Reads write access from needsWriteAccess rather than isWritePermission, defaulting to false.
    * Each InferiorPermission child goes back through createPermission, so nested entries may be
    * any supported legacy class, and unknown ones become NIL inside the array.
    */
   private static Permission createDefaultPermission(LNElement xmlElement) {
      boolean writeAccess = XMLUtil.getBoolean(xmlElement, "needsWriteAccess", false);
      String category = XMLUtil.getString(xmlElement, "category");
      String value = XMLUtil.getString(xmlElement, "value");
      List<LNElement> inferiorsListXML = xmlElement.getChildren("InferiorPermission");
      Permission[] inferior = inferiorsListXML.stream().map(LegacyPermissionFactory::createPermission).collect(Collectors.toList()).toArray(new Permission[inferiorsListXML.size()]);
      return Permission.createPermission(writeAccess, value, category, inferior);
   }

   /**
    * Only the uiLanguageKey attribute is used.
    */
   private static Permission createTranslationPermission(LNElement xmlElement) {
      return TranslationUtil.createLanguageTranslationPermission(xmlElement.getAttribute("uiLanguageKey"));
   }
}
