/*
 * Stores grantable permissions in persistent form as an all-permissions flag plus a map from
 * permission category to the set of permissions in it. setPermissionStore copies a
 * GrantablePermissionStore into that form, and createPermissionStore builds a store from it again
 * using plain HashMap and HashSet copies. matchesPermissionStore tells whether a store holds the
 * same content. toLNElement and the XML constructor write and read the same layout of
 * PermissionCategory and Permission elements. The flag is read and written through the
 * transaction's change manager, while the map is assigned directly and afterwards changed in
 * place.
 */
package com.calnolio.user.database.model;

import com.calnolio.permission.GrantablePermissionStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.permission.Permission;
import ln.base_encode.Encodings;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.persistent.maps.PersistentLinkedHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

@Persistent
public class GrantablePermissionAssignment extends DefaultPersistentObject implements DefaultObjectGraphMember {
   /**
    * Keyed by category; insertion order is kept, which fixes the order of the PermissionCategory
    * elements written to XML.
    */
   private PersistentMap<String, PersistentSet<Permission>> permissionMap;
   private boolean allPermissions;
   private static int permissionMapIndex;
   private static int allPermissionsIndex;
   private static int spareIndex;

   /**
    * A new assignment grants everything and holds no categories until setPermissionStore narrows
    * it.
    */
   GrantablePermissionAssignment() {
      Transaction cT = Transaction.current();
      this.permissionMap = new PersistentLinkedHashMap<>();
      this.writeFieldValue(true, allPermissionsIndex, cT);
   }

   /**
    * A missing allPermissions attribute means false. Each PermissionCategory child becomes one
    * entry; when two children share a category name, the later one replaces the earlier.
    */
   GrantablePermissionAssignment(LNElement xmlElement) {
      Transaction cT = Transaction.current();
      this.permissionMap = new PersistentLinkedHashMap<>();
      this.writeFieldValue(XMLUtil.getBoolean(xmlElement, "allPermissions", false), allPermissionsIndex, cT);

      for (LNElement permissionCategoryXml : xmlElement.getChildren("PermissionCategory")) {
         String permissionCategory = XMLUtil.getString(permissionCategoryXml, "permissionCategory", null);
         PersistentSet<Permission> permissions = new PersistentHashSet<>();

         for (LNElement permissionXml : permissionCategoryXml.getChildren("Permission")) {
            permissions.add(Encodings.decodeFromXML(XMLUtil.getString(permissionXml, "permission")));
         }

         this.permissionMap.put(permissionCategory, permissions);
      }
   }

   /**
    * When the store grants everything, only the LoginPermissions entry survives. Otherwise the map
    * is rebuilt by grouping the store's local permissions by category, e.g. A and B in category X
    * and C in Y give {X: {A, B}, Y: {C}}.
    */
   public void setPermissionStore(GrantablePermissionStore store) {
      Transaction cT = Transaction.current();
      this.writeFieldValue(store.hasAllPermissions(), allPermissionsIndex, cT);
      if (!(Boolean)this.readFieldValue(allPermissionsIndex, cT)) {
         this.permissionMap.clear();
         Iterator<Permission> permissionIterator = store.getLocalPermissionsIterator();

         while(permissionIterator.hasNext()) {
            Permission permission = permissionIterator.next();
            this.permissionMap.computeIfAbsent(permission.getPermissionCategory(), (s) -> {
               return new PersistentHashSet<>();
            }).add(permission);
         }
      } else {
         // Taken before clear() so that it can be put back afterwards.
         PersistentSet<Permission> loginPermissions = this.permissionMap.get("LoginPermissions");
         this.permissionMap.clear();
         if (loginPermissions != null) {
            this.permissionMap.put("LoginPermissions", loginPermissions);
         }
      }

   }

   /**
    * Each set is copied into a new HashSet, so the returned store holds none of the persistent
    * sets.
    */
   public GrantablePermissionStore createPermissionStore() {
      Transaction cT = Transaction.current();
      Map tempMap = new HashMap();
      Iterator<Map.Entry<String, PersistentSet<Permission>>> entryIterator = this.permissionMap.entrySet().iterator();

      while(entryIterator.hasNext()) {
         Map.Entry<String, PersistentSet<Permission>> entry = entryIterator.next();
         tempMap.putIfAbsent(entry.getKey(), new HashSet(entry.getValue()));
      }

      return new GrantablePermissionStore(tempMap, (Boolean)this.readFieldValue(allPermissionsIndex, cT));
   }

   /**
    * Writes every category with its encoded permissions even when the flag is true, so a retained
    * LoginPermissions entry is saved as well.
    */
   LNElement toLNElement(String xmlName) {
      Transaction cT = Transaction.current();
      LNElement xmlElement = new LNElement(xmlName);
      xmlElement.setAttribute("allPermissions", XMLUtil.toString(((Boolean)this.readFieldValue(allPermissionsIndex, cT)).booleanValue()));
      Iterator<Map.Entry<String, PersistentSet<Permission>>> entryIterator = this.permissionMap.entrySet().iterator();

      while(entryIterator.hasNext()) {
         Map.Entry<String, PersistentSet<Permission>> entry = entryIterator.next();
         LNElement permissionCategoryXml = new LNElement("PermissionCategory");
         permissionCategoryXml.setAttribute("permissionCategory", XMLUtil.toString(entry.getKey()));
         Iterator<Permission> permissionIterator = entry.getValue().iterator();

         while(permissionIterator.hasNext()) {
            Permission permission = permissionIterator.next();
            LNElement permissionXml = new LNElement("Permission");
            permissionXml.setAttribute("permission", Encodings.encodeToXML(permission));
            permissionCategoryXml.addChild(permissionXml);
         }

         xmlElement.addChild(permissionCategoryXml);
      }

      return xmlElement;
   }

   /**
    * A null store or a differing flag gives false, and when both grant everything the result is
    * true without looking at the map. Otherwise the store's local permissions are grouped as
    * setPermissionStore does and compared with the stored map, so true means setPermissionStore
    * would rebuild the same content.
    */
   boolean matchesPermissionStore(@Nullable GrantablePermissionStore store) {
      Transaction cT = Transaction.current();
      if (store != null && (Boolean)this.readFieldValue(allPermissionsIndex, cT) == store.hasAllPermissions()) {
         if ((Boolean)this.readFieldValue(allPermissionsIndex, cT)) {
            return true;
         } else {
            PersistentMap<String, PersistentSet<Permission>> currentPermissions = new PersistentLinkedHashMap<>();
            Iterator<Permission> permissionIterator = store.getLocalPermissionsIterator();

            while(permissionIterator.hasNext()) {
               Permission permission = permissionIterator.next();
               currentPermissions.computeIfAbsent(permission.getPermissionCategory(), (s) -> {
                  return new PersistentHashSet<>();
               }).add(permission);
            }

            return this.permissionMap.equals(currentPermissions);
         }
      } else {
         return false;
      }
   }

   /**
    * Indices are used directly, matching permissionMapIndex and allPermissionsIndex without any
    * offset.
    */
   public Object _ln_getFieldValue(int index) {
      switch (index) {
         case 0:
            return this.permissionMap;
         case 1:
            return this.allPermissions;
         default:
            throw new IllegalStateException("wrong index: " + index);
      }
   }

   public void _ln_setFieldValue(int index, Object value) {
      switch (index) {
         case 0:
            this.permissionMap = (PersistentMap)value;
            break;
         case 1:
            this.allPermissions = (Boolean)value;
            break;
         default:
            throw new IllegalStateException("wrong index: " + index);
      }

   }

   @Override
   public int _ln_getFieldCount() {
      return 2;
   }

   public String _ln_getFieldName(int index) {
      switch (index) {
         case 0:
            return "permissionMap";
         case 1:
            return "allPermissions";
         default:
            throw new IllegalStateException("wrong index: " + index);
      }
   }

   public boolean _ln_isSwappedField(int index) {
      switch (index) {
         case 0:
            return false;
         case 1:
            return false;
         default:
            throw new IllegalStateException("wrong index: " + index);
      }
   }

   /**
    * Reads through the transaction's change manager using the unshifted index.
    */
   private Object readFieldValue(int index, Transaction cT) {
      return this._ln_getChangeManager(cT).getFieldValue(this, index, cT);
   }

   private void writeFieldValue(Object value, int index, Transaction cT) {
      this._ln_getChangeManager(cT).setFieldValue(this, index, value, cT);
   }

   private Object readSwapField(int index, Transaction cT) {
      return cT.readSwapData(this, index + super._ln_getFieldCount());
   }

   private void writeSwapField(Object value, int index, Transaction cT) {
      cT.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
   }

   public GrantablePermissionAssignment(LogConstructorElement element) {
      super(element);
   }

   public GrantablePermissionAssignment(InstanceConstructorElement element) {
      super(element);
   }

   static {
      permissionMapIndex = 0;
      allPermissionsIndex = 1;
      spareIndex = 2;
   }
}
