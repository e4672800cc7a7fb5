/*
 * Rebuilds a UserModel from the current XML layout, where both root folders are stored as child
 * elements and are built straight from them. Password security falls back to defaults when its
 * element is absent. The license-violation check runs once the roots and password security are
 * set. A legacy consultant name and OID are passed to the model only when the encoded name
 * attribute exists.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.user.server.XMLRootElementReader;
import com.calnolio.user.shared.datamodel.role.RoleStore;

import ln.base_data.text.NameData;
import ln.base_encode.Encodings;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

class UserModelLoader {

    private UserModelLoader() {

        throw new UnsupportedOperationException("Not meant to be instantiated!");
    }

    /**
     * Loads the user-model
     * 
     * @param documentReader
     */
    static void loadUserModel( XMLRootElementReader documentReader, UserModel userModel ) {

        LNElement elemUserManagement = documentReader.getRootElement();

        //load root groups
        userModel.setUserGroupRoot( new UserGroupFolder( elemUserManagement
            .getChild( "UserGroupRoot" ) ) );

        //load root users
        userModel.setUserRoot( new UserFolder( elemUserManagement.getChild( "UserRoot" ) ) );

        //load password security
        LNElement elemPasswordSecurity = elemUserManagement
            .getChild( "PasswordSecurity" );
        // Documents without this element get a default PasswordSecurity instead of failing.
        if ( elemPasswordSecurity == null ) {
            userModel.setPasswordSecurity( new PasswordSecurity() );
        } else {
            userModel.setPasswordSecurity( new PasswordSecurity( elemPasswordSecurity ) );
        }
        // This runs after both roots are loaded, so the check sees every user; no role store is
        // passed.
        userModel.getRichClientLicenseState().checkViolations( (RoleStore) null );

        //load description media document
        userModel.setDescriptionMediaDocument( PersistentMediaDocument.fromXMLElement(
            elemUserManagement, "DescriptionMediaDocument", null,
            userModel.getObjectID() ) );

        //load the legacy consultant name and OID if they are present
        if ( XMLUtil.containsAttribute( elemUserManagement,
            "oldLNConsultantUserNameData" ) ) {

            String encodedLNConsultantName = XMLUtil.getString( elemUserManagement,
                "oldLNConsultantUserNameData" );
            // The attribute holds encoded name data, which is decoded back into a NameData here.
            NameData data = Encodings.decodeFromXML( encodedLNConsultantName );

            // The OID is read only when the name attribute exists; its own presence is not checked
            // first.
            long LNConsultantOID = XMLUtil.getLong( elemUserManagement,
                "oldLNConsultantUserOID" );

            userModel.legacySetCalnoLioConsultantNameAndOID( data, LNConsultantOID );
        }
    }
}
