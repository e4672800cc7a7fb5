/*
 * Service contract for recording and querying user metadata. One instance is shared: the nested
 * Loader resolves it when Loader is first initialized, and get() hands out that cached instance.
 * reset(...) replaces the instance or, given null, resolves it again. The query methods are all
 * keyed by a user OID. The event methods take the responsible user, the time and the OIDs
 * concerned. The legacy* and addLegacy* methods carry state imported from an existing model rather
 * than new changes.
 */
package com.calnolio.user.database.eventsource.eventlayer;

import com.calnolio.base.collection.set.RSet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.database.eventsource.PermissionHolderPath;
import com.calnolio.user.database.model.UserModel;
import com.calnolio.user.shared.datamodel.LoginAttemptContainer;
import com.calnolio.user.shared.datamodel.PermissionData;
import com.calnolio.user.shared.datamodel.UserType;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Predicate;

import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;
import ln.base_data.time.point.UTC_MS;
import ln.base_lang.ServiceProvider;
import ln.base_lang.SingletonExpectedService;
import ln.imdb.IMDBRoot;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@link UserMetaDataService} manages the metadata of users and user
 * groups, such as login state, locks, confirmation codes and permission
 * changes, and provides methods to query it.
 */
public interface UserMetaDataService extends SingletonExpectedService {

    /**
     * Unchecked, so methods that throw it need not declare it. It carries only a message, with no
     * cause.
     */
    final class NoEventSourceFoundException extends RuntimeException {
        public NoEventSourceFoundException(String message) {
            super(message);
        }
    }

    /**
     * Holder class for the shared instance. Because service is a static field with an initializer,
     * loadService() runs on the first access to Loader. That first access is either get() or
     * reset(...).
     */
    final class Loader {

        /**
         * Not final, so that reset(...) can overwrite it. Its initial value comes from
         * loadService() during class initialization.
         */
        private static UserMetaDataService service = loadService();

        private static UserMetaDataService loadService() {
            // ServiceProvider.getService receives the interface and a supplier. The supplier
            // builds a ServiceLoader over the class loader that loaded UserModel, so
            // implementations are looked up through that loader and not the caller's context
            // loader.
            return ServiceProvider.getService(UserMetaDataService.class, () -> ServiceLoader.load(UserMetaDataService.class, UserModel.class.getClassLoader()));
        }
    }

    /**
     * Returns the cached instance without loading again. Repeated calls give the same object until
     * reset(...) is called.
     */
    static UserMetaDataService get() {
        return Loader.service;
    }

    /**
     * A non-null argument replaces the shared instance, for example with a test double. Null runs
     * the lookup again. If Loader was never initialized, this assignment first triggers class
     * initialization, so loadService() runs once before the new value is stored.
     */
    static void reset(@Nullable UserMetaDataService userMetaDataService) {
        Loader.service = userMetaDataService == null ? Loader.loadService() : userMetaDataService;
    }

    IMDBRoot createRoot(@Nullable LNElement source);

    LNElement getXMLElement(String tagName);

    /**
     * Marks a given user as being handled as legacy.
     * 
     * @param userOID          the OID of the user
     * @param statusXML        the {@link LNElement} of the user's legacy state
     * @param confirmationCode an optional confirmation code of the user
     */
    void legacy(long userOID, @NotNull LNElement statusXML, @Nullable String confirmationCode, long confirmationCodeLastSetTime);

    void loginLockLegacy(long userOID, LNElement loginLockXML);

    void addLegacyPermissionsToInitialState(long userOID, @NotNull Set<Permission> permissions);

    /**
     * Unlike addLegacyPermissionsToInitialState, the caller also supplies a predicate that decides
     * for an OID whether it is a user group.
     */
    void addLegacyPermissionsToGroupJoinEvent(long userOID, @NotNull Set<Permission> permissions, @NotNull Predicate<Long> isUserGroup);

    void newUserCreated(long userOID, UTC currentTime);

    /**
     * Returns millisecond precision (UTC_MS), like getLastSuccessfulLogin. Most other time getters
     * return UTC.
     */
    UTC_MS getLoginLockUntil(long userOID);

    /**
     * Takes no user OID, so the result cannot depend on any particular user.
     */
    UTC_MS getPlausibleLoginLockUntilForNonExistingUsers();

    UTC getLastLoginTime(long userOID);

    UTC_MS getLastSuccessfulLogin(long userOID);

    int getFailedLoginAttempts(long userOID);

    boolean isLockInEffect(long userOID);

    /**
     * Collapses the failed login attempts of the given user into data to
     * display.
     * 
     * @param userOID the user the failed login data is requested for
     * @return a list of data to display
     */
    List<LoginAttemptContainer> collapseFailedLoginAttempts(long userOID, String clientName);

    UTC getPasswordInvalidAfter(long userOID);

    @Nullable
    String getConfirmationCode(long userOID);

    long getConfirmationCodeLastSetTime(long userOID);

    boolean isLocked(long userOID);

    @NotNull
    UTC getLockedUntil(long userOID);

    boolean isInitiallyLocked(long userOID);

    @NotNull
    UTC getInitiallyLockedUntil(long userOID);

    /**
     * Variant that takes the type name, the description and the display name separately. The
     * overload below takes an IdentifiableView instead.
     */
    void fillPermanentLockReport(long userOID, @NotNull SimpleTableReport report, @NotNull Name userTypeName, @NotNull Symbol userTypeDescription, @NotNull String displayName);

    void fillPermanentLockReport(long userOID, @NotNull SimpleTableReport report, @NotNull IdentifiableView user);

    Map<String, Object> getLockingPanelData(long userOID);

    void setPasswordInvalidAfter(long userOID, UTC invalidAfter);

    void setLastLoginTime(long userOID, UTC time);

    void externalAuthenticationActivated(long userOID);

    /**
     * Failed and successful login events both take the client IP address and a millisecond
     * timestamp.
     */
    void failedLoginAttemptOccurred(long userOID, String ipAddress, UTC_MS time);

    void successfulLoginOccurred(long userOID, String ipAddress, UTC_MS time);

    void resetConfirmationCode(long userOID);

    void updateConfirmationCode(long userOID, String newConfirmationCode, long generationDate);

    /**
     * The UserType is passed to block, unblock and updateBlockState alike. The reason may be null.
     */
    void block(long userOID, UTC start, UTC end, @Nullable String reason, UserType userType);

    void unblock(long userOID, UserType userType);

    boolean updateBlockState(long userOID, UserType userType);

    void userGroupCreated(@NotNull IdentifiableView userGroup);

    void legacyUserGroupCreated(@NotNull IdentifiableView responsibleUser, @NotNull UTC time, @NotNull IdentifiableView userGroup,
                                @NotNull PermissionStore initialPermissions);

    /**
     * EventSourceLegacyFinalizer calls this once for each user during import. It passes a
     * responsible-user view with OID -1 named "Legacy", and the user's permission store after any
     * master permission top-up.
     */
    void userCreated(@NotNull IdentifiableView responsibleUser, @NotNull UTC time, @NotNull IdentifiableView createdUser, DatabaseAccessRole databaseAccess, UserAdministrationRole administration, @NotNull UserPermissionStore initialPermissions);

    /**
     * EventSourceLegacyFinalizer calls this for every group membership of a user. It passes the
     * reversed membership path and only the intervals that IntervalUtil.getFutureIntervals
     * selects.
     */
    void groupChanged(@NotNull IdentifiableView responsibleUser, @NotNull UTC time, long permissionHolderOID, @NotNull IdentifiableView group, @NotNull PermissionHolderPath path, @NotNull Collection<UTC_Interval> intervals,
                      @NotNull PermissionStore permissionStore);

    void groupKilled(long permissionHolderOID, long groupOID);

    /**
     * EventSourceLegacyFinalizer calls this for each membership interval that strictly contains
     * the import time. It does so before groupChanged for the same membership.
     */
    void legacyAddGroup(long permissionHolderOID, @NotNull IdentifiableView group, @NotNull PermissionHolderPath path, @NotNull PermissionStore permissionStore);

    void legacyAddPermissions(long permissionHolderOID, @NotNull UTC time, @NotNull RSet<Permission> permissions);

    void legacyAddGroupPermissions(long permissionHolderOID, @NotNull UTC time, IdentifiableView userGroupView, @NotNull RSet<Permission> permissions);

    void userPermissionsChanged(@NotNull IdentifiableView responsibleUser, @NotNull UTC time, long userOID, @NotNull Set<Permission> addedPermissions, @NotNull Set<Permission> removedPermissions);

    void userGroupPermissionsChanged(@NotNull IdentifiableView responsibleUser, @NotNull UTC time, long permissionHolderOID, @NotNull IdentifiableView group, @NotNull Set<Permission> addedPermissions,
                                     @NotNull Set<Permission> removedPermissions);

    void groupNameChanged(@NotNull IdentifiableView responsibleUser, @NotNull UTC time, long permissionHolderOID, @NotNull IdentifiableView group, @NotNull Name oldName, @NotNull Name newName);

    void hasAllPermissionsChanged(@NotNull IdentifiableView responsibleUser, @NotNull UTC time, long permissionHolderOID, boolean hasAllPermissions);

    void databaseAccessRoleChanged(@NotNull IdentifiableView responsibleUser, @NotNull UTC time, long userOID, DatabaseAccessRole databaseAccessRole);

    void userAdministrationRoleChanged(@NotNull IdentifiableView responsibleUser, @NotNull UTC time, long userOID, UserAdministrationRole userAdministrationRole);

    /**
     * EventSourceProxyFinalizer calls this for every user and every user group, and stores the
     * returned set on that object.
     */
    Set<Long> getRelevantUserGroupOIDs(long userOID);

    SimpleTableReport generatePermissionChangesTableReport(long userOID, @NotNull UTC_Interval interval);

    /**
     * Builds the permission state of the user as of the given time.
     */
    PermissionData generatePermissionDataAt(long userOID, @NotNull UTC time);

    /**
     * Adds the given user to the consistency check.
     * 
     * @param userOID user OID
     */
    boolean addUserToConsistencyCheck(long userOID);
}
