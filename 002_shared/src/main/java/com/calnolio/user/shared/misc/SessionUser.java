/*
 * Holds the logged-in user for a session: identity, both roles, UI format keys, login permissions
 * and permission stores. Instances come only from the two static factories, and the permission
 * stores are attached afterwards through setters. createTreeDataNode reads the permission store,
 * so setPermissionStore must be called first. The user's two roles are turned into role managers,
 * which createSecurityManager combines. The UI locale and format keys are the only fields changed
 * after construction apart from the stores, and they are replaced as a group by updateLocaleBy.
 */
package com.calnolio.user.shared.misc;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.ApplicationConfig;
import com.calnolio.lisa.locale.UIDateFormat;
import com.calnolio.lisa.locale.UILanguageTag;
import com.calnolio.lisa.locale.UINegativeNumberFormatWrapper;
import com.calnolio.lisa.util.Resources;
import com.calnolio.permission.GrantablePermissionStore;
import com.calnolio.permission.UserSecurityManager;
import com.calnolio.user.shared.datamodel.UserInfo;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;
import com.calnolio.user.shared.datamodel.UserType;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRoleManager;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRoleManager;
import com.calnolio.user.shared.permission.PermissionContainer;
import com.calnolio.user.shared.permission.UserGroupPermissionStore;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.UTC;
import ln.base_data.uri.URIPath;
import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serializable, so every field value must itself be serializable for the session to be stored or
 * transferred.
 */
public class SessionUser implements Serializable, UserInfo {
    private final Name userName;
    private final long objectID;
    private final UserType userType;


    private final UserAdministrationRole administrationRole;
    private final DatabaseAccessRole databaseAccessRole;

    /**
     * Only the string keys of the locale and formats are kept, not the format objects themselves;
     * these four fields are the ones updateLocaleBy rewrites.
     */
    private String uiLocaleKey;
    private String uiNumberFormatKey;
    private String uiNegativeNumberFormatKey;
    private String uiDateFormatKey;
    private final boolean activated;

    private final String javaClassName;

    private final String firstName;
    private final String lastName;
    private final String email;
    /**
     * Maps an ID to a list of time intervals. It is a copy owned by this object, but the lists
     * inside it are shared with the caller.
     */
    private final Map<Long, List<UTC_Interval>> intervals;

    private final Date passwordExpirationDate;
    private final UTC lastLoginTime;

    private final boolean enabledForLogin;
    /**
     * Permissions checked at login by grantsLoginPermission. This container is separate from
     * permissionStore, which is used for the tree node and role checks.
     */
    private final PermissionContainer containerPermissions;

    /**
     * Left null by the constructor until setPermissionStore is called.
     */
    private UserPermissionStore permissionStore;
    /**
     * May remain null. The master factory never sets it, and getGrantablePermissionStore returns
     * it as is.
     */
    @Nullable
    private GrantablePermissionStore grantablePermissionStore;

    /**
     * Identifying string for the user; the master factory fills it with a random UUID.
     */
    private final String anonymousUser;

    /**
     * Builds a synthetic master user with editor database access. It takes its UI locale and
     * formats from the application config, uses objectID 0 (so isUser is false) and leaves
     * javaClassName and the first and last name null. It gets an all-permission login container
     * and a permission store created with an empty map and no group stores.
     */
    public static SessionUser createMasterAndEditor() {
        ApplicationConfig applicationConfig = ApplicationConfig.get();

        SessionUser masterUser = new SessionUser(
                Name.valueOf("Master"),
                0L,
                UserType.USER,
                UserAdministrationRole.MASTER,
                DatabaseAccessRole.EDITOR,
                applicationConfig.getUILanguageTag(),
                applicationConfig.getUINumberFormat(),
                applicationConfig.getUINegativeNumberFormat(),
                applicationConfig.getUIDateFormat(),
                true,
                null,
                null,
                null,
                "",
                Collections.emptyMap(),
                Date.NIL,
                UTC.NIL,
                true,
                PermissionContainer.createContainerWithAllPermissions(),
                UUID.randomUUID().toString()
        );
        // The permission store must be attached here because the constructor never sets it.
        // Without it, createTreeDataNode would throw.
        masterUser.setPermissionStore(
                new UserPermissionStore(new HashMap<>(), DatabaseAccessRole.EDITOR, true, new UserGroupPermissionStore[]{})
        );

        return masterUser;
    }

    /**
     * Public factory for real users. Every user created here gets enabledForLogin true, because
     * the constructor's flag is not exposed.
     */
    public static SessionUser createSessionUser(@NotNull Name userName, long objectID, UserType userType,
                                                UserAdministrationRole administrationRole, DatabaseAccessRole databaseAccessRole,
                                                UILanguageTag languageTag, UINumberFormat uiNumberFormat, UINegativeNumberFormat uiNegativeNumberFormat, UIDateFormat uiDateFormat,
                                                boolean activated, String javaClassName, String firstName,
                                                String lastName, @NotNull String email, Map<Long, List<UTC_Interval>> intervals,
                                                @NotNull Date passwordExpirationDate, @NotNull UTC lastLoginTime, @NotNull PermissionContainer containerPermissions,
                                                String anonymousUser) {
        return new SessionUser(userName, objectID, userType, administrationRole, databaseAccessRole,languageTag, uiNumberFormat, uiNegativeNumberFormat, uiDateFormat,
                activated, javaClassName, firstName, lastName, email, intervals, passwordExpirationDate, lastLoginTime, true, containerPermissions, anonymousUser);
    }

    private SessionUser(@NotNull Name userName, long objectID, UserType userType,
                        UserAdministrationRole administrationRole, DatabaseAccessRole databaseAccessRole, UILanguageTag languageTag, UINumberFormat uiNumberFormat, UINegativeNumberFormat uiNegativeNumberFormat,
                        UIDateFormat uiDateFormat,
                        boolean activated, String javaClassName, String firstName, String lastName, @NotNull String email,
                        Map<Long, List<UTC_Interval>> intervals, @NotNull Date passwordExpirationDate,
                        @NotNull UTC lastLoginTime, boolean enabledForLogin,
                        @NotNull PermissionContainer containerPermissions, String anonymousUser) {
        this.userName = userName;
        this.objectID = objectID;
        this.userType = userType;
        this.administrationRole = administrationRole;
        this.databaseAccessRole = databaseAccessRole;
        // Converts the language tag into its UI locale key. A null tag or format throws
        // NullPointerException here.
        uiLocaleKey = languageTag.getUILocale().getKey();
        uiNumberFormatKey = uiNumberFormat.getKey();
        uiNegativeNumberFormatKey = uiNegativeNumberFormat.getKey();
        uiDateFormatKey = uiDateFormat.getKey();
        this.activated = activated;
        this.javaClassName = javaClassName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        // Copied into a new HashMap so later changes to the caller's map do not reach this user. A
        // null map throws NullPointerException.
        this.intervals = new HashMap<>(intervals);
        this.passwordExpirationDate = passwordExpirationDate;
        this.lastLoginTime = lastLoginTime;
        this.enabledForLogin = enabledForLogin;
        this.containerPermissions = containerPermissions;
        this.anonymousUser = anonymousUser;
    }

    /**
     * Checks whether this user has the given permission on login.
     *
     * @param permission The permission to be checked.
     * @return True, if the user has this permission granted, false otherwise.
     */
    public boolean grantsLoginPermission(Permission permission) {
        // Consults only the login permission container, never the permission store.
        return containerPermissions.containsPermission(permission);
    }

    public void setPermissionStore(UserPermissionStore permissionStore) {
        this.permissionStore = permissionStore;
    }

    public void setGrantablePermissionStore(@Nullable GrantablePermissionStore grantablePermissionStore) {
        this.grantablePermissionStore = grantablePermissionStore;
    }

    @Override
    @NotNull
    public UserType getUserType() {
        return userType;
    }

    public boolean isUser() {
        // True only for positive object IDs. The master created by createMasterAndEditor has ID 0
        // and is not treated as a user.
        return objectID > 0;
    }

    public String getAnonymousUser() {
        return anonymousUser;
    }

    @NotNull
    public Name getUserName() {
        return userName;
    }

    @Override
    @NotNull
    public String getLoginName() {
        return userName.toString();
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    /**
     * @return the e-mail address of the user
     */
    public String getEmail() {
        return email;
    }

    @NotNull
    public UTC getLastLoginTime() {
        return lastLoginTime;
    }

    public long getObjectID() {
        return objectID;
    }

    public boolean isActivated() {
        return activated;
    }

    public UserPermissionStore getPermissionStore() {
        return permissionStore;
    }

    public GrantablePermissionStore getGrantablePermissionStore() {
        return grantablePermissionStore;
    }

    public String getJavaClassName() {
        return javaClassName;
    }

    public UserAdministrationRole getUserAdministrationRole() {
        return administrationRole;
    }

    public DatabaseAccessRole getDatabaseAccessRole() {
        return databaseAccessRole;
    }

    public UserAdministrationRoleManager getRoleManager(UserAdministrationRole role) {
        // Passes this session user to the role's factory method, which chooses the manager class.
        // For ADMINISTRATOR, that manager uses the user's permission stores.
        return role.getRoleManager(this);
    }

    public DatabaseAccessRoleManager getRoleManager(DatabaseAccessRole role) {
        // Overload for the database-access role, resolved at compile time by the argument's enum
        // type.
        return role.getRoleManager(this);
    }

    /**
     * @return the password expiration date
     */
    @NotNull
    public Date getPasswordExpirationDate() {
        return passwordExpirationDate;
    }

    @NotNull
    public TreeDataNode createTreeDataNode() {
        // Requires setPermissionStore to have been called; a null store throws
        // NullPointerException here.
        boolean hasAllGrantedPermissions = permissionStore.hasAllPermissions();
        // The tree node gets an empty URI path and the observer or read-only flag from the
        // permission store, along with both roles.
        TreeDataNode node = new UserTreeDataNode(objectID, userName, javaClassName,
                userType, getFirstName(), getLastName(), getEmail(), getLastLoginTime(), activated, intervals,
                enabledForLogin, getLoginName(), permissionStore.isObserverUserOrReadOnlyDatabase(), URIPath.NIL,
                hasAllGrantedPermissions, administrationRole, databaseAccessRole, anonymousUser);
        // Uses the same icon rules as the static createSymbol, so the tree shows the role icons
        // for the current activation state.
        node.setSymbol(createSymbol(userType, administrationRole, databaseAccessRole, activated));
        // Deactivated users are drawn in gray, activated ones in black.
        if (!activated) {
            node.setRowFormatID(Resources.FORMAT_CONTENT_GRAY);
        } else {
            node.setRowFormatID(Resources.FORMAT_CONTENT_BLACK);
        }

        return node;
    }

    @Override
    public String toString() {
        return userName.toString();
    }

    @SuppressWarnings("unused")
    public String getName() {
        return toString();
    }

    public void updateLocaleBy(Map<String, Object> headerFBData) {
        // The language, date and number format entries are required. A missing or null entry
        // throws NullPointerException, and a value of another type throws ClassCastException. Keys
        // assigned before the failing entry stay changed.
        uiLocaleKey = Objects.requireNonNull((UILanguageTag)headerFBData.get("UILanguageChooserKey")).getUILocale().getKey();
        uiDateFormatKey = Objects.requireNonNull((UIDateFormat)headerFBData.get("UIDateFormatChooserKey")).getKey();
        uiNumberFormatKey = Objects.requireNonNull((UINumberFormat)headerFBData.get("UINumberFormatChooserKey")).getKey();
        // The negative number format is optional and is kept unchanged when the map has no entry
        // for it.
        if (headerFBData.containsKey("UINegativeNumberFormatChooserKey")) {
            // This key comes from the wrapped format's toString, whereas the constructor uses
            // getKey.
            uiNegativeNumberFormatKey = ((UINegativeNumberFormatWrapper)headerFBData.get("UINegativeNumberFormatChooserKey")).getNegativeNumberFormat().toString();
        }
    }

    public String getUiLocaleKey() {
        return uiLocaleKey;
    }

    public String getUiNumberFormatKey() {
        return uiNumberFormatKey;
    }

    public String getUiNegativeNumberFormatKey() {
        return uiNegativeNumberFormatKey;
    }

    public String getUIDateFormatKey() {
        return uiDateFormatKey;
    }

    public UserSecurityManager createSecurityManager() {
        // The final flag marks server administrators. Both role managers are created anew on each
        // call.
        return com.calnolio.permission.SecurityManager.createUserSecurityManager(getRoleManager(databaseAccessRole), getRoleManager(administrationRole),
                userType == UserType.SERVER_ADMINISTRATOR);
    }

    /**
     * Builds the role icon for a user. Administrative users get their administration-role icon
     * followed by a small edit or view icon for their database role. All other users get only a
     * database-role icon. A certified-professional icon is inserted between the two groups.
     */
    public static Symbol createSymbol(UserType userType, UserAdministrationRole administrationRole, DatabaseAccessRole databaseAccessRole,
                                      boolean activated) {

        List<Symbol> symbols = new ArrayList<>();

        // Only ADMINISTRATOR and MASTER pass this test, so one of the two cases below always adds
        // a symbol and the default case is not reached.
        if (administrationRole.isAdministrativeUser()) {
            switch (administrationRole) {
                case ADMINISTRATOR:
                    symbols.add(Symbol.USER_ROLE_ADMINISTRATOR);
                    break;
                case MASTER:
                    symbols.add(Symbol.USER_ROLE_MASTER);
                    break;
                default:
                    break;
            }
        } else {
            // Non-administrative users always get exactly one database-role icon here, so the list
            // is never empty when the first symbol is read.
            switch (databaseAccessRole) {
                case EDITOR:
                    symbols.add(Symbol.USER_ROLE_EDITOR);
                    break;
                case OBSERVER:
                    symbols.add(Symbol.USER_ROLE_OBSERVER);
                    break;
                // Any database role other than EDITOR or OBSERVER is shown with the observer icon.
                default:
                    symbols.add(Symbol.USER_ROLE_OBSERVER);
                    break;
            }
        }

        // For example, a certified professional who is an ADMINISTRATOR with EDITOR access ends
        // with USER_ROLE_ADMINISTRATOR, CERTIFIED_PROFESSIONAL and SMALL_EDIT_16.
        if (userType == UserType.CALNOLIO_CERTIFIED_PROFESSIONAL) {
            symbols.add(Symbol.CERTIFIED_PROFESSIONAL);
        }

        // For administrative users whose database role is neither EDITOR nor OBSERVER, no small
        // icon is added.
        if (administrationRole.isAdministrativeUser()) {
            switch (databaseAccessRole) {
                case EDITOR:
                    symbols.add(Symbol.SMALL_EDIT_16);
                    break;
                case OBSERVER:
                    symbols.add(Symbol.SMALL_VIEW_16);
                    break;
                default:
                    break;
            }
        }

        // Two or more symbols are combined into one cascading symbol. A single symbol is used
        // directly, for example USER_ROLE_EDITOR for a non-certified OBSERVER administrator with
        // EDITOR access.
        Symbol symbol = symbols.size() > 1 ? Symbol.createCascadingSymbol(symbols) : symbols.get(0);
        // Deactivated users get the disabled form of the symbol, whether it is single or combined.
        return activated ? symbol : Symbol.createDisabledSymbol(symbol);
    }
}
