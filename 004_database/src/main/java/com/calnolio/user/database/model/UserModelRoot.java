/*
 * Implements the user-database root as a persistent object whose own fields are reached by index
 * through the transaction's change manager. The constructor wires up the user model, a map of last
 * domain IDs per domain name and three domain-ID managers, and seeds the object-ID counter that
 * getNextObjectID advances inside the current transaction. Local field indices 0 to 6 sit after
 * the superclass's five slots, so the reflective _ln_ accessors and readField/writeField shift by
 * 5. modelInitialized flips the initialized flag once, and most delegates, permission checks and
 * RQL accessors return empty or neutral values.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.DependencyManagementHelper;
import com.calnolio.identifiable.database.model.DomainIDManager;
import com.calnolio.identifiable.database.model.RestoreMetaInformation;
import com.calnolio.identifiable.database.model.folder.FolderChangeEventDelegate;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.database.model.listener.KillingVetoerMessageManager;
import com.calnolio.identifiable.database.model.util.AttributableDelegate;
import com.calnolio.identifiable.database.model.util.FullTextSearchDelegate;
import com.calnolio.identifiable.database.model.util.UploadManagerDelegate;
import com.calnolio.identifiable.database.model.util.empty.DefaultNotificationHandlerDelegate;
import com.calnolio.identifiable.database.model.util.empty.EmptyAttributableDelegate;
import com.calnolio.identifiable.database.model.util.empty.EmptyFolderChangeEventDelegate;
import com.calnolio.identifiable.database.model.util.empty.EmptyFullTextSearchDelegate;
import com.calnolio.identifiable.database.model.util.modelfile.ModelFileHandler;
import com.calnolio.lisa.applicationframe.navigation.NavigationPointFactory;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.user.database.model.xml.UserModelMetaInfo;
import com.calnolio.user.database.rql.UserDomainIdentifiable;
import com.calnolio.user.database.rql.UserFolderDomainIdentifiable;
import com.calnolio.user.database.rql.UserFolderRQLManagerAccessor;
import com.calnolio.user.database.rql.UserGroupDomainIdentifiable;
import com.calnolio.user.database.rql.UserGroupRQLManagerAccessor;
import com.calnolio.user.database.rql.UserRQLManagerAccessor;
import com.calnolio.user.database.util.EmptyPersistenceSupport;
import com.calnolio.user.database.util.PersistenceSupport;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.uri.URI;
import ln.base_data.uri.URIPath;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoable;

import calnolio.api.rest.imdb.SkinManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserModelRoot extends AbstractModelRoot implements UserModelHolder, DefaultObjectGraphMember {

    /**
     * Base for object IDs: the constructor stores 9999, so the first getNextObjectID call yields
     * 10000.
     */
    private static long initialObjectIDBase = 10000L;

    private UserModel userModel;

    /**
     * Maps a domain-ID manager's name to the highest domain ID recorded for it; it is carried in
     * and out through UserModelMetaInfo.
     */
    private PersistentMap<String, Integer> domainManagerToLastDomainIDMap;

    private DomainIDManager<UserDomainIdentifiable> userDomainIDManager;

    private DomainIDManager<UserGroupDomainIdentifiable> userGroupDomainIDManager;

    private DomainIDManager<UserFolderDomainIdentifiable> userFolderDomainIDManager;

    /**
     * Outside the reflective _ln_ accessors, initialized and lastObjectID are read and written
     * through readField/writeField, so their values come from the current transaction, not
     * straight from these fields.
     */
    private boolean initialized;

    private long lastObjectID;

    public UserModelRoot() {
        // The root takes the fixed object ID 203 and the user model ID 200, both below the IDs the
        // counter hands out from its initial value.
        super(203L, Name.valueOf("UserModelRoot"));
        userModel = new UserModel(200L);
        domainManagerToLastDomainIDMap = new PersistentHashMap<>();
        userDomainIDManager = new DomainIDManager<>("UserDomainIDManager");
        userGroupDomainIDManager = new DomainIDManager<>("UserGroupDomainIDManager");
        userFolderDomainIDManager = new DomainIDManager<>("AbstractUserFolderDomainIDManager");
        // Seeds the counter with 10000 - 1 = 9999 through the change manager, so the write belongs
        // to the current transaction.
        writeField(Long.valueOf(initialObjectIDBase - 1L), lastObjectIDIndex,
                Transaction.current());
        IdentifiableDependencyManager.init(DatabaseAccess.current());
        addToIndex();
    }

    public UserModelRoot(@NotNull UserModelMetaInfo metaInfo) {
        // Runs the default setup first, then overwrites the counter seeded there with the saved
        // last ID and merges the saved domain-ID entries into the fresh map.
        this();
        writeField(Long.valueOf(metaInfo.getLastObjectID()), lastObjectIDIndex, Transaction.current());
        domainManagerToLastDomainIDMap.putAll(metaInfo.getDomainManagerToLastDomainIDMap());
    }

    @Nullable
    public DependencyManagementHelper getDependencyManagementHelper() {
        return null;
    }

    public static UserModelRoot current() {
        return (UserModelRoot) AbstractModelRoot.current();
    }

    public UserModelMetaInfo createMetaInfo() {
        // Takes the transaction's current last object ID and passes the live domain map, with no
        // copy made here.
        return new UserModelMetaInfo((long) readField(lastObjectIDIndex,
                Transaction.current()), domainManagerToLastDomainIDMap);
    }

    @Override
    @NotNull
    public UserModel getUserModel() {
        return this.userModel;
    }

    @Override
    @NotNull
    public DomainIDManager<UserDomainIdentifiable> getUserDomainIDManager() {
        return this.userDomainIDManager;
    }

    @Override
    @NotNull
    public DomainIDManager<UserGroupDomainIdentifiable> getUserGroupDomainIDManager() {
        return this.userGroupDomainIDManager;
    }

    @Override
    @NotNull
    public DomainIDManager<UserFolderDomainIdentifiable> getUserFolderDomainIDManager() {
        return this.userFolderDomainIDManager;
    }

    @Override
    public UserGroupRQLManagerAccessor getUserGroupRQLManager() {
        // Each RQL accessor maps every argument to URIPath.NIL.
        return group -> URIPath.NIL;
    }

    @Override
    public UserRQLManagerAccessor getUserRQLManager() {
        return user -> URIPath.NIL;
    }

    @Override
    public UserFolderRQLManagerAccessor getUserFolderRQLManager() {
        return folder -> URIPath.NIL;
    }

    @Override
    @NotNull
    public NavigationPointFactory getInternalNavigationPointFactory() {
        throw new UnsupportedOperationException("not yet implemented");

    }

    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> list) {
    }

    /**
     * Returns no message for any vetoable; the singleton message manager forwards here.
     */
    static MediaContent killingVetoerMessage(KillingVetoable killingVetoable, URI kernelComponentUID) {
        return null;
    }

    public KillingVetoerMessageManager getKillingVetoerMessageManager() {
        return UserModelRootKillingVetoerMessageManager.INSTANCE;
    }

    @NotNull
    public Optional<RestoreMetaInformation> getRestoreMetaInformation() {
        return Optional.empty();
    }

    public SkinManager getSkinManager() {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public ModelFileHandler getModelFileHandler() {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Optional<UploadManagerDelegate> getUploadManagerDelegate() {
        throw new UnsupportedOperationException("not yet implemented");
    }

    /**
     * Read, increment and write happen in the same transaction; e.g. a stored 9999 becomes 10000,
     * which is both written back and returned.
     */
    public long getNextObjectID() {
        long result = (long) readField(lastObjectIDIndex, Transaction.current()) + 1;
        writeField(Long.valueOf(result), lastObjectIDIndex, Transaction.current());
        return result;
    }

    public long getLastObjectID() {
        return (long) readField(lastObjectIDIndex, Transaction.current());
    }

    @Nullable
    public Integer getLastDomainID(@NotNull String domainName) {
        // Returns null for a domain name with no recorded ID.
        return domainManagerToLastDomainIDMap.get(domainName);
    }

    /**
     * Overwrites unconditionally, even with a lower value, unlike adjustLastDomainIDIfNecessary.
     */
    protected void setLastDomainID(@NotNull String domainName, int domainID) {
        domainManagerToLastDomainIDMap.put(domainName, Integer.valueOf(domainID));
    }

    /**
     * Only ever raises the stored value: with 5 stored, domainID 3 leaves 5 and domainID 7 stores
     * 7; an unknown name simply stores the given ID.
     */
    protected void adjustLastDomainIDIfNecessary(String domainName, int domainID) {
        Integer lastID = domainManagerToLastDomainIDMap.get(domainName);
        if (lastID == null) {
            domainManagerToLastDomainIDMap.put(domainName, Integer.valueOf(domainID));
        } else if (lastID.intValue() < domainID) {
            domainManagerToLastDomainIDMap.put(domainName, Integer.valueOf(domainID));
        }
    }

    @Override
    public boolean isInitialized() {
        // Reads the flag through the transaction and unboxes it as a Boolean.
        return ((Boolean) readField(initializedIndex, Transaction.current()));
    }

    /**
     * One-shot switch: the first call sets the flag, and any later call, once the flag is true,
     * throws UnsupportedOperationException.
     */
    public final void modelInitialized() {
        if (isInitialized()) {
            throw new UnsupportedOperationException("can only be called while Initialisation!");
        }

        writeField(Boolean.valueOf(true), initializedIndex, Transaction.current());
    }

    @NotNull
    public AttributableDelegate getAttributableDelegate() {
        // Returns a fresh empty delegate on every call; the full-text, folder-change and
        // persistence getters below do the same instead of caching one.
        return new EmptyAttributableDelegate();
    }

    @NotNull
    public FullTextSearchDelegate getFullTextSearchDelegate() {
        return new EmptyFullTextSearchDelegate();
    }

    @NotNull
    @Override
    public DefaultNotificationHandlerDelegate getNotificationHandlerDelegate() {
        return DefaultNotificationHandlerDelegate.getInstance();
    }

    @NotNull
    public FolderChangeEventDelegate getFolderChangeEventDelegate() {
        return new EmptyFolderChangeEventDelegate();
    }

    @NotNull
    @Override
    public PersistenceSupport getPersistenceSupport() {
        return new EmptyPersistenceSupport();
    }

    @NotNull
    public Set<Permission> getWriteAccessPermissions() {
        return Collections.emptySet();
    }

    public boolean checkPermissions(@NotNull Collection<Permission> collection) {
        return false;
    }

    /**
     * Local field indices; reservedIndex equals the number of local fields (7) and sizes the total
     * field count.
     */
    static private int userModelIndex = 0;

    static private int domainMapIndex = 1;

    static private int userDomainIDManagerIndex = 2;

    static private int userGroupDomainIDManagerIndex = 3;

    static private int userFolderDomainIDManagerIndex = 4;

    static private int initializedIndex = 5;

    static private int lastObjectIDIndex = 6;

    static private int reservedIndex = 7;

    // indices below 5 belong to the superclass fields
    @Override
    public Object _ln_getFieldValue(int fieldIndex) {
        if (fieldIndex < 5) {
            return super._ln_getFieldValue(fieldIndex);
        }
        // Absolute index 5 maps to case 0; e.g. lastObjectIDIndex 6 is absolute index 11, which
        // reaches case 6 here.
        switch (fieldIndex - 5) {
            case 0:
                return this.userModel;

            case 1:
                return this.domainManagerToLastDomainIDMap;

            case 2:
                return this.userDomainIDManager;

            case 3:
                return this.userGroupDomainIDManager;

            case 4:
                return this.userFolderDomainIDManager;

            case 5:
                return this.initialized;

            case 6:
                return this.lastObjectID;
        }
        // Any absolute index above 11 lands here.
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    @Override
    public void _ln_setFieldValue(int fieldIndex, Object value) {
        // Each value is cast to the field's type, so a value of the wrong class fails with
        // ClassCastException.
        if (fieldIndex < 5) {
            super._ln_setFieldValue(fieldIndex, value);
            return;
        }
        switch (fieldIndex - 5) {
            case 0:
                this.userModel = (UserModel) value;
                return;

            case 1:
                this.domainManagerToLastDomainIDMap = (PersistentMap<String, Integer>) value;
                return;

            case 2:
                this.userDomainIDManager = (DomainIDManager<UserDomainIdentifiable>) value;
                return;

            case 3:
                this.userGroupDomainIDManager = (DomainIDManager<UserGroupDomainIdentifiable>) value;
                return;

            case 4:
                this.userFolderDomainIDManager = (DomainIDManager<UserFolderDomainIdentifiable>) value;
                return;

            case 5:
                this.initialized = (Boolean) value;
                return;

            case 6:
                this.lastObjectID = (Long) value;
                return;
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    @Override
    public int _ln_getFieldCount() {
        // 5 superclass slots plus 7 local ones gives 12, so valid indices run from 0 to 11.
        return reservedIndex + 5;
    }

    @Override
    public String _ln_getFieldName(int fieldIndex) {
        if (fieldIndex < 5) {
            return super._ln_getFieldName(fieldIndex);
        }
        switch (fieldIndex - 5) {
            case 0:
                return "userModel";

            case 1:
                return "domainManagerToLastDomainIDMap";

            case 2:
                return "userDomainIDManager";

            case 3:
                return "userGroupDomainIDManager";

            case 4:
                return "userFolderDomainIDManager";

            case 5:
                return "initialized";

            case 6:
                return "lastObjectID";
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    @Override
    public boolean _ln_isSwappedField(int fieldIndex) {
        if (fieldIndex < 5) {
            return super._ln_isSwappedField(fieldIndex);
        }
        // None of the local fields is stored as swap data.
        switch (fieldIndex - 5) {
            case 0:
                return false;

            case 1:
                return false;

            case 2:
                return false;

            case 3:
                return false;

            case 4:
                return false;

            case 5:
                return false;

            case 6:
                return false;
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    private Object readField(int index, Transaction trans) {
        // Adds the superclass's 5 slots, so local index 6 addresses absolute field 11.
        return _ln_getChangeManager(trans).getFieldValue(this, index + 5, trans);
    }

    private void writeField(Object value, int index, Transaction trans) {
        _ln_getChangeManager(trans).setFieldValue(this, index + 5, value, trans);
    }

    private Object readSwappedField(int index, Transaction trans) {
        // Offsets by the superclass's reported field count instead of a fixed 5.
        return trans.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object value, int index, Transaction trans) {
        trans.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Restore constructors for rebuilding from the persistence log or a snapshot; unlike the
     * default constructor, they create no fields and seed no counter here.
     */
    public UserModelRoot(LogConstructorElement element) {
        super(element);
    }

    public UserModelRoot(InstanceConstructorElement element) {
        super(element);
    }
}
