/*
 * Models a database user whose state lives in twelve persistent slots that are read and written
 * only through the transaction's change manager, not through the Java fields directly. Creation
 * checks the acting session's rights, name uniqueness and role limits, then fills the slots and
 * registers the user with the user metadata service. That service also holds the lock, login and
 * confirmation-code state, keyed by object ID. Role changes are reverted on a licence violation.
 * The XML constructor and getLNXMLElement use the same attribute and child names, and the
 * superclass owns persistence indices 0 to 5.
 */
package com.calnolio.user.database.model;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.ApplicationConfig;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.UILanguageTag;
import com.calnolio.lisa.security.SaltedPasswordHash;
import com.calnolio.lisa.web.shared.Credentials;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.permission.GrantablePermissionStore;
import com.calnolio.permission.PermissionStore;
import com.calnolio.permission.SecurityManager;
import com.calnolio.user.database.eventsource.EventSourceProxy;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;
import com.calnolio.user.database.rql.UserDomainIdentifiable;
import com.calnolio.user.server.DatabaseAccessType;
import com.calnolio.user.server.DatabaseUserSessionHolder;
import com.calnolio.user.server.modelaccess.LicenseViolationException;
import com.calnolio.user.shared.datamodel.UserType;
import com.calnolio.user.shared.datamodel.role.RoleStore;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.misc.SessionUser;
import com.calnolio.user.shared.permission.PermissionContainer;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.time.point.UTC;
import ln.base_data.time.point.UTC_MS;
import ln.base_util.IteratorUtil;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A user of the database: a permission holder in a {@link UserFolder} with its authentication, contact details, user
 * type and the roles it holds in the user administration and in the data model.
 */
public class User extends PermissionHolder implements UserElement, UserDomainIdentifiable, DefaultObjectGraphMember {

    /**
     * Backing storage for the persistence layer, filled only through _ln_setFieldValue; getters go
     * through readField instead of reading these fields.
     */
    private UserAuthenticationDelegate authenticationDelegate;
    private UserContactDetailsDelegate contactDetailsDelegate;
    private UserUILanguageAndFormattingHolder uiLanguageAndFormattingHolder;
    private GrantablePermissionAssignment grantablePermissionAssignment;
    private PendingEmailVerification pendingEmailVerification;
    private WelcomeDocumentHolder welcomeDocumentHolder;
    private EventSourceProxy eventSourceProxy;
    private UserType userType;
    private UserAdministrationRole userAdministrationRole;
    private DatabaseAccessRole databaseAccessRole;
    private boolean hasAllPermissions;
    private FavoriteFolder favoriteRoot;

    /**
     * Slot numbers local to this class, running 0 to 11. readField and writeField add 6 to them,
     * and they must match the case numbers in the _ln_ switch methods.
     */
    private static int authenticationDelegateIndex = 0;
    private static int contactDetailsDelegateIndex = 1;
    private static int uiLanguageAndFormattingHolderIndex = 2;
    private static int grantablePermissionAssignmentIndex = 3;
    private static int pendingEmailVerificationIndex = 4;
    private static int welcomeDocumentHolderIndex = 5;
    private static int eventSourceProxyIndex = 6;
    private static int userTypeIndex = 7;
    private static int userAdministrationRoleIndex = 8;
    private static int databaseAccessRoleIndex = 9;
    private static int hasAllPermissionsIndex = 10;
    private static int favoriteRootIndex = 11;

    /**
     * Creates a new user, checks the acting session's rights, the name and the licence, and registers the user with
     * the user metadata.
     *
     * @param password the initial password, hashed with its salt; may be null if the login data are sent by e-mail
     */
    public User(@NotNull Name name, @NotNull UserType userType, @NotNull UserAdministrationRole userAdministrationRole,
                @NotNull DatabaseAccessRole databaseAccessRole, @Nullable SaltedPasswordHash password) {
        // Passes the creation moment as the end of the initial lock.
        this(name, userType, userAdministrationRole, databaseAccessRole, password, UTC.now());
    }

    /**
     * Creates a new user that is locked until the given moment (the initial lock); its login data are valid from then.
     */
    public User(@NotNull Name name, @NotNull UserType userType, @NotNull UserAdministrationRole userAdministrationRole,
                @NotNull DatabaseAccessRole databaseAccessRole, @Nullable SaltedPasswordHash password,
                @NotNull UTC initiallyLockedUntil) {
        // Every check runs before the first field write, so a refused creation leaves no slot
        // written. This calls the superclass check directly because the override reads this user's
        // administration role, which is only written a few lines below.
        super();
        super.checkUserRoleAuthority(UserActionErrorMessage.CREATE_USER_ERROR);
        // Checks the role the new user is to get, so only a session that may edit administrative
        // users can create a master or administrator.
        checkAdministrativeUserAuthority(userAdministrationRole, UserActionErrorMessage.CREATE_MASTER_OR_ADMINISTRATOR_ERROR);
        UserModel userModel = UserModelHolder.current().getUserModel();
        // A duplicate name is refused before anything is written.
        if (userModel.userNameExists(name)) {
            throw new IllegalUserActionException(UIText.textDE("Der Benutzername '%1' ist bereits vergeben.").param("%1", name).build());
        }
        Transaction transaction = Transaction.current();
        setName(name);
        // The role slots must be written before the role-limit check below and before
        // createPermissionStore, because both read them through getRoleStore and
        // getDatabaseAccessRole.
        writeField(userType, userTypeIndex, transaction);
        writeField(userAdministrationRole, userAdministrationRoleIndex, transaction);
        writeField(databaseAccessRole, databaseAccessRoleIndex, transaction);
        writeField(false, hasAllPermissionsIndex, transaction);
        // Counts the roles of every existing user plus this one, chained after the model's users,
        // and checks the result against this user's role store.
        RoleLimits.create(new IteratorUtil.MultipleIterator<>(List.of(userModel.getUserIterator(), List.of(this).iterator())))
                .checkViolations(getRoleStore());

        // The creation time is taken once and handed to userCreated, so it does not depend on how
        // long the delegate setup takes.
        UTC now = UTC.now();
        // The metadata entry is registered under the object ID with its lock end before the
        // authentication delegate is built with the same lock end.
        UserMetaDataService.get().newUserCreated(getObjectID(), initiallyLockedUntil);
        writeField(new UserContactDetailsDelegate(), contactDetailsDelegateIndex, transaction);
        // A new user starts with the application's configured UI locale.
        writeField(new UserUILanguageAndFormattingHolder(ApplicationConfig.get().getUILanguageTag().getUILocale()), uiLanguageAndFormattingHolderIndex, transaction);
        writeField(new GrantablePermissionAssignment(), grantablePermissionAssignmentIndex, transaction);
        writeField(new WelcomeDocumentHolder(this), welcomeDocumentHolderIndex, transaction);
        writeField(new UserAuthenticationDelegate(this, password, false, false, initiallyLockedUntil), authenticationDelegateIndex, transaction);
        // Both the permission store and the identifiable view are built here, which needs the role
        // and hasAllPermissions slots written above.
        UserMetaDataService.get().userCreated(EventSourceProxy.currentTreeNode(), now, createIdentifiableView(),
                databaseAccessRole, userAdministrationRole, createPermissionStore());
        // The event source proxy is created only after the metadata service was told of the new
        // user.
        writeField(new EventSourceProxy(this), eventSourceProxyIndex, transaction);
        writeField(createFavoriteRoot(), favoriteRootIndex, transaction);
        handleDomainID();
        // with assertions enabled, users other than the server administrator are registered for the consistency check
        assert (userType == UserType.SERVER_ADMINISTRATOR || UserMetaDataService.get().addUserToConsistencyCheck(getObjectID()));
    }

    /**
     * Restores a user from its XML element; legacy elements mark the master with the attribute "administrator".
     */
    public User(LNElement element) {
        super(element);
        Transaction transaction = Transaction.current();
        // A missing attribute defaults to USER; an unknown name makes Enum.valueOf throw
        // IllegalArgumentException.
        writeField(UserType.valueOf(XMLUtil.getString(element, "userType", UserType.USER.name())), userTypeIndex, transaction);
        // The explicit attribute wins. Without it, administrator="true" gives MASTER and anything
        // else gives NO_ACCESS. For example, an element with only administrator="true" restores as
        // MASTER.
        writeField(XMLUtil.containsAttribute(element, "userAdministrationRole")
                ? UserAdministrationRole.valueOf(XMLUtil.getString(element, "userAdministrationRole"))
                : XMLUtil.getBoolean(element, "administrator", false) ? UserAdministrationRole.MASTER : UserAdministrationRole.NO_ACCESS,
                userAdministrationRoleIndex, transaction);
        // A missing attribute defaults to EDITOR.
        writeField(DatabaseAccessRole.valueOf(XMLUtil.getString(element, "databaseAccessRole", DatabaseAccessRole.EDITOR.name())),
                databaseAccessRoleIndex, transaction);
        writeField(XMLUtil.getBoolean(element, "hasAllPermissions", false), hasAllPermissionsIndex, transaction);
        writeField(new UserContactDetailsDelegate(element), contactDetailsDelegateIndex, transaction);
        // Each optional child element falls back to the same default the creating constructor uses
        // when it is absent.
        LNElement uiElement = element.getChild("UILanguageAndFormatting");
        writeField(uiElement != null ? new UserUILanguageAndFormattingHolder(uiElement)
                : new UserUILanguageAndFormattingHolder(ApplicationConfig.get().getUILanguageTag().getUILocale()),
                uiLanguageAndFormattingHolderIndex, transaction);
        LNElement grantableElement = element.getChild("GrantablePermissions");
        writeField(grantableElement != null ? new GrantablePermissionAssignment(grantableElement) : new GrantablePermissionAssignment(),
                grantablePermissionAssignmentIndex, transaction);
        LNElement welcomeElement = element.getChild("WelcomeDocumentHolder");
        writeField(welcomeElement != null ? new WelcomeDocumentHolder(this, welcomeElement) : new WelcomeDocumentHolder(this),
                welcomeDocumentHolderIndex, transaction);
        if (XMLUtil.containsAttribute(element, "className")) {
            // a user of the versions 1.0 and 1.1 brings its metadata in its own element
            UserMetaDataService.get().legacy(getObjectID(), element, XMLUtil.getStringOrNull(element, "confirmationCode"),
                    XMLUtil.getLong(XMLUtil.getString(element, "confirmationCodeLastSetTime", "0")));
        }
        // The authentication delegate is built after any legacy metadata was imported into the
        // metadata service.
        writeField(new UserAuthenticationDelegate(this, element), authenticationDelegateIndex, transaction);
        writeField(new EventSourceProxy(this), eventSourceProxyIndex, transaction);
        LNElement favoritesElement = element.getChild("Favorites");
        // Without a Favorites child, a fresh root folder with a new object ID is created.
        writeField(favoritesElement != null ? new FavoriteFolder(favoritesElement) : createFavoriteRoot(), favoriteRootIndex, transaction);
        handleDomainID();
    }

    /**
     * Writes no slots itself; it only hands the element to the superclass.
     */
    public User(LogConstructorElement element) {
        super(element);
    }

    /**
     * Writes no slots itself; it only hands the element to the superclass.
     */
    public User(InstanceConstructorElement element) {
        super(element);
    }

    @Override
    public User getCastedInstance() {
        return this;
    }

    public UserAuthenticationDelegate getAuthenticationDelegate() {
        // Each getter reads its slot through the current transaction, so it sees that
        // transaction's uncommitted writes.
        return (UserAuthenticationDelegate) readField(authenticationDelegateIndex, Transaction.current());
    }

    public UserContactDetails getContactDetailsDelegate() {
        // Returns the stored delegate typed as the UserContactDetails interface.
        return (UserContactDetails) readField(contactDetailsDelegateIndex, Transaction.current());
    }

    public UserUILanguageAndFormattingHolder getUILanguageAndFormattingHolder() {
        return (UserUILanguageAndFormattingHolder) readField(uiLanguageAndFormattingHolderIndex, Transaction.current());
    }

    public WelcomeDocumentHolder getWelcomeDocumentHolder() {
        return (WelcomeDocumentHolder) readField(welcomeDocumentHolderIndex, Transaction.current());
    }

    /**
     * Replaces the document the user is welcomed with.
     */
    public void setWelcomeDocument(MediaDocument document) {
        // Runs the override below, which also refuses the change if this user is administrative
        // and the session may not edit administrative users.
        checkUserRoleAuthority(UserActionErrorMessage.CHANGE_USER_ERROR);
        getWelcomeDocumentHolder().updateDocument(document);
    }

    public UILanguageTag getUILanguage() {
        return getUILanguageAndFormattingHolder().getUILanguageTag();
    }

    public DataFormatContext buildDataFormatContext() {
        UserUILanguageAndFormattingHolder holder = getUILanguageAndFormattingHolder();
        // Combines the user's locale, date pattern and both number formats into one formatting
        // context.
        return new DataFormatContext(holder.getUILanguageTag().getUILocale().getLocale(), holder.getUIDateFormat().getPattern(),
                holder.getUINumberFormat(), holder.getUINegativeNumberFormat());
    }

    @NotNull
    public UserType getUserType() {
        return (UserType) readField(userTypeIndex, Transaction.current());
    }

    @NotNull
    public UserAdministrationRole getUserAdministrationRole() {
        return (UserAdministrationRole) readField(userAdministrationRoleIndex, Transaction.current());
    }

    @NotNull
    public DatabaseAccessRole getDatabaseAccessRole() {
        return (DatabaseAccessRole) readField(databaseAccessRoleIndex, Transaction.current());
    }

    public RoleStore getRoleStore() {
        // Builds a new store from the two role slots on each call; later role changes do not
        // update a store already returned.
        return new RoleStore(getUserAdministrationRole(), getDatabaseAccessRole());
    }

    /**
     * Changes the user's role in the user administration; refused without the right, for the last master and past
     * the licence.
     */
    public void setUserAdministrationRole(@NotNull UserAdministrationRole newRole) {
        UserAdministrationRole oldRole = getUserAdministrationRole();
        // An unchanged role returns before any check, so setting the same role needs no rights.
        if (oldRole == newRole) {
            return;
        }
        // The override also checks this user's current role with the administrative-user rule.
        checkUserRoleAuthority(UserActionErrorMessage.CHANGE_USER_ERROR);
        // Checks the administrative side of the change. Demoting an administrator checks the old
        // role; promoting a plain user to MASTER checks the new one. A change between two
        // non-administrative roles passes.
        checkAdministrativeUserAuthority(oldRole.isAdministrativeUser() ? oldRole : newRole, UserActionErrorMessage.CHANGE_MASTER_OR_ADMINISTRATOR_ERROR);
        // Only leaving the master role is checked, since an equal role has already returned.
        if (oldRole.isMaster()) {
            checkNotLastMaster();
        }
        // May throw after reverting the slot; the change event below is created only if the change
        // stood.
        changeRole(userAdministrationRoleIndex, oldRole, newRole, EventSourceProxy.PROPERTY_CHANGE_USER_ADMINISTRATION_ROLE);
        // 1042: the user's role in the user administration changed
        ChangeEventService.get().create(this, 1042, new ChangeEventParameter[]{new UserAdministratorRoleParameter(newRole)});
    }

    /**
     * Changes the user's role in the data model; refused without the right and past the licence.
     */
    public void setDatabaseAccessRole(@NotNull DatabaseAccessRole newRole) {
        // Unlike the administration role, this change has no administrative-user check beyond the
        // override and creates no change event.
        DatabaseAccessRole oldRole = getDatabaseAccessRole();
        if (oldRole == newRole) {
            return;
        }
        // The override checks this user's administration role, not the data-model role being
        // changed.
        checkUserRoleAuthority(UserActionErrorMessage.CHANGE_USER_ERROR);
        changeRole(databaseAccessRoleIndex, oldRole, newRole, EventSourceProxy.PROPERTY_CHANGE_DATABASE_ACCESS_ROLE);
    }

    /**
     * The root folder of the user's favorites.
     */
    public FavoriteFolder getFavoriteRoot() {
        return (FavoriteFolder) readField(favoriteRootIndex, Transaction.current());
    }

    private FavoriteFolder createFavoriteRoot() {
        // The root folder takes a freshly allocated object ID and the empty name.
        return new FavoriteFolder(this, UserModelRoot.current().getNextObjectID(), Name.NIL);
    }

    public boolean hasAllPermissions() {
        // Unboxes the stored Boolean; every constructor that writes slots stores false or a parsed
        // value here.
        return (Boolean) readField(hasAllPermissionsIndex, Transaction.current());
    }

    public GrantablePermissionStore getGrantablePermissionStore() {
        // Builds a new store from the assignment on each call.
        return ((GrantablePermissionAssignment) readField(grantablePermissionAssignmentIndex, Transaction.current())).createPermissionStore();
    }

    /**
     * Sets what this user may grant as an administrator; only a session that may edit administrative users may.
     */
    public void setGrantablePermissionStore(@NotNull GrantablePermissionStore store) {
        checkUserRoleAuthority(UserActionErrorMessage.CHANGE_USER_ERROR);
        // Needed in addition to the override's check, because the override only demands this right
        // when this user is administrative.
        if (!SecurityManager.current().canEditAdministrativeUsers()) {
            throw new IllegalUserActionException(UserActionErrorMessage.CHANGE_MASTER_OR_ADMINISTRATOR_ERROR.get());
        }
        GrantablePermissionAssignment assignment = (GrantablePermissionAssignment) readField(grantablePermissionAssignmentIndex, Transaction.current());
        // Writes and schedules an edit event only when the store really differs.
        if (!assignment.matchesPermissionStore(store)) {
            assignment.setPermissionStore(store);
            scheduleModelEditEvent();
        }
    }

    @Override
    public short getChangeEventCategoryID() {
        return 10;
    }

    @Override
    public UserPermissionStore createPermissionStore() {
        // Combines the user's own permission map, the data-model role, the all-permissions flag
        // and the stores of active parent groups.
        return new UserPermissionStore(buildPermissionMap(), getDatabaseAccessRole(), hasAllPermissions(),
                UserGroup.createActiveParentStores(this));
    }

    @Override
    protected boolean permissionsWillChange(@NotNull PermissionStore permissionStore) {
        // A change of the all-permissions flag alone also counts as a permission change.
        return super.permissionsWillChange(permissionStore) || (permissionStore instanceof UserPermissionStore
                && ((UserPermissionStore) permissionStore).hasAllPermissions() != hasAllPermissions());
    }

    @Override
    protected void applyAdditionalChangesFromPermissionStore(PermissionStore permissionStore) {
        if (permissionStore instanceof UserPermissionStore) {
            boolean newHasAllPermissions = ((UserPermissionStore) permissionStore).hasAllPermissions();
            // Only a switch from false to true needs the right to grant all permissions; keeping
            // or revoking the flag does not.
            if (newHasAllPermissions && !hasAllPermissions() && !SecurityManager.current().canGrantAllPermissions()) {
                throw new IllegalUserActionException(UserActionErrorMessage.GRANTING_PERMISSION_ERROR.get());
            }
            // Written even when unchanged, once the check above has passed.
            writeField(newHasAllPermissions, hasAllPermissionsIndex, Transaction.current());
        }
    }

    @Override
    protected void checkUserRoleAuthority(UserActionErrorMessage errorMessage) {
        // The given message only goes to the superclass check; the administrative check always
        // uses the master-or-administrator message.
        super.checkUserRoleAuthority(errorMessage);
        checkAdministrativeUserAuthority(getUserAdministrationRole(), getErrorMessage(true));
    }

    @Override
    protected UserActionErrorMessage getErrorMessage(boolean replaceRoles) {
        return replaceRoles ? UserActionErrorMessage.CHANGE_MASTER_OR_ADMINISTRATOR_ERROR : UserActionErrorMessage.CHANGE_USER_ERROR;
    }

    @Override
    protected UserActionErrorMessage getGrantingLoginPermissionErrorMessage() {
        return UserActionErrorMessage.CHANGE_MASTER_OR_ADMINISTRATOR_ERROR;
    }

    @Override
    void checkPermissionsOnChildren(Collection<Permission> permissions, UserActionErrorMessage errorMessage) {
        // An empty collection always passes. For an administrative user, any permission at all is
        // refused.
        if (!permissions.isEmpty() && getUserAdministrationRole().isAdministrativeUser()) {
            throw new IllegalUserActionException(errorMessage.get());
        }
    }

    /**
     * Logs the user in: authenticates the credentials, checks the access type's permission and records the attempt in
     * the user metadata.
     */
    void authorize(DatabaseAccessType accessType, Credentials credentials) throws LNAuthenticateException {
        UserMetaDataService service = UserMetaDataService.get();
        String ipAddress = credentials.getClientIPAddress();
        try {
            // The IP whitelist is checked before the credentials.
            getAuthenticationDelegate().checkIpWhitelist(ipAddress);
            getAuthenticationDelegate().authenticate(accessType, credentials);
        } catch (LNAuthenticateException e) {
            // Only exceptions flagged as failed attempts are recorded; every exception is rethrown
            // unchanged.
            if (e.isFailedLoginAttempt()) {
                service.failedLoginAttemptOccurred(getObjectID(), ipAddress, UTC_MS.now());
            }
            throw e;
        }
        // Checked only after successful authentication, and a refusal here is not recorded as a
        // failed attempt.
        if (!createPermissionStore().grantsPermission(accessType.getRequiredAccessPermission())) {
            throw LNAuthenticateException.createAccessDenied(accessType.getAccessDeniedMessage());
        }
        // The login is recorded twice: as a successful attempt with millisecond time and as the
        // last login time with second-level UTC.
        service.successfulLoginOccurred(getObjectID(), ipAddress, UTC_MS.now());
        service.setLastLoginTime(getObjectID(), UTC.now());
        if (accessType.isCreateChangeLogEntryOnLogin()) {
            // 1041: the user logged in
            ChangeEventService.get().create(this, 1041, new ChangeEventParameter[0]);
        }
    }

    public int getFailedLoginAttempts() {
        // Login counters are read through the authentication delegate.
        return getAuthenticationDelegate().getFailedLoginAttempts();
    }

    public UTC getLastLoginTime() {
        return getAuthenticationDelegate().getLastLoginTime();
    }

    void setLastLoginTime(UTC lastLoginTime) {
        // Written straight to the metadata service rather than to a slot.
        UserMetaDataService.get().setLastLoginTime(getObjectID(), lastLoginTime);
    }

    public boolean isLocked() {
        // Lock state lives in the metadata service under the object ID, not in this object's
        // slots.
        return UserMetaDataService.get().isLocked(getObjectID());
    }

    public boolean isInitiallyLocked() {
        return UserMetaDataService.get().isInitiallyLocked(getObjectID());
    }

    public UTC getInitiallyLockedUntil() {
        return UserMetaDataService.get().getInitiallyLockedUntil(getObjectID());
    }

    /**
     * @return false if the user is blocked and so takes no seat of the licence
     */
    boolean isEffective() {
        // checkNotLastMaster uses this flag, so a locked master does not count as a remaining
        // master.
        return !isLocked();
    }

    void resetConfirmationCode() {
        UserMetaDataService.get().resetConfirmationCode(getObjectID());
    }

    /**
     * Hands the group object IDs to the event source proxy.
     */
    public void setRelevantUserGroupOIDs(Set<Long> relevantUserGroupOIDs) {
        ((EventSourceProxy) readField(eventSourceProxyIndex, Transaction.current())).updateRelevantGroups(relevantUserGroupOIDs);
    }

    /**
     * A new e-mail address waits for its verification code before it is taken over.
     */
    public PendingEmailVerification requestEMailChange(@NotNull String newEMailAddress, String clientName, String clientOSName) {
        checkUserRoleAuthority(UserActionErrorMessage.CHANGE_USER_ERROR);
        // Replaces any earlier pending request in the slot.
        PendingEmailVerification verification = new PendingEmailVerification(newEMailAddress, clientName, clientOSName);
        writeField(verification, pendingEmailVerificationIndex, Transaction.current());
        return verification;
    }

    @Nullable
    public PendingEmailVerification getPendingEmailVerification() {
        return (PendingEmailVerification) readField(pendingEmailVerificationIndex, Transaction.current());
    }

    /**
     * Takes over the pending e-mail address if the code matches; a wrong code costs an attempt, and an expired or used
     * up verification ends.
     */
    public void verifyEMailChange(String verificationCode) throws EMailChangeRequestException {
        Transaction transaction = Transaction.current();
        PendingEmailVerification verification = getPendingEmailVerification();
        // A missing or invalid request is cleared from the slot before the exception, so a later
        // call finds none.
        if (verification == null || !verification.isValid()) {
            writeField(null, pendingEmailVerificationIndex, transaction);
            throw new EMailChangeRequestException(UIText.DE("Es liegt keine gültige Anfrage zur Änderung der E-Mail-Adresse vor."));
        }
        // After a wrong code, the remaining count is read after verify has run. If it is zero or
        // less the request is cleared, and the message shows that count.
        if (!verification.verify(verificationCode)) {
            if (verification.getRemainingAttempts() <= 0) {
                writeField(null, pendingEmailVerificationIndex, transaction);
            }
            throw new EMailChangeRequestException(UIText.textDE("Der Bestätigungscode ist falsch. Verbleibende Versuche: %1")
                    .param("%1", verification.getRemainingAttempts()).build());
        }
        // The address is taken over only after a matching code, and the request is then cleared.
        getContactDetailsDelegate().setEMail(verification.getEMailAddress());
        writeField(null, pendingEmailVerificationIndex, transaction);
        scheduleModelEditEvent();
    }

    /**
     * @return the data of this user for a session, with its permission stores
     */
    public SessionUser getSessionUser() {
        // The permission store is built once and used both for the permission container and as the
        // session's store.
        UserUILanguageAndFormattingHolder holder = getUILanguageAndFormattingHolder();
        UserContactDetails contactDetails = getContactDetailsDelegate();
        UserPermissionStore permissionStore = createPermissionStore();
        DatabaseUserSessionHolder sessionHolder = DatabaseUserSessionHolder.current();
        // The user counts as active when not locked. The anonymous user ID is passed only when
        // this user is the current session's user; otherwise null.
        SessionUser sessionUser = SessionUser.createSessionUser(getName(), getObjectID(), getUserType(),
                getUserAdministrationRole(), getDatabaseAccessRole(), holder.getUILanguageTag(), holder.getUINumberFormat(),
                holder.getUINegativeNumberFormat(), holder.getUIDateFormat(), !isLocked(), getClass().getName(),
                contactDetails.getFirstName(), contactDetails.getLastName(), contactDetails.getEMail(),
                getReducedParentPermissionHolders(), getAuthenticationDelegate().nextPasswordChangeDate(), getLastLoginTime(),
                permissionStore.hasAllPermissions() ? PermissionContainer.createContainerWithAllPermissions()
                        : PermissionContainer.createWithPermission(IteratorUtil.buildSet(permissionStore.getDeepPermissionIterator())),
                sessionHolder.getCurrentSessionUserOid() == getObjectID() ? sessionHolder.getCurrentSessionAnonymousUserId() : null);
        sessionUser.setPermissionStore(permissionStore);
        // Adds the grantable store, which is rebuilt from the assignment on each call.
        sessionUser.setGrantablePermissionStore(getGrantablePermissionStore());
        return sessionUser;
    }

    @Override
    public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatTypeID) {
        // The node comes from the session user's data; only the row format ID is set here.
        TreeDataNode node = getSessionUser().createTreeDataNode();
        node.setRowFormatID(rowFormatTypeID);
        return node;
    }

    @NotNull
    @Override
    public Map<String, Object> getPanelData() {
        // Later putAll calls overwrite earlier keys of the same name, so locking data wins over
        // contact details.
        Map<String, Object> data = super.getPanelData();
        data.putAll(getContactDetailsDelegate().getContactDetailMap());
        getAuthenticationDelegate().exportStatus(data);
        data.putAll(UserMetaDataService.get().getLockingPanelData(getObjectID()));
        return data;
    }

    /**
     * Deletes the user; the last master cannot be deleted.
     */
    @Override
    protected void doKill(Set<OptionalStructureChangeHint> optionalHints) {
        Transaction transaction = Transaction.current();
        // The workspace right is checked first, then the administrative rule for this user's role.
        if (!SecurityManager.current().canEditUserAndUserGroupsWorkspace()) {
            throw new IllegalUserActionException(UserActionErrorMessage.DELETE_USER_ERROR.get());
        }
        checkAdministrativeUserAuthority(getUserAdministrationRole(), UserActionErrorMessage.DELETE_MASTER_OR_ADMINISTRATOR_ERROR);
        // A master may be deleted only while another unlocked master exists.
        if (getUserAdministrationRole().isMaster()) {
            checkNotLastMaster();
        }
        // Parent links are removed before the owned objects are killed and before the superclass
        // deletion.
        for (PermissionHolder parent : getAllParentPermissionHolders().keySet()) {
            removeParentChildRelationshipInternally(parent, this);
        }
        getWelcomeDocumentHolder().kill();
        ((EventSourceProxy) readField(eventSourceProxyIndex, transaction)).kill();
        getFavoriteRoot().kill();
        // Drops this user's session for the current model so it does not outlive the user.
        DatabaseUserSessionHolder.current().removeSessionFor(DatabaseAccess.current().getModelKey(), getObjectID());
        super.doKill(optionalHints);
    }

    @Override
    protected LNElement getLNXMLElement(String tagName) {
        // Writes the attribute and child names that the XML constructor reads. The legacy
        // administrator attribute is never written, and the pending e-mail verification is not
        // saved, so a restored user starts without one.
        LNElement element = super.getLNXMLElement(tagName);
        Transaction transaction = Transaction.current();
        element.setAttribute("userType", getUserType().name());
        element.setAttribute("userAdministrationRole", getUserAdministrationRole().name());
        element.setAttribute("databaseAccessRole", getDatabaseAccessRole().name());
        element.setAttribute("hasAllPermissions", XMLUtil.toString(hasAllPermissions()));
        // The authentication and contact delegates write into the user element itself; the other
        // parts become child elements.
        getAuthenticationDelegate().writeXml(element);
        ((UserContactDetailsDelegate) readField(contactDetailsDelegateIndex, transaction)).writeXml(element);
        element.addChild(getUILanguageAndFormattingHolder().getLNElement("UILanguageAndFormatting"));
        element.addChild(((GrantablePermissionAssignment) readField(grantablePermissionAssignmentIndex, transaction)).toLNElement("GrantablePermissions"));
        element.addChild(getWelcomeDocumentHolder().toXmlElement());
        element.addChild(getFavoriteRoot().getLNXMLElement("Favorites"));
        return element;
    }

    /**
     * Shared by both role setters; index selects which role slot changes.
     */
    private void changeRole(int index, Object oldRole, Object newRole, String propertyName) {
        Transaction transaction = Transaction.current();
        // The new role is written first, so getRoleStore already sees it during the licence check.
        writeField(newRole, index, transaction);
        try {
            UserModelHolder.current().getUserModel().checkLicense(getRoleStore());
        } catch (LicenseViolationException e) {
            // Restores the old role before rethrowing, so a refused change leaves the slot as it
            // was.
            writeField(oldRole, index, transaction);
            throw e;
        }
        // Events are scheduled and fired only once the change has passed the licence check.
        scheduleModelEditEvent();
        IdentifiableDependencyManager.current().firePropertyChange(this,
                DefaultPropertyChangeEvent.createEditEvent(this, propertyName, oldRole, newRole));
    }

    private static void checkAdministrativeUserAuthority(UserAdministrationRole role, UserActionErrorMessage errorMessage) {
        // Non-administrative roles always pass; administrative ones need the session's right to
        // edit administrative users.
        if (role.isAdministrativeUser() && !SecurityManager.current().canEditAdministrativeUsers()) {
            throw new IllegalUserActionException(errorMessage.get());
        }
    }

    private void checkNotLastMaster() {
        // Scans all users and returns at the first other master that is not locked. With two
        // masters where the other one is locked, the change is refused.
        for (Iterator<User> iterator = UserModelHolder.current().getUserModel().getUserIterator(); iterator.hasNext(); ) {
            User user = iterator.next();
            if (user != this && user.getUserAdministrationRole().isMaster() && user.isEffective()) {
                return;
            }
        }
        throw new IllegalUserActionException(UserActionErrorMessage.DELETE_LAST_MASTER_ERROR.get());
    }

    // persistence field access; the first six indices belong to the superclass
    @Override
    public Object _ln_getFieldValue(int index) {
        // Persistence indices 0 to 5 belong to the superclass; 6 to 17 map to slots 0 to 11 of
        // this class.
        if (index < 6) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 6) {
            case 0:
                return authenticationDelegate;
            case 1:
                return contactDetailsDelegate;
            case 2:
                return uiLanguageAndFormattingHolder;
            case 3:
                return grantablePermissionAssignment;
            case 4:
                return pendingEmailVerification;
            case 5:
                return welcomeDocumentHolder;
            case 6:
                return eventSourceProxy;
            case 7:
                return userType;
            case 8:
                return userAdministrationRole;
            case 9:
                return databaseAccessRole;
            case 10:
                return hasAllPermissions;
            case 11:
                return favoriteRoot;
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
                authenticationDelegate = (UserAuthenticationDelegate) value;
                return;
            case 1:
                contactDetailsDelegate = (UserContactDetailsDelegate) value;
                return;
            case 2:
                uiLanguageAndFormattingHolder = (UserUILanguageAndFormattingHolder) value;
                return;
            case 3:
                grantablePermissionAssignment = (GrantablePermissionAssignment) value;
                return;
            case 4:
                pendingEmailVerification = (PendingEmailVerification) value;
                return;
            case 5:
                welcomeDocumentHolder = (WelcomeDocumentHolder) value;
                return;
            case 6:
                eventSourceProxy = (EventSourceProxy) value;
                return;
            case 7:
                userType = (UserType) value;
                return;
            case 8:
                userAdministrationRole = (UserAdministrationRole) value;
                return;
            case 9:
                databaseAccessRole = (DatabaseAccessRole) value;
                return;
            case 10:
                hasAllPermissions = (Boolean) value;
                return;
            case 11:
                favoriteRoot = (FavoriteFolder) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Six superclass slots plus this class's twelve give 18.
        return 18;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 6) {
            return super._ln_getFieldName(index);
        }
        switch (index - 6) {
            case 0:
                return "authenticationDelegate";
            case 1:
                return "contactDetailsDelegate";
            case 2:
                return "uiLanguageAndFormattingHolder";
            case 3:
                return "grantablePermissionAssignment";
            case 4:
                return "pendingEmailVerification";
            case 5:
                return "welcomeDocumentHolder";
            case 6:
                return "eventSourceProxy";
            case 7:
                return "userType";
            case 8:
                return "userAdministrationRole";
            case 9:
                return "databaseAccessRole";
            case 10:
                return "hasAllPermissions";
            case 11:
                return "favoriteRoot";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 6) {
            return super._ln_isSwappedField(index);
        }
        // None of this class's slots is swapped; indices above 17 throw.
        if (index - 6 > 11) {
            throw new IllegalStateException("wrong index: " + index);
        }
        return false;
    }

    private Object readField(int index, Transaction transaction) {
        // All slot reads go through the transaction's change manager, offset by the superclass's
        // six slots.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 6, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        // Writes are recorded by the change manager under the same offset index, not stored into
        // the field directly.
        _ln_getChangeManager(transaction).setFieldValue(this, index + 6, value, transaction);
    }
}
