/*
 * Models a folder in the user-group tree that may hold only user groups and nested group folders,
 * and may itself sit only under another group folder. validate and validateParent enforce these
 * rules by throwing IllegalUserActionException with a German message. Children rebuilt from XML
 * always become UserGroup objects.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.help.HelpID;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class UserGroupFolder extends AbstractUserFolder implements UserElement, DefaultObjectGraphMember {

    public UserGroupFolder(LNElement element) {
        super(element);
        handleDomainID();
    }

    public UserGroupFolder(NameData name) {
        super(name);
        handleDomainID();
    }

    public UserGroupFolder(Long id, NameData name) {
        super(id, name);
        handleDomainID();
    }

    /**
     * Used only by createFolderCopy, so copies also run handleDomainID after the superclass copy.
     */
    private UserGroupFolder(UserGroupFolder copy) {
        super(copy);
        handleDomainID();
    }

    @Override
    @NotNull
    public NameData getNameData() {
        // the folder with object ID 201 always carries the fixed name "Benutzergruppen"
        if (this.getObjectID() == 201L) {
            return UIName.DE("Benutzergruppen");
        }
        return super.getNameData();
    }

    /**
     * Goes through getNameData, so the folder with ID 201 renders its fixed name here too.
     */
    public String getNameAsString() {
        return DisplayDataFormatContextManager.toDisplayString(getNameData());
    }

    protected int getRootFolderListIndex() {
        return 0;
    }

    @Override
    protected UserGroupFolder createFolderCopy() {
        return new UserGroupFolder(this);
    }

    /**
     * A folder without a parent gets no help ID; every nested folder shares the GroupElements help
     * entry.
     */
    protected HelpID getFolderElementHelpID() {
        if (getParent() == null) {
            return null;
        }
        return HelpID.create("GroupElements");
    }

    /**
     * Rejects any child that is neither a UserGroup nor a UserGroupFolder, putting the rejected
     * element's name into the %1 slot of the message.
     */
    protected void validate(FolderElement element) throws IllegalUserActionException {
        if (!(element instanceof UserGroup) && !(element instanceof UserGroupFolder)) {
            throw new IllegalUserActionException(
                    UIText.textDE("Das Element '%1' ist weder eine Benutzergruppe noch ein Benutzergruppen-Ordner!")
                            .param("%1", element.getName()).build());
        }
    }

    @Override
    protected UserGroup createChildByXMLElement(LNElement element) {
        return new UserGroup(element);
    }

    protected void enrichChildXMLElement(LNElement xmlElement, FolderElement element) {
    }

    @Override
    protected void validateParent(Folder parent) {
        // Superclass checks run first, so their failures come before the type check below.
        super.validateParent(parent);
        if (!(parent instanceof UserGroupFolder)) {
            throw new IllegalUserActionException(
                    UIText.textDE("Bitte geben Sie ein Elternelement für das Element '%1' vom Typ '%2' an!")
                            .param("%1", getName()).param("%2", Text.valueOf("UserGroupFolder")).build());
        }
    }

    /**
     * Only requires a name to be present; no other name rule is applied.
     */
    protected void validateName(NameData nameData) {
        IdentifiableUtil.validateNamePresence(nameData);
    }

    static private int instanceCount = 0;

    /**
     * Restore constructors for the persistence log and snapshot; they hand the element straight to
     * the superclass.
     */
    public UserGroupFolder(LogConstructorElement logConstructorElement) {
        super(logConstructorElement);
    }

    public UserGroupFolder(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }
}
