/*
 * Rebuilds a UserModel from the old XML layout. It creates the user-group root folder and the user
 * root folder itself, then places every UserGroup and User element directly under them. After that
 * it runs a license-violation check and installs default password security. Each user's class is
 * taken from the element's className attribute, and the code builds the user by reflection.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.server.model.XMLClassNameConverter;
import com.calnolio.lisa.util.Resources;
import com.calnolio.user.server.XMLRootElementReader;
import com.calnolio.user.shared.datamodel.role.RoleStore;

import java.util.List;

import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_log.Logger;
import ln.base_reflection.ReflectionUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Loads the user-model from the legacy xml format.
 */
@Deprecated
class LegacyUserModelLoader {

    private LegacyUserModelLoader() {

        // Throwing here means even a reflective call can't create an instance, so only the static
        // loader is usable.
        throw new UnsupportedOperationException("Not meant to be instantiated!");
    }

    /**
     * Loads the user-model from the legacy xml format.
     */
    static void loadLegacyUserModel(XMLRootElementReader documentReader, UserModel userModel) {

        //assign pseudo IDs to new root access nodes
        UserGroupFolder userGroupRoot = new UserGroupFolder( Long.valueOf( 201L ), Name.NIL );
        // The roots are not stored in the old format, so their symbol and row format are set here
        // by hand.
        userGroupRoot.setSymbol( Symbol.FOLDER_ROOT_16 );
        userGroupRoot.setRowFormatID( Resources.FORMAT_FOLDER_1_BLUE );
        userModel.setUserGroupRoot( userGroupRoot );

        //user groups
        LNElement elemUserGroups = documentReader.getRootElement().getChild(
                "UserGroups" );
        List<LNElement> lstUserGroups = elemUserGroups.getChildren( "UserGroup" );
        // The old format has no group hierarchy, so each group goes straight under the new group
        // root.
        for ( LNElement elemUserGroup : lstUserGroups ) {
            UserGroup userGroup = new UserGroup( elemUserGroup );
            userGroup.setParent( userGroupRoot );
        }

        UserFolder userRoot = new UserFolder( 202L, Name.NIL );
        userRoot.setSymbol( Symbol.FOLDER_GREEN_16 );
        userRoot.setRowFormatID( Resources.FORMAT_FOLDER_4_STANDARD_BOLD );
        userModel.setUserRoot( userRoot );

        //load users
        LNElement elemUsers = documentReader.getRootElement().getChild( "Users" );

        List<LNElement> lstUsers = elemUsers.getChildren( "User" );
        // Users are likewise flat: each one is parented directly to the user root folder.
        for ( LNElement elemLegacyUser : lstUsers ) {

            String className = XMLUtil.getString( elemLegacyUser, "className" );
            // An empty className attribute falls back to the base User type.
            if ( className.length() == 0 ) {
                className = User.class.getName();
            }

            //adjust administrator attribute
            if (XMLUtil.getString(elemLegacyUser, "name").equalsIgnoreCase("lucanetoneuser")) {
                // The attribute is written onto the element before the User is built, so it is
                // already present when the element is passed to construction.
                elemLegacyUser.setAttribute("administrator", XMLUtil.toString(true));
            }
            User user = newUserFromElement(className, elemLegacyUser);
            user.setParent( userRoot );
        }
        // This runs only after all users are attached, so the check covers the complete set; no
        // role store is passed.
        userModel.getRichClientLicenseState().checkViolations( (RoleStore) null );

        //create password security
        userModel.setPasswordSecurity( new PasswordSecurity() );
    }

    private static User newUserFromElement(String className, LNElement element) {

        try {
            // Old class names are mapped to their current names before the reflective lookup.
            className = XMLClassNameConverter.convertIfConvertable( className );
            // The element is the only constructor argument handed to the reflective instantiation.
            Object[] initargs = new Object[] { element };
            return (User) ReflectionUtil.newInstanceForClassName( className, initargs );
        } catch ( SecurityException e ) {
            // Only a SecurityException is caught; it is logged as fatal and rethrown as
            // IllegalArgumentException with the same message.
            Logger.fatal( e );
            throw new IllegalArgumentException( e.getMessage() );
        }
    }
}
