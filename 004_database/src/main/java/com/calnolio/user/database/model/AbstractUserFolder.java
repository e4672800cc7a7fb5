/*
 * Base class for folders in the user workspace. It renders a folder as a tree node with a symbol,
 * a row format and the change event protocol enabled. It builds a navigation point that is refused
 * without permission to observe users and user groups. It also forbids copying of child elements.
 * The constructors cover each way a folder is built, from XML, from ID and name, from name only,
 * as a copy, or from log and snapshot constructor elements, and all pass straight to the
 * superclass.
 */
package com.calnolio.user.database.model;

import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.identifiable.database.model.folder.AbstractIdentifiableFolder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.user.database.rql.UserFolderDomainIdentifiable;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractUserFolder extends AbstractIdentifiableFolder implements UserElement, UserFolderDomainIdentifiable, ChangeEventOwner, DefaultObjectGraphMember {
    private static int counter = 0;

    /**
     * A single static key built from User's class name, not the folder's. Every folder subclass
     * returns this same instance.
     */
    private static ClassNotificationKey notificationKey = new ClassNotificationKey(User.class.getName());

    protected AbstractUserFolder(LNElement source) {
        super(source);
    }

    protected AbstractUserFolder(Long objectID, NameData nameData) {
        super(objectID, nameData);
    }

    protected AbstractUserFolder(NameData nameData) {
        super(nameData);
    }

    protected AbstractUserFolder(AbstractUserFolder copy) {
        super(copy);
    }

    @Override
    public NotificationKey getNotificationKey() {
        return notificationKey;
    }

    @Override
    public short getChangeEventCategoryID() {
        // A fixed constant returned for every subclass, since no override per folder type exists
        // here.
        return 8;
    }

    /**
     * Final, so every subclass gets the same node. The URI path is asked from the current
     * UserModelHolder's user folder RQL manager, so a holder must be current when this runs.
     */
    @Override
    public final TreeDataNode createTreeDataNode(@NotNull Symbol symbol, final int rowFormatTypeID) {
        FolderTreeDataNode placementTreeDataNode = new FolderTreeDataNode(getObjectID(), getNameData(), getClass().getName(), isGeneralPropertiesEditable(), UserModelHolder.current().getUserFolderRQLManager().getURIPath(this));
        placementTreeDataNode.setSymbol(symbol);
        placementTreeDataNode.setRowFormatID(rowFormatTypeID);
        placementTreeDataNode.setShowChangeEventProtocolEnabled();
        return placementTreeDataNode;
    }

    @Override
    public final InternalNavigationPoint createNavigationPoint() throws NavigationException {
        // Built before the check so that the denial exception can carry the navigation point.
        ObjectIDNavigationPoint objectIDNavigationPoint = new ObjectIDNavigationPoint("userSection_", this.getNameData(), getObjectID());
        // Without observe permission on the current SecurityManager, navigation fails with
        // NavigationException.denied instead of returning a point.
        if (!com.calnolio.permission.SecurityManager.current().canObserveUserAndUserGroupsWorkspace()) {
            throw NavigationException.denied(objectIDNavigationPoint);
        }
        return objectIDNavigationPoint;
    }

    @Override
    protected boolean isChildElementCopyable(FolderElement childElement) {
        // Returns false for every child element, so no child of a user folder counts as copyable.
        return false;
    }

    /**
     * Public, unlike the constructors above. It hands the persisted log element to the superclass.
     */
    public AbstractUserFolder(LogConstructorElement logConstructorElement) {
        super(logConstructorElement);
    }

    public AbstractUserFolder(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }
}
