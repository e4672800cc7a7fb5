/*
 * Folder in a tree of users whose children may only be User objects or other UserFolders, and
 * whose parent must itself be a UserFolder. Each constructor that builds a new, copied or
 * XML-loaded folder calls handleDomainID; the two persistence constructors only delegate. Children
 * are written to XML with a numeric type attribute and read back by createChildByXMLElement. That
 * method turns type 1 into a User, retires type 2 entries as legacy consultant users without
 * creating a child, and rejects other types. The folder with object ID 202 shows a fixed display
 * name.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;
import com.calnolio.user.shared.datamodel.UserType;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * User folder. Contains User and UserFolder elements.
 */
public class UserFolder
  extends AbstractUserFolder
  implements UserElement, DefaultObjectGraphMember {
  public UserFolder(NameData name) {
    super(name);
    handleDomainID();
  }

  /**
   * Copy constructor reached only through createFolderCopy; like the other building constructors,
   * it calls handleDomainID once the superclass is set up.
   */
  private UserFolder(UserFolder userFolder) {
    super(userFolder);
    handleDomainID();
  }

  @Override
  @NotNull
  public NameData getNameData() {
    // the root user folder always has a fixed display name
    if(getObjectID() == 202L) {
      return UIName.DE("Benutzer");
    }
    else {
      return super.getNameData();
    }
  }

  /**
   * Formats getNameData for display, so the root folder yields its fixed name rather than the
   * stored one.
   */
  public String getNameAsString() {
    return DisplayDataFormatContextManager.toDisplayString(getNameData());
  }

  public UserFolder(long objectID, NameData name) {
    super(objectID, name);
    handleDomainID();
  }

  public UserFolder(LNElement element) {
    super(element);
    handleDomainID();
  }

  protected int getRootFolderListIndex() {
    return 1;
  }

  @Override
  protected void validateParent(Folder parentFolder) {
    // Runs the superclass checks first, then requires a UserFolder parent. A null parent also
    // fails the instanceof test and is refused with IllegalUserActionException.
    super.validateParent(parentFolder);
    if(! (parentFolder instanceof UserFolder)) {
      throw new IllegalUserActionException(UIText.textDE("Bitte geben Sie ein Elternelement für das Element '%1' vom Typ '%2' an!")
                                                  .param("%1", getName())
                                                  .param("%2",
                                                         Text.valueOf("GroupElements"))
                                                  .build());
    }
  }

  /**
   * Only checks that a name is present; no uniqueness or format rule is applied here.
   */
  protected void validateName(NameData folderName) {
    IdentifiableUtil.validateNamePresence(folderName);
  }

  protected HelpID getFolderElementHelpID() {
    // The root folder, which has no parent, gets no help ID.
    return (getParent() == null ?
	  null :
	  HelpID.create("GroupElements"));
  }

  protected void validate(FolderElement folderElement)
    throws IllegalUserActionException {
    // The empty branches accept User and UserFolder children; any other element is refused.
    if(folderElement instanceof User) {
      ;
    }
    else if(folderElement instanceof UserFolder) {
      ;
    }
    else {
      throw new IllegalUserActionException(
       UIText.textDE("Das Element '%1' ist weder ein Benutzer noch ein "
                       + "Benutzer-Ordner!")
             .param("%1", folderElement.getName())
	     .build());
    }
  }

  /*****************************************************************************
   *
   * converter: UserFolder <-> XML
   *
   ****************************************************************************/

  protected void enrichChildXMLElement(LNElement childXMLElement,
                                       FolderElement folderElement) {
    // Only User children get a type attribute, written as DEFAULT_USER; any other child reaching
    // here throws IllegalArgumentException.
    if(folderElement instanceof User) {
      childXMLElement.setAttribute("type", XMLUtil.toString(UserElement.DEFAULT_USER));
    }
    else  {
      throw new IllegalArgumentException("snh: invalid userElement: "
                                           + folderElement.getClass()
                                           .getSimpleName());
    }
  }

  @Override
  protected UserFolder createFolderCopy() {
    return new UserFolder(this);
  }

  @Override
  protected UserElement createChildByXMLElement(LNElement childXMLElement) {

    // The type attribute written by enrichChildXMLElement selects how the child is rebuilt.
    byte elementType = XMLUtil.getByte(childXMLElement, "type");

    if(elementType == UserElement.DEFAULT_USER) {

      User user = new User(childXMLElement);
      // with assertions enabled, users other than the server administrator are registered for the consistency check
      assert(user.getUserType() == UserType.SERVER_ADMINISTRATOR ||
               UserMetaDataService.get().addUserToConsistencyCheck(user.getObjectID()));

      return user;
    }
    else if(elementType == 2) {
      final Long userID =
        XMLUtil.getLong(childXMLElement, "oid");
      LNConsultantUserLegacy.registerLegacyUser(userID);
      Logger.log("UPDATE.MESSAGES",
                 Text.safeValueOf("LNConsultantUser found with OID="
                                  + userID
                                  + ". LNConsultantUser will be removed "
                                  + "everywhere. "));
      final NameData nameData = extractNameData(childXMLElement);
      UserModelHolder.current().getUserModel().
        legacySetCalnoLioConsultantNameAndOID(nameData, userID);
      return null;
    }
    else {
      // Any other type value stops loading with IllegalArgumentException.
      throw new IllegalArgumentException("snh: invalid element-type: "
                                           + elementType);
    }
  }

  /**
   * These persistence constructors only delegate and, unlike the others, do not call
   * handleDomainID.
   */
  public UserFolder(LogConstructorElement element) {
    super(element);
  }

  public UserFolder(InstanceConstructorElement element) {
    super(element);
  }
}
