/*
 * Holds the persistent root of user administration: a transactional object with seven fields of
 * its own. These are an initialized flag, the user folder root, the user group folder root, a
 * description document, password security and two legacy consultant values, all read and written
 * through a change manager under the current Transaction. Lookups such as authorize, getUser and
 * getUserGroup walk the folder trees with filtered tree iterators, compare case-insensitively and
 * return the first hit. importXML and exportXML move the model to and from XML; the root setters
 * are refused once the model root reports itself initialized. Static builders turn role counts and
 * per-user data into SimpleTableReports for the panel map.
 */
package com.calnolio.user.database.model;

import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementIteratorTree;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.identifiable.database.model.search.Searchable;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.report.ColumnValue;
import com.calnolio.lisa.report.ColumnValueHandler;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.search.SearchUtil;
import com.calnolio.lisa.web.shared.DatabaseCredentials;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.permission.PermissionStore;
import com.calnolio.permission.SecurityManager;
import com.calnolio.permission.UserSecurityManager;
import com.calnolio.user.database.eventsource.GroupEventSourceLegacyFinalizer;
import com.calnolio.user.server.AbstractServerConfig;
import com.calnolio.user.server.DatabaseAccessType;
import com.calnolio.user.server.XMLRootElementReader;
import com.calnolio.user.server.XMLRootElementWriter;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;
import com.calnolio.user.shared.datamodel.role.RoleStore;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.misc.UserPermissions;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_encode.Encodings;
import ln.base_util.IteratorUtil;
import ln.base_util.StringUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.eclipse.collections.impl.factory.Maps;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UserModel
extends DefaultIdentifiable
implements PersistentListenerSubject,
Navigatable,
Searchable,
MediaDocumentProvider,
PanelDataCapable,
PanelDataProvider,
DefaultObjectGraphMember {
    /**
     * Version written by exportXML; importXML hands this value, like 1.2 and 1.3, to
     * UserModelLoader rather than the legacy loader.
     */
    private static String modelVersion = "1.4";
    /**
     * Property key string for the user tree; it is declared public but not read anywhere in this
     * class.
     */
    public static String property_userTree = "UserModel.property_userTree";
    /**
     * Key of the import finalizer that importXML creates and runs before it sets the initialized
     * flag back to true.
     */
    public static String XML_FINALIZER_KEY = "UserModelXMLFinalizer";
    /**
     * Key of the event-source finalizer that importXML runs last, after the model is marked
     * initialized again.
     */
    public static String XML_EVENT_SOURCE_FINALIZER_KEY = "EventSourceXMLFinalizer";

    /**
     * Looks up the finalizer registered under XML_FINALIZER_KEY, which importXML creates with new
     * XMLImportFinalizer before it loads.
     */
    public static XMLImportFinalizer currentFinalizer() {
        return XMLImportFinalizer.current(XML_FINALIZER_KEY);
    }

    /**
     * Same lookup for the event-source key; during importXML of a 1.4 file it receives the
     * EventSourceProxyFinalizer.
     */
    public static XMLImportFinalizer currentEventSourceFinalizer() {
        return XMLImportFinalizer.current(XML_EVENT_SOURCE_FINALIZER_KEY);
    }

    /**
     * Resolves the User behind the current SecurityManager. It returns null when the manager is
     * not a UserSecurityManager. For a server administrator, a missing object or an object that is
     * not a User also yields null instead of an error. Every other caller uses the
     * runtime-exception lookup, so a missing user object fails there.
     */
    @Nullable
    @Contract(pure=true)
    public static User currentUser() {
        SecurityManager securityManager = SecurityManager.current();
        if (!(securityManager instanceof UserSecurityManager)) {
            return null;
        }
        User user;
        // Only the administrator branch tolerates the object ID not resolving; a non-User
        // identifiable is mapped to null as well.
        if (((UserSecurityManager)securityManager).isServerAdministrator()) {
            try {
                Identifiable identifiable = IdentifiableManager.current().getIdentifiable(securityManager.getUserObjectID());
                user = identifiable instanceof User ? (User)identifiable : null;
            }
            catch (IdentifiableNotFoundException e) {
                user = null;
            }
        } else {
            // Non-administrators must map to an existing user, so this variant throws a runtime
            // exception rather than returning null.
            user = IdentifiableManager.current().getIdentifiableThrowRuntimeException(securityManager.getUserObjectID());
        }
        return user;
    }

    /**
     * A freshly created model starts initialized, with no legacy consultant name (Name.NIL) and
     * the OID sentinel -1. importXML resets the flag to false while it loads.
     */
    public UserModel(long objectID) {
        super(objectID, Name.valueOf("UserModel"));
        Transaction atx = Transaction.current();
        this.setFieldByIndex(true, initializedIndex, atx);
        this.setFieldByIndex(Name.NIL, oldLNConsultantUserNameIndex, atx);
        this.setFieldByIndex(-1L, oldLNConsultantUserOIDIndex, atx);
    }

    /**
     * Builds the map the summary panel reads: fixed captions, the object ID, the description
     * document and three freshly built reports. Each call rebuilds the reports by walking all
     * users.
     */
    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        Map<String, Object> panelData = Maps.mutable.empty();
        panelData.put("name", UIName.DE("Zusammenfassung").translateToName());
        panelData.put("oid", this.getObjectID());
        panelData.put("key_type", UIText.DE("\u00dcbersicht"));
        panelData.put("descriptionMediaDocument", this.getMediaDocument());
        panelData.put("administrativeUserAverviewReport", UserModel.buildAdministrativeUserOverViewReport());
        panelData.put("databaseUserOverviewReport", UserModel.buildDatabaseUserOverViewReport());
        panelData.put("sessionUserReport", UserModel.buildSessionUserReport());
        return panelData;
    }

    /**
     * Only the description document is taken back from the panel map; the other keys are ignored
     * on write.
     */
    @Override
    public void setPanelData(Map<String, Object> data) {
        // The value is cast straight to MediaDocument, so a value of another type under this key
        // throws ClassCastException.
        this.updateDescriptionMediaDocument((MediaDocument)data.get("descriptionMediaDocument"));
    }

    /**
     * Walks the whole user folder tree depth-first from the stored root and keeps only User
     * elements. The filter maps subfolders and any other FolderElement to null. Each call starts a
     * new walk, so callers that loop over it pay for a full traversal.
     */
    public Iterator<User> getUserIterator() {
        Transaction atx = Transaction.current();
        Iterator<FolderElement> itf = IteratorUtil.getTreeIterator(new FolderElementIteratorTree((UserFolder)this.getFieldByIndex(userRootIndex, atx)));
        return new IteratorUtil.TypeFilterIterator<User, FolderElement>(itf){

            @Override
            public User filter(FolderElement o) {
                if (o instanceof User) {
                    return (User)o;
                }
                return null;
            }
        };
    }

    /**
     * Same tree walk as getUserIterator, but rooted at the user group folder and filtered to
     * UserGroup elements.
     */
    public Iterator<UserGroup> getUserGroupIterator() {
        Transaction atx = Transaction.current();
        Iterator<FolderElement> itf = IteratorUtil.getTreeIterator(new FolderElementIteratorTree((UserGroupFolder)this.getFieldByIndex(userGroupRootIndex, atx)));
        return new IteratorUtil.TypeFilterIterator<UserGroup, FolderElement>(itf){

            @Override
            public UserGroup filter(FolderElement o) {
                if (o instanceof UserGroup) {
                    return (UserGroup)o;
                }
                return null;
            }
        };
    }

    /**
     * Finds the first user whose e-mail (when the credentials say they identify by e-mail) or name
     * equals the given string, ignoring case. It then asks that user to check the credentials. A
     * failed check propagates LNAuthenticateException. If no user matches, the result is null and
     * no check runs. Later users with the same name are never tried.
     */
    public User authorize(String usernameOrEmail, DatabaseCredentials credentials, DatabaseAccessType databaseAccessType) throws LNAuthenticateException {
        Predicate<User> p;
        if (credentials.isEmailIdentifier()) {
            p = user -> user.getContactDetailsDelegate().getEMail().equalsIgnoreCase(usernameOrEmail);
        } else {
            p = user -> ((Name)user.getNameData()).stringValue().equalsIgnoreCase(usernameOrEmail);
        }
        Iterator<User> userIterator = this.getUserIterator();
        while (userIterator.hasNext()) {
            User user = userIterator.next();
            if (!p.test(user)) continue;
            // The credential check happens only for the first match and may throw; a normal return
            // means the user was accepted for this access type.
            user.authorize(databaseAccessType, credentials);
            return user;
        }
        return null;
    }

    @Override
    public InternalNavigationPoint createNavigationPoint() throws NavigationException {
        ObjectIDNavigationPoint np = new ObjectIDNavigationPoint("userSection_", this.getNameData(), this.getObjectID());
        if (!SecurityManager.current().canObserveUserAndUserGroupsWorkspace()) {
            throw NavigationException.denied(np);
        }
        return np;
    }

    /**
     * Reads the stored group root under the current transaction; it is null until set by creation
     * code or setUserGroupRoot.
     */
    public UserGroupFolder getUserGroupRootFolder() {
        Transaction atx = Transaction.current();
        return (UserGroupFolder)this.getFieldByIndex(userGroupRootIndex, atx);
    }

    public UserFolder getUserRootFolder() {
        Transaction atx = Transaction.current();
        return (UserFolder)this.getFieldByIndex(userRootIndex, atx);
    }

    public PasswordSecurity getPasswordSecurity() {
        Transaction atx = Transaction.current();
        return (PasswordSecurity)this.getFieldByIndex(passwordSecurityIndex, atx);
    }

    /**
     * Recomputed on every call from a full walk over all users; the result is not cached in the
     * model.
     */
    public RoleLimits getRichClientLicenseState() {
        return RoleLimits.create(this.getUserIterator());
    }

    /**
     * Searches with the user group root as the structure's root element and the user root folder
     * as the one further element.
     */
    @Override
    public Identifiable search(SearchContext context) {
        return SearchUtil.search(context, new SearchElementStructureManager(this.getUserGroupRootFolder(), new SearchElement[]{this.getUserRootFolder()}));
    }

    /**
     * Converts the stored persistent description into a MediaDocument on each call.
     */
    @Override
    public MediaDocument getMediaDocument() {
        Transaction atx = Transaction.current();
        return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument)this.getFieldByIndex(descriptionMediaDocumentIndex, atx));
    }

    /**
     * Name match ignores case and returns the first user found in tree order; null when none
     * matches.
     */
    @Nullable
    public User getUser(String userName) {
        Iterator<User> it = this.getUserIterator();
        while (it.hasNext()) {
            User user = it.next();
            if (!((Name)user.getNameData()).stringValue().equalsIgnoreCase(userName)) continue;
            return user;
        }
        return null;
    }

    /**
     * Blank or null e-mail returns null at once, so no user with an empty address can be found
     * this way.
     */
    @Nullable
    public User getUserByEmail(String email) {
        if (StringUtil.isEmpty(email)) {
            return null;
        }
        Iterator<User> it = this.getUserIterator();
        while (it.hasNext()) {
            User user = it.next();
            // The argument is the receiver of equalsIgnoreCase, so a user whose stored e-mail is
            // null simply does not match.
            if (!email.equalsIgnoreCase(user.getContactDetailsDelegate().getEMail())) continue;
            return user;
        }
        return null;
    }

    /**
     * Both the name and the e-mail must match, each ignoring case; the first such user is wrapped,
     * otherwise Optional.empty() is returned.
     */
    @Nullable
    public Optional<User> findUserByNameAndEmail(String userName, String email) {
        Iterator<User> it = this.getUserIterator();
        while (it.hasNext()) {
            User user = it.next();
            if (!((Name)user.getNameData()).stringValue().equalsIgnoreCase(userName) || !email.equalsIgnoreCase(user.getContactDetailsDelegate().getEMail())) continue;
            return Optional.of(user);
        }
        return Optional.empty();
    }

    /**
     * An e-mail match wins over a name match. Optional.orElse evaluates its argument first, so
     * getUser runs even when the e-mail lookup already found a user.
     */
    @Nullable
    public User findUserByNameOrEmail(String userOrEmail) {
        return Optional.ofNullable(this.getUserByEmail(userOrEmail)).orElse(this.getUser(userOrEmail));
    }

    /**
     * Compares the group's name string ignoring case and returns the first group found in tree
     * order.
     */
    @Nullable
    public UserGroup getUserGroup(String groupName) {
        Iterator<UserGroup> it = this.getUserGroupIterator();
        while (it.hasNext()) {
            UserGroup userGroup = it.next();
            if (!userGroup.getNameAsString().equalsIgnoreCase(groupName)) continue;
            return userGroup;
        }
        return null;
    }

    /**
     * Always throws, so no caller gets a permission set from this model.
     */
    @Override
    @Nullable
    public Set<Permission> getWriteAccessPermissions() {
        throw new ShouldNeverHappenException("Should not be reached");
    }

    /**
     * Write access follows the current SecurityManager's right to edit the user and user group
     * workspace, not any per-object permission.
     */
    @Override
    public boolean objectAllowsWriteAccess() {
        return SecurityManager.current().canEditUserAndUserGroupsWorkspace();
    }

    /**
     * Both legacy values are written in the same transaction, so a reader in that transaction sees
     * them as a pair.
     */
    public void legacySetCalnoLioConsultantNameAndOID(NameData oldLNConsultantUserName, long oldLNConsultantUserOID) {
        Transaction tx = Transaction.current();
        this.setFieldByIndex(oldLNConsultantUserName, oldLNConsultantUserNameIndex, tx);
        this.setFieldByIndex(oldLNConsultantUserOID, oldLNConsultantUserOIDIndex, tx);
    }

    public NameData getOldLNConsultantUserName() {
        Transaction atx = Transaction.current();
        return (NameData)this.getFieldByIndex(oldLNConsultantUserNameIndex, atx);
    }

    /**
     * Unboxes the stored Long; a new model holds -1 here until
     * legacySetCalnoLioConsultantNameAndOID replaces it.
     */
    public long getOldLNConsultantUserOID() {
        Transaction atx = Transaction.current();
        return (Long)this.getFieldByIndex(oldLNConsultantUserOIDIndex, atx);
    }

    /**
     * False only while importXML is loading and running the first finalizer set; true again before
     * the event-source finalizers run.
     */
    public boolean isInitialized() {
        Transaction atx = Transaction.current();
        return (Boolean)this.getFieldByIndex(initializedIndex, atx);
    }

    /**
     * Name check ignoring case over all users, used as an existence test; "ADMIN" and "admin"
     * count as the same name.
     */
    public boolean userNameExists(Name name) {
        Iterator<User> iterator = this.getUserIterator();
        while (iterator.hasNext()) {
            if (iterator.next().getName().stringValue().equalsIgnoreCase(name.stringValue())) {
                return true;
            }
        }
        return false;
    }

    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> body) {
    }

    /**
     * Compares the plain name string, whereas hasUserGroupWithName compares the encoded NameData.
     */
    @Deprecated
    boolean hasUserGroupNamed(String name) {
        Iterator<UserGroup> iterator = this.getUserGroupIterator();
        while (iterator.hasNext()) {
            UserGroup userGroup = iterator.next();
            if (!userGroup.getNameAsString().equalsIgnoreCase(name)) continue;
            return true;
        }
        return false;
    }

    /**
     * Two groups count as equal when their encoded NameData strings match ignoring case, so the
     * full encoded form is compared, not just the display string.
     */
    boolean hasUserGroupWithName(NameData nameData) {
        Iterator<UserGroup> iterator = this.getUserGroupIterator();
        while (iterator.hasNext()) {
            UserGroup userGroup = iterator.next();
            if (!userGroup.getNameData().encode().equalsIgnoreCase(nameData.encode())) continue;
            return true;
        }
        return false;
    }

    /**
     * Only accepted while UserModelRoot is not yet initialized; afterwards any call throws
     * IllegalStateException and leaves the field unchanged.
     */
    public void setUserRoot(UserFolder userRoot) {
        Transaction atx = Transaction.current();
        if (UserModelRoot.isModelInitialized()) {
            throw new IllegalStateException("snh: only allowed on database-import!");
        }
        this.setFieldByIndex(userRoot, userRootIndex, atx);
    }

    /**
     * Same import-only guard as setUserRoot, applied to the group root.
     */
    public void setUserGroupRoot(UserGroupFolder userGroupRoot) {
        Transaction atx = Transaction.current();
        if (UserModelRoot.isModelInitialized()) {
            throw new IllegalStateException("snh: only allowed on database-import!");
        }
        this.setFieldByIndex(userGroupRoot, userGroupRootIndex, atx);
    }

    /**
     * Package-private import-time setter for the description; it is refused once the model root is
     * initialized.
     */
    void setDescriptionMediaDocument(PersistentMediaDocument doc) {
        Transaction atx = Transaction.current();
        if (UserModelRoot.isModelInitialized()) {
            throw new IllegalStateException("only allowed on db-import!");
        }
        this.setFieldByIndex(doc, descriptionMediaDocumentIndex, atx);
    }

    /**
     * Import-time setter guarded like the root setters; exportXML expects this field to be
     * non-null.
     */
    public void setPasswordSecurity(PasswordSecurity security) {
        Transaction atx = Transaction.current();
        if (UserModelRoot.isModelInitialized()) {
            throw new IllegalStateException("only allowed on db-import!");
        }
        this.setFieldByIndex(security, passwordSecurityIndex, atx);
    }

    /**
     * Builds fresh role counts from all users and lets them report any violation against the
     * supplied role store.
     */
    public void checkLicense(@NotNull RoleStore roleLicenseService) {
        this.getRichClientLicenseState().checkViolations(roleLicenseService);
    }

    /**
     * Returns an empty report when the model root is not initialized or no UserModelHolder is
     * current. Otherwise it adds one row each for EDITOR, the group report data collector (only
     * when the license enables group reporting) and OBSERVER, followed by a sum row.
     */
    public static SimpleTableReport buildDatabaseUserOverViewReport() {
        SimpleTableReport report = new SimpleTableReport();
        if (!UserModelRoot.isModelInitialized()) {
            return report;
        }
        UserModelHolder umh = UserModelHolder.current();
        if (umh == null) {
            return report;
        }
        RoleLimits limits = umh.getUserModel().getRichClientLicenseState();
        ColumnValueHandler valueHandler = new ColumnValueHandler();
        UserModel.addDatabaseAccessRoleColumns(DatabaseAccessRole.EDITOR, limits, valueHandler);
        if (AbstractServerConfig.getInstance().getLicense().isGroupReporting()) {
            UserModel.addDatabaseAccessRoleColumns(DatabaseAccessRole.GROUP_REPORT_DATA_COLLECTOR, limits, valueHandler);
        }
        UserModel.addDatabaseAccessRoleColumns(DatabaseAccessRole.OBSERVER, limits, valueHandler);
        // Values are collected per role first and written into the report in one fill call, so the
        // sum row must come after it.
        valueHandler.fill(report, false);
        report.addSumRow();
        report.setHeadLine(UIText.DE("Zugriff auf das Datenmodell:"));
        return report;
    }

    /**
     * Same layout as the database report but for the three user administration roles MASTER,
     * ADMINISTRATOR and OBSERVER.
     */
    public static SimpleTableReport buildAdministrativeUserOverViewReport() {
        SimpleTableReport report = new SimpleTableReport();
        if (!UserModelRoot.isModelInitialized()) {
            return report;
        }
        // Unlike the other two builders, this one uses the holder without a null check, so it
        // relies on one being current once the model is initialized.
        UserModelHolder umh = UserModelHolder.current();
        RoleLimits limits = umh.getUserModel().getRichClientLicenseState();
        ColumnValueHandler valueHandler = new ColumnValueHandler();
        UserModel.addUserAdministrationRoleColumns(UserAdministrationRole.MASTER, limits, valueHandler);
        UserModel.addUserAdministrationRoleColumns(UserAdministrationRole.ADMINISTRATOR, limits, valueHandler);
        UserModel.addUserAdministrationRoleColumns(UserAdministrationRole.OBSERVER, limits, valueHandler);
        valueHandler.fill(report, false);
        report.addSumRow();
        report.setHeadLine(UIText.DE("Zugriff auf die Benutzerverwaltung:"));
        return report;
    }

    /**
     * Lists every user with fifteen columns, indexed 0 to 14. Columns 0 to 4 hold name, last name,
     * first name, e-mail and last login; 5 is external authentication; 6 to 8 are type and the two
     * role names. Columns 9 and 10 are data model read and write, and 11 to 14 are the four login
     * permissions. Each row must add its values in exactly this column order.
     */
    public static SimpleTableReport buildSessionUserReport() {
        SimpleTableReport report = new SimpleTableReport();
        if (!UserModelRoot.isModelInitialized()) {
            return report;
        }
        UserModelHolder umh = UserModelHolder.current();
        if (umh == null) {
            return report;
        }
        Iterator<User> it = umh.getUserModel().getUserIterator();
        report.addColumn((byte)1, new Data[]{Text.NIL, UIText.DE("Benutzername")}, false);
        report.addColumn((byte)1, new Data[]{Text.NIL, UIText.DE("Nachname")}, false);
        report.addColumn((byte)1, new Data[]{Text.NIL, UIText.DE("Vorname")}, false);
        report.addColumn((byte)1, new Data[]{Text.NIL, UIText.DE("E-Mail")}, false);
        report.addColumn((byte)1, new Data[]{Text.NIL, UIText.DE("Letzte Anmeldung")}, false);
        report.addColumn((byte)2, new Data[]{Text.NIL, UIText.DE("Externe Authentifizierung")}, false);
        report.addColumn((byte)1, new Data[]{Text.NIL, UIText.DE("Typ")}, false);
        // Columns 7, 9 and 11 start a group; their first header cell carries a caption, and the
        // following columns of the group use Text.NIL there.
        report.addColumn((byte)1, new Data[]{UIText.DE("Benutzerrollen"), UserAdministrationRole.DOMAIN_NAME}, new int[]{2, 1}, false);
        report.addColumn((byte)1, new Data[]{Text.NIL, DatabaseAccessRole.DOMAIN_NAME}, false);
        report.addColumn((byte)2, new Data[]{UIText.DE("Rechte auf das Datenmodell"), UIText.DE("Lesen")}, new int[]{2, 1}, false, true);
        report.addColumn((byte)2, new Data[]{Text.NIL, UIText.DE("Schreiben")}, false, true);
        report.addColumn((byte)2, new Data[]{UIText.DE("Zugriffsm\u00f6glichkeiten"), UIText.DE("Clients von Vendora")}, new int[]{4, 1}, false, true);
        report.addColumn((byte)2, new Data[]{Text.NIL, UIText.DE("XMLA")}, false, true);
        report.addColumn((byte)2, new Data[]{Text.NIL, UIText.DE("REST")}, false, true);
        report.addColumn((byte)2, new Data[]{Text.NIL, UIText.DE("Vendora.Web Server")}, false, true);
        // Keys mark the Boolean columns 5 and 9 to 14; rows also get the "checked" key so their
        // Boolean values line up with these columns.
        report.setColumnKey(5, "checked");
        report.setColumnKey(9, "checked");
        report.setColumnKey(10, "checked");
        report.setColumnKey(11, "checked");
        report.setColumnKey(12, "checked");
        report.setColumnKey(13, "checked");
        report.setColumnKey(14, "checked");
        while (it.hasNext()) {
            User user = it.next();
            // Name, names, e-mail and last login come from the session user's tree node; roles and
            // permissions are read from the User itself.
            UserTreeDataNode utdn = (UserTreeDataNode)user.getSessionUser().createTreeDataNode();
            SimpleTableReport.Row row = report.addRow();
            row.addValue(utdn.getNameData(), utdn.getSymbol(), null);
            // Empty or null name and e-mail parts show "-" so every row still fills fifteen cells.
            row.addValue(StringUtil.isEmpty(utdn.getLastName()) ? "-" : utdn.getLastName());
            row.addValue(StringUtil.isEmpty(utdn.getFirstName()) ? "-" : utdn.getFirstName());
            row.addValue(StringUtil.isEmpty(utdn.getEmail()) ? "-" : utdn.getEmail());
            row.addValue(utdn.getLastLoginTime());
            row.setKey("checked");
            row.addValue(user.getAuthenticationDelegate().isExternalAuthenticationUser() ? Boolean.TRUE : Boolean.FALSE);
            row.addValue(user.getUserType().getDisplayName());
            row.addValue(user.getUserAdministrationRole().getNameForRole());
            row.addValue(user.getDatabaseAccessRole().getNameForRole());
            // Read access means the user has any database access role; write access means the role
            // is editor. An observer therefore gets read true, write false.
            row.addValue(user.getDatabaseAccessRole().hasRole() ? Boolean.TRUE : Boolean.FALSE);
            row.addValue(user.getDatabaseAccessRole().isEditor() ? Boolean.TRUE : Boolean.FALSE);
            // A permission store is created per user and then checked once for each of the four
            // login permissions.
            PermissionStore permissionStore = user.createPermissionStore();
            row.addValue(permissionStore.grantsPermission(UserPermissions.LoginPermissions.LoginRichClientPermission) ? Boolean.TRUE : Boolean.FALSE);
            row.addValue(permissionStore.grantsPermission(UserPermissions.LoginPermissions.LoginAlternativeClientPermission) ? Boolean.TRUE : Boolean.FALSE);
            row.addValue(permissionStore.grantsPermission(UserPermissions.LoginPermissions.LoginRESTClientPermission) ? Boolean.TRUE : Boolean.FALSE);
            row.addValue(permissionStore.grantsPermission(UserPermissions.LoginPermissions.LoginWebServiceCalnoLioWebClientPermission) ? Boolean.TRUE : Boolean.FALSE);
        }
        report.addSumRow();
        report.setHeadLine(UIText.DE("Folgende Benutzer sind in der Datenbank angelegt:"));
        return report;
    }

    /**
     * Adds four cells for one role: a label naming the role, the used count, the reserved count
     * and their sum. For example, 3 used and 2 reserved give 5 in the last column.
     */
    private static void addDatabaseAccessRoleColumns(DatabaseAccessRole role, RoleLimits limits, ColumnValueHandler valueHandler) {
        int usedCount = limits.getUsed(role);
        int reservedCount = limits.getReserved(role);
        valueHandler.addColumnValues(new ColumnValue[]{new ColumnValue((byte)1, UIText.DE("Rechtetyp"), UIText.textDE("Benutzer mit Benutzerrolle %1").param("%1", role.getNameForRole()).build(), Symbol.NIL, null), new ColumnValue((byte)2, UIText.DE("Lizenzierte Benutzer"), new FormattedNumber(usedCount, 0, true), Symbol.NIL, null), new ColumnValue((byte)2, UIText.DE("Vendora.Certified Professional-Benutzer"), new FormattedNumber(reservedCount, 0, true), Symbol.NIL, null), new ColumnValue((byte)2, UIText.DE("Alle Benutzer"), new FormattedNumber(usedCount + reservedCount, 0, true), Symbol.NIL, null)});
    }

    /**
     * Same four-cell layout as addDatabaseAccessRoleColumns, but for user administration roles.
     */
    private static void addUserAdministrationRoleColumns(UserAdministrationRole role, RoleLimits limits, ColumnValueHandler valueHandler) {
        int usedCount = limits.getUsed(role);
        int reservedCount = limits.getReserved(role);
        valueHandler.addColumnValues(new ColumnValue[]{new ColumnValue((byte)1, UIText.DE("Rechtetyp"), UIText.textDE("Benutzer mit Benutzerrolle %1").param("%1", role.getNameForRole()).build(), Symbol.NIL, null), new ColumnValue((byte)2, UIText.DE("Lizenzierte Benutzer"), new FormattedNumber(usedCount, 0, true), Symbol.NIL, null), new ColumnValue((byte)2, UIText.DE("Vendora.Certified Professional Benutzer"), new FormattedNumber(reservedCount, 0, true), Symbol.NIL, null), new ColumnValue((byte)2, UIText.DE("Alle Benutzer"), new FormattedNumber(usedCount + reservedCount, 0, true), Symbol.NIL, null)});
    }

    /**
     * Merges the new document into the stored persistent one under this object's ID, stores the
     * result and then schedules a model edit event. The event is scheduled only after the field is
     * set.
     */
    private void updateDescriptionMediaDocument(MediaDocument newValue) {
        Transaction atx = Transaction.current();
        this.setFieldByIndex(PersistentMediaDocument.updateBy((PersistentMediaDocument)this.getFieldByIndex(descriptionMediaDocumentIndex, atx), newValue, this.getObjectID()), descriptionMediaDocumentIndex, atx);
        this.scheduleModelEditEvent();
    }

    /**
     * Writes the user root, group root and password security as child elements, the legacy OID and
     * name as attributes, and the description document under its own element. Version modelVersion
     * is stamped first. Each stored field is cast and dereferenced, so all three child objects
     * must be present.
     */
    public void exportXML(XMLRootElementWriter writer) {
        Transaction atx = Transaction.current();
        writer.setVersionID(modelVersion);
        LNElement rootElement = writer.getRootElement();
        rootElement.addChild(((UserFolder)this.getFieldByIndex(userRootIndex, atx)).getLNXMLElement("UserRoot"));
        rootElement.addChild(((UserGroupFolder)this.getFieldByIndex(userGroupRootIndex, atx)).getLNXMLElement("UserGroupRoot"));
        rootElement.addChild(((PasswordSecurity)this.getFieldByIndex(passwordSecurityIndex, atx)).getXMLElement("PasswordSecurity"));
        rootElement.setAttribute("oldLNConsultantUserOID", XMLUtil.toString(((Long)this.getFieldByIndex(oldLNConsultantUserOIDIndex, atx)).longValue()));
        rootElement.setAttribute("oldLNConsultantUserNameData", Encodings.encodeToXML((NameData)this.getFieldByIndex(oldLNConsultantUserNameIndex, atx)));
        PersistentMediaDocument.fillXMLElement(rootElement, (PersistentMediaDocument)this.getFieldByIndex(descriptionMediaDocumentIndex, atx), "DescriptionMediaDocument");
    }

    /**
     * Rebuilds the model from XML. It marks the model uninitialized and creates both finalizer
     * registries. It then loads with the legacy loader for 1.0/1.1 or the current loader for 1.2
     * to 1.4, and queues version-specific event-source finalizers. After the main finalizers run
     * it sets initialized to true, then runs the event-source finalizers. Any other version throws
     * IllegalArgumentException after the flag was already cleared.
     */
    public void importXML(XMLRootElementReader reader) {
        Transaction atx = Transaction.current();
        this.setFieldByIndex(false, initializedIndex, atx);
        String versionID = reader.getVersionID();
        // Both registries must exist before loading, because the loaders and the finalizer calls
        // below reach them through currentFinalizer and currentEventSourceFinalizer.
        new XMLImportFinalizer(XML_FINALIZER_KEY);
        new XMLImportFinalizer(XML_EVENT_SOURCE_FINALIZER_KEY);
        if ("1.0".equals(versionID) || "1.1".equals(versionID)) {
            LegacyUserModelLoader.loadLegacyUserModel(reader, this);
        } else if ("1.4".equals(versionID) || "1.3".equals(versionID) || "1.2".equals(versionID)) {
            UserModelLoader.loadUserModel(reader, this);
        } else {
            throw new IllegalArgumentException("unsupported versionID = " + versionID);
        }
        // Older files need more conversion: 1.0 to 1.2 queue three finalizers, 1.3 queues two,
        // each under "EventSourceLegacySequence". Only 1.4 puts the proxy finalizer into this
        // model's event-source registry, which executes below.
        if ("1.0".equals(versionID) || "1.1".equals(versionID) || "1.2".equals(versionID)) {
            XMLImportFinalizer.current("EventSourceLegacySequence").addFinalizer(new EventSourceLegacyFinalizer());
            XMLImportFinalizer.current("EventSourceLegacySequence").addFinalizer(new GroupEventSourceLegacyFinalizer());
            XMLImportFinalizer.current("EventSourceLegacySequence").addFinalizer(new EventSourceProxyFinalizer());
        } else if ("1.3".equals(versionID)) {
            XMLImportFinalizer.current("EventSourceLegacySequence").addFinalizer(new GroupEventSourceLegacyFinalizer());
            XMLImportFinalizer.current("EventSourceLegacySequence").addFinalizer(new EventSourceProxyFinalizer());
        } else {
            UserModel.currentEventSourceFinalizer().addFinalizer(new EventSourceProxyFinalizer());
        }
        // Main finalizers run while initialized is still false; the event-source finalizers run
        // only after it is set to true, so they see a fully initialized model.
        UserModel.currentFinalizer().executeAllFinalizer();
        this.setFieldByIndex(true, initializedIndex, atx);
        UserModel.currentEventSourceFinalizer().executeAllFinalizer();
    }

    /**
     * Builds a standalone "UserModel" element for the system database. Unlike exportXML it
     * tolerates a null root, group root or password security by adding null in its place, and
     * writes neither version nor legacy consultant attributes.
     */
    public LNElement getXMLElementForSystemDB() {
        Transaction atx = Transaction.current();
        LNElement rootElement = new LNElement("UserModel");
        rootElement.addChild((this.getFieldByIndex(userRootIndex, atx) != null ? ((UserFolder)this.getFieldByIndex(userRootIndex, atx)).getLNXMLElement("UserRoot") : null));
        rootElement.addChild((this.getFieldByIndex(userGroupRootIndex, atx) != null ? ((UserGroupFolder)this.getFieldByIndex(userGroupRootIndex, atx)).getLNXMLElement("UserGroupRoot") : null));
        rootElement.addChild((this.getFieldByIndex(passwordSecurityIndex, atx) != null ? ((PasswordSecurity)this.getFieldByIndex(passwordSecurityIndex, atx)).getXMLElement("PasswordSecurity") : null));
        PersistentMediaDocument.fillXMLElement(rootElement, (PersistentMediaDocument)this.getFieldByIndex(descriptionMediaDocumentIndex, atx), "DescriptionMediaDocument");
        return rootElement;
    }

    /**
     * Field slots relative to the superclass: each index below is shifted by 3 in getFieldByIndex
     * and setFieldByIndex. For example, initializedIndex 0 maps to absolute field 3 and
     * oldLNConsultantUserOIDIndex 6 maps to 9.
     */
    private static int initializedIndex = 0;
    private static int userRootIndex = initializedIndex + 1;
    private static int userGroupRootIndex = userRootIndex + 1;
    private static int descriptionMediaDocumentIndex = userGroupRootIndex + 1;
    private static int passwordSecurityIndex = descriptionMediaDocumentIndex + 1;
    private static int oldLNConsultantUserNameIndex = passwordSecurityIndex + 1;
    private static int oldLNConsultantUserOIDIndex = oldLNConsultantUserNameIndex + 1;
    /**
     * Equals the count of own fields (7); together with the three superclass fields it gives the
     * 10 returned by _ln_getFieldCount.
     */
    private static int spareIndex = oldLNConsultantUserOIDIndex + 1;
    /**
     * Backing storage for the seven persistent fields, in the same order as the index constants;
     * access goes through the change manager, not directly.
     */
    private boolean initialized;
    private UserFolder userRoot;
    private UserGroupFolder userGroupRoot;
    private PersistentMediaDocument descriptionMediaDocument;
    private PasswordSecurity passwordSecurity;
    private NameData oldLNConsultantUserName;
    private long oldLNConsultantUserOID;

    /**
     * Absolute indexes 0 to 2 belong to the superclass; 3 to 9 map to the own fields in
     * declaration order, and anything beyond throws IllegalStateException.
     */
    @Override
    public Object _ln_getFieldValue(int fieldIndex) {
        if (fieldIndex < 3) {
            return super._ln_getFieldValue(fieldIndex);
        }
        switch (fieldIndex - 3) {
            case 0: {
                return this.initialized;
            }
            case 1: {
                return this.userRoot;
            }
            case 2: {
                return this.userGroupRoot;
            }
            case 3: {
                return this.descriptionMediaDocument;
            }
            case 4: {
                return this.passwordSecurity;
            }
            case 5: {
                return this.oldLNConsultantUserName;
            }
            case 6: {
                return this.oldLNConsultantUserOID;
            }
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    /**
     * Mirrors _ln_getFieldValue; the casts mean a value of the wrong type, or a null for the
     * boolean or long slot, throws on unboxing.
     */
    @Override
    public void _ln_setFieldValue(int fieldIndex, Object value) {
        if (fieldIndex < 3) {
            super._ln_setFieldValue(fieldIndex, value);
            return;
        }
        switch (fieldIndex - 3) {
            case 0: {
                this.initialized = (Boolean)value;
                return;
            }
            case 1: {
                this.userRoot = (UserFolder)value;
                return;
            }
            case 2: {
                this.userGroupRoot = (UserGroupFolder)value;
                return;
            }
            case 3: {
                this.descriptionMediaDocument = (PersistentMediaDocument)value;
                return;
            }
            case 4: {
                this.passwordSecurity = (PasswordSecurity)value;
                return;
            }
            case 5: {
                this.oldLNConsultantUserName = (NameData)value;
                return;
            }
            case 6: {
                this.oldLNConsultantUserOID = (Long)value;
                return;
            }
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    /**
     * Three superclass fields plus seven own fields; it must grow with any new field and matching
     * switch case.
     */
    @Override
    public int _ln_getFieldCount() {
        return 10;
    }

    /**
     * Persistent field names; the description slot is named "descMediaDocument", not after the
     * Java field.
     */
    @Override
    public String _ln_getFieldName(int fieldIndex) {
        if (fieldIndex < 3) {
            return super._ln_getFieldName(fieldIndex);
        }
        switch (fieldIndex - 3) {
            case 0: {
                return "initialized";
            }
            case 1: {
                return "userRoot";
            }
            case 2: {
                return "userGroupRoot";
            }
            case 3: {
                return "descMediaDocument";
            }
            case 4: {
                return "passwordSecurity";
            }
            case 5: {
                return "oldLNConsultantUserName";
            }
            case 6: {
                return "oldLNConsultantUserOID";
            }
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    /**
     * None of the seven own fields is swapped; only superclass fields may answer otherwise.
     */
    @Override
    public boolean _ln_isSwappedField(int fieldIndex) {
        if (fieldIndex < 3) {
            return super._ln_isSwappedField(fieldIndex);
        }
        switch (fieldIndex - 3) {
            case 0: {
                return false;
            }
            case 1: {
                return false;
            }
            case 2: {
                return false;
            }
            case 3: {
                return false;
            }
            case 4: {
                return false;
            }
            case 5: {
                return false;
            }
            case 6: {
                return false;
            }
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    /**
     * Adds the fixed superclass offset of 3, so callers pass the relative index constants defined
     * above.
     */
    private Object getFieldByIndex(int index, Transaction atx) {
        return this._ln_getChangeManager(atx).getFieldValue(this, index + 3, atx);
    }

    private void setFieldByIndex(Object value, int index, Transaction atx) {
        this._ln_getChangeManager(atx).setFieldValue(this, index + 3, value, atx);
    }

    /**
     * Swap data is addressed past the superclass field count rather than the fixed offset 3 used
     * for regular fields.
     */
    private Object getSwapValue(int index, Transaction atx) {
        return atx.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void setSwapValue(Object value, int index, Transaction atx) {
        atx.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
    }

    /**
     * Restores an existing model from a log element; it does not run the defaults set by the
     * objectID constructor.
     */
    public UserModel(LogConstructorElement logElement) {
        super(logElement);
    }

    /**
     * Restores a model from a snapshot instance element; like the log constructor, it leaves field
     * defaults to the stored data.
     */
    public UserModel(InstanceConstructorElement swapElement) {
        super(swapElement);
    }
}
