/*
 * Models a user group whose permissions reach its members, with rename, creation and deletion
 * guarded by the acting session's rights and by a unique group name. The creating constructors
 * check rights and the name before any change, then notify the user metadata service and attach an
 * EventSourceProxy that later receives the relevant group OIDs and is killed when the group is
 * deleted. Renames fire a property change event carrying the old and new name.
 * createPermissionStore builds a store for this group that nests the stores of the groups it
 * currently belongs to, recursively. Persistent fields are reached by absolute index, with six
 * belonging to the superclass.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.permission.SecurityManager;
import com.calnolio.user.database.eventsource.EventSourceProxy;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;
import com.calnolio.user.database.rql.UserGroupDomainIdentifiable;
import com.calnolio.user.shared.permission.UserGroupPermissionStore;

import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A group of users in a {@link UserGroupFolder}: its permissions are granted to its members, within the intervals of
 * their memberships.
 */
public class UserGroup extends PermissionHolder implements UserElement, UserGroupDomainIdentifiable, DefaultObjectGraphMember {

    /**
     * Raw slot of the persistent proxy; code in this class reaches it through readField and
     * writeField, and only the _ln_ accessors use the slot directly.
     */
    private EventSourceProxy eventSourceProxy;

    /**
     * Offset among this class's own fields; readField and writeField add 6, so the absolute index
     * is 6.
     */
    private static int eventSourceProxyIndex = 0;

    /**
     * Creates a new user group; checks the acting session's rights and that the name is free.
     */
    public UserGroup(@NotNull NameData name) {
        super();
        // Both checks run before anything is changed, so a refused creation sets no name and
        // notifies no metadata service.
        checkUserRoleAuthority(UserActionErrorMessage.CREATE_USER_GROUP_ERROR);
        checkNameIsFree(name);
        // super.setName skips this class's override, so the authority check is not repeated and no
        // rename event is fired for a group being created.
        super.setName(name);
        UserMetaDataService.get().userGroupCreated(createIdentifiableView());
        writeField(new EventSourceProxy(this), eventSourceProxyIndex, Transaction.current());
        handleDomainID();
    }

    public UserGroup(LNElement element) {
        super(element);
        writeField(new EventSourceProxy(this), eventSourceProxyIndex, Transaction.current());
        // Like the NameData constructor, the XML constructor creates a fresh proxy and calls
        // handleDomainID.
        handleDomainID();
    }

    public UserGroup(LogConstructorElement element) {
        // Unlike the two constructors above, this one and the next neither create an
        // EventSourceProxy nor call handleDomainID.
        super(element);
    }

    public UserGroup(InstanceConstructorElement element) {
        super(element);
    }

    @Override
    public UserGroup getCastedInstance() {
        return this;
    }

    public String getNameAsString() {
        return DisplayDataFormatContextManager.toDisplayString(getNameData());
    }

    /**
     * Renames the group; the event source records the new name.
     */
    @Override
    public void setName(@NotNull NameData name) {
        NameData oldName = getNameData();
        // An unchanged name returns before the authority check, so setting the same name needs no
        // rights and fires no event.
        if (oldName.equals(name)) {
            return;
        }
        checkUserRoleAuthority(UserActionErrorMessage.CHANGE_USER_GROUP_ERROR);
        checkNameIsFree(name);
        super.setName(name);
        // The event carries both names under the proxy's user group name property, so listeners
        // see the rename from oldName to name.
        IdentifiableDependencyManager.current().firePropertyChange(this,
                DefaultPropertyChangeEvent.createEditEvent(this, EventSourceProxy.PROPERTY_CHANGE_USER_GROUP_NAME, oldName, name));
    }

    @Override
    public short getChangeEventCategoryID() {
        return 11;
    }

    @Override
    public UserGroupPermissionStore createPermissionStore() {
        // Each parent store is built by that parent's own createPermissionStore, so the chain
        // follows the group hierarchy upward.
        return new UserGroupPermissionStore(buildPermissionMap(), getNameAsString(), createActiveParentStores(this));
    }

    /**
     * @return the permission stores of the groups the holder is currently a member of
     */
    static UserGroupPermissionStore[] createActiveParentStores(PermissionHolder holder) {
        // Only active memberships count; each parent must be a UserGroup or the cast fails.
        // Example: if this group belongs to B and B belongs to C, the result holds B's store,
        // which holds C's; with no active parents the array is empty.
        return holder.getActiveParentPermissionHolders().keySet().stream()
                .map(parent -> ((UserGroup) parent).createPermissionStore())
                .toArray(UserGroupPermissionStore[]::new);
    }

    /**
     * Passes the set on to this group's event source proxy.
     */
    public void setRelevantUserGroupOIDs(Set<Long> relevantUserGroupOIDs) {
        ((EventSourceProxy) readField(eventSourceProxyIndex, Transaction.current())).updateRelevantGroups(relevantUserGroupOIDs);
    }

    @Override
    protected UserActionErrorMessage getErrorMessage(boolean replaceRoles) {
        return UserActionErrorMessage.CHANGE_USER_GROUP_ERROR;
    }

    @Override
    protected UserActionErrorMessage getGrantingLoginPermissionErrorMessage() {
        return UserActionErrorMessage.EDIT_INDIRECT_MASTER_OR_ADMINISTRATOR_ERROR;
    }

    /**
     * Deletes the group; its members and sub-groups leave it.
     */
    @Override
    protected void doKill(Set<OptionalStructureChangeHint> optionalHints) {
        // The rights check comes first, so a refused deletion leaves the proxy and every
        // relationship untouched.
        if (!SecurityManager.current().canEditUserAndUserGroupsWorkspace()) {
            throw new IllegalUserActionException(UserActionErrorMessage.DELETE_USER_GROUP_ERROR.get());
        }
        ((EventSourceProxy) readField(eventSourceProxyIndex, Transaction.current())).kill();
        super.doKill(optionalHints);
        // Each child loses this group as parent, then this group leaves each of its own parents,
        // so no relationship points to the deleted group.
        for (PermissionHolder child : getAllChildPermissionHolders().keySet()) {
            removeParentChildRelationshipInternally(this, child);
        }
        for (PermissionHolder parent : getAllParentPermissionHolders().keySet()) {
            removeParentChildRelationshipInternally(parent, this);
        }
    }

    private static void checkNameIsFree(NameData name) {
        // The check is against every group in the model, so a name taken anywhere is refused with
        // the name filled into the message.
        if (UserModelHolder.current().getUserModel().hasUserGroupWithName(name)) {
            throw new IllegalUserActionException(UIText.textDE("Der Name '%1' ist bereits vergeben.").param("%1", name).build());
        }
    }

    // persistence field access; the first six indices belong to the superclass
    @Override
    public Object _ln_getFieldValue(int index) {
        if (index < 6) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 6) {
            case 0:
                return eventSourceProxy;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 6) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 6) {
            case 0:
                eventSourceProxy = (EventSourceProxy) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Six superclass fields plus eventSourceProxy at index 6.
        return 7;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 6) {
            return super._ln_getFieldName(index);
        }
        switch (index - 6) {
            case 0:
                return "eventSourceProxy";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 6) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 6) {
            case 0:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object readField(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 6, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 6, value, transaction);
    }
}
