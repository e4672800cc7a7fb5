/*
 * Keeps a user's favorites as a tree in which folders nest and hold navigation-point favorites.
 * Only a folder with its own user reference, normally the root, needs one, because getUser climbs
 * parent links until it finds a set user. The user sits in one extra persistent slot after the
 * superclass's fields and is read and written through the transaction's change manager. The same
 * reference is written to XML as a userOID attribute and resolved again through the
 * IdentifiableManager when a folder is rebuilt from XML.
 */
package com.calnolio.user.database.model;

import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.folder.AbstractIdentifiableFolder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.help.HelpID;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class FavoriteFolder extends AbstractIdentifiableFolder implements FavoriteElement, ChangeEventOwner,
      DefaultObjectGraphMember {
   /**
    * One key shared by every instance, built once in the static block from the class name.
    */
   private static ClassNotificationKey notificationKey;
   private User user;
   /**
    * Position of the user slot counted from the first slot after the superclass's fields;
    * readUserField and writeUserField add 8, so 0 addresses slot 8.
    */
   private static int userIndex;
   private static int spareIndex;

   /**
    * Leaves the user slot empty, so getUser on such a folder works only once its parent chain
    * reaches a folder that has a user.
    */
   public FavoriteFolder(NameData name) {
      super(name);
   }

   public FavoriteFolder(User user, NameData name) {
      super(name);
      Transaction cT = Transaction.current();
      this.writeUserField(user, userIndex, cT);
   }

   public FavoriteFolder(LNElement xmlElement) {
      super(xmlElement);
      this.readUserFromXML(xmlElement);
   }

   /**
    * Like the public user constructor, but also fixes the object ID; the user is written in the
    * current transaction.
    */
   FavoriteFolder(User user, long objectId, NameData name) {
      super(objectId, name);
      Transaction cT = Transaction.current();
      this.writeUserField(user, userIndex, cT);
   }

   /**
    * Used by createFolderCopy: it reads the original's user in the current transaction and points
    * the copy at that same User object.
    */
   private FavoriteFolder(FavoriteFolder original) {
      super(original);
      Transaction cT = Transaction.current();
      this.writeUserField((User)original.readUserField(userIndex, cT), userIndex, cT);
   }

   @Override
   @NotNull
   public NameData getNameData() {
      // A folder without a parent is the root and always shows the fixed German label, whatever
      // name it was created with.
      return this.getParent() == null ? UIName.DE("Meine Favoriten") : super.getNameData();
   }

   public String getNameAsString() {
      return DisplayDataFormatContextManager.toDisplayString(this.getNameData());
   }

   public NotificationKey getNotificationKey() {
      return notificationKey;
   }

   public final InternalNavigationPoint createNavigationPoint() {
      return null;
   }

   public short getChangeEventCategoryID() {
      return 7;
   }

   /**
    * Checks its own slot first, otherwise recurses to the parent; a folder two levels below the
    * root with no user of its own reads three slots before the root answers. A root with an empty
    * slot throws, so roots must be created with a user.
    */
   @Override
   public User getUser() {
      Transaction cT = Transaction.current();
      if (this.readUserField(userIndex, cT) != null) {
         return (User)this.readUserField(userIndex, cT);
      } else if (this.getParent() == null) {
         throw new IllegalStateException("snh: no user set in favorite-root!");
      } else {
         return ((FavoriteFolder)this.getParent()).getUser();
      }
   }

   public boolean objectAllowsWriteAccess() {
      // Write access follows the resolved owning user, so folders without their own user answer as
      // their nearest ancestor with a user does.
      return this.getUser().objectAllowsWriteAccess();
   }

   protected HelpID getFolderElementHelpID() {
      return null;
   }

   @Override
   protected FavoriteFolder createFolderCopy() {
      return new FavoriteFolder(this);
   }

   protected boolean isChildElementCopyable(FolderElement childElement) {
      return true;
   }

   /**
    * While the owning user is itself inside a kill context no rejecting reasons are added, so the
    * folder does not block the user's removal; otherwise the superclass fills the list.
    */
   @Override
   protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> rejectingReasons) {
      boolean isWithinUserKillContext = this.getUser().isWithinKillContext();
      if (!isWithinUserKillContext) {
         super.fillWithKillRejectingReasons(rejectingReasons);
      }

   }

   protected void enrichChildXMLElement(LNElement childXMLElement, FolderElement childElement) {
   }

   protected int getRootFolderListIndex() {
      return 0;
   }

   /**
    * Accepts nested favorite folders and navigation-point favorites; any other element raises a
    * user-facing error that names the element.
    */
   protected void validate(FolderElement candidate) throws IllegalUserActionException {
      if (!(candidate instanceof FavoriteFolder)) {
         if (candidate instanceof NavigationPointFavorite) {
            return;
         }

         throw new IllegalUserActionException(UIText.textDE("Das Element '%1' kann nicht eingefügt werden, da es kein Favorit-Element ist!").param("%1", candidate.getName()).build());
      }

   }

   /**
    * This hook builds every child element it is given as a navigation-point favorite.
    */
   @Override
   protected FolderElement createChildByXMLElement(LNElement childXMLElement) {
      return new NavigationPointFavorite(childXMLElement);
   }

   /**
    * Adds userOID only when this folder holds its own user; folders that inherit the user from a
    * parent are written without it and get it again through the parent after reading.
    */
   @Override
   public LNElement getLNXMLElement(String elementName) {
      Transaction cT = Transaction.current();
      LNElement xmlElement = super.getLNXMLElement(elementName);
      if (this.readUserField(userIndex, cT) != null) {
         xmlElement.setAttribute("userOID", XMLUtil.toString(((User)this.readUserField(userIndex, cT)).getObjectID()));
      }

      return xmlElement;
   }

   /**
    * Without the attribute the slot stays empty and the user is later found through the parent.
    */
   private void readUserFromXML(LNElement xmlElement) {
      Transaction cT = Transaction.current();
      if (XMLUtil.containsAttribute(xmlElement, "userOID")) {
         long userOID = XMLUtil.getLong(xmlElement, "userOID");
         IdentifiableManager mgr = IdentifiableManager.current();
         this.writeUserField((User)mgr.getIdentifiableThrowRuntimeException(userOID), userIndex, cT);
      }

   }

   // indices below 8 belong to the persistent fields of the superclass
   @Override
   public Object _ln_getFieldValue(int index) {
      if (index < 8) {
         return super._ln_getFieldValue(index);
      } else {
         switch (index - 8) {
            case 0:
               return this.user;
            default:
               throw new IllegalStateException("wrong index: " + index);
         }
      }
   }

   @Override
   public void _ln_setFieldValue(int index, Object value) {
      if (index < 8) {
         super._ln_setFieldValue(index, value);
      } else {
         switch (index - 8) {
            case 0:
               this.user = (User)value;
               return;
            default:
               throw new IllegalStateException("wrong index: " + index);
         }
      }
   }

   /**
    * The superclass's 8 fields plus the single user slot.
    */
   @Override
   public int _ln_getFieldCount() {
      return 9;
   }

   @Override
   public String _ln_getFieldName(int index) {
      if (index < 8) {
         return super._ln_getFieldName(index);
      } else {
         switch (index - 8) {
            case 0:
               return "user";
            default:
               throw new IllegalStateException("wrong index: " + index);
         }
      }
   }

   @Override
   public boolean _ln_isSwappedField(int index) {
      if (index < 8) {
         return super._ln_isSwappedField(index);
      } else {
         switch (index - 8) {
            case 0:
               return false;
            default:
               throw new IllegalStateException("wrong index: " + index);
         }
      }
   }

   /**
    * Uses slot index + 8 through the transaction's change manager, the same slot that
    * _ln_getFieldValue serves in case 0.
    */
   private Object readUserField(int index, Transaction cT) {
      return this._ln_getChangeManager(cT).getFieldValue(this, index + 8, cT);
   }

   private void writeUserField(Object value, int index, Transaction cT) {
      this._ln_getChangeManager(cT).setFieldValue(this, index + 8, value, cT);
   }

   private Object readSwapField(int index, Transaction cT) {
      return cT.readSwapData(this, index + super._ln_getFieldCount());
   }

   private void writeSwapField(Object value, int index, Transaction cT) {
      cT.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
   }

   /**
    * Unlike the other constructors, these two only hand the element to the superclass and do not
    * write the user slot.
    */
   public FavoriteFolder(LogConstructorElement element) {
      super(element);
   }

   public FavoriteFolder(InstanceConstructorElement element) {
      super(element);
   }

   static {
      notificationKey = new ClassNotificationKey(FavoriteFolder.class.getName());
      userIndex = 0;
      spareIndex = 1;
   }
}
