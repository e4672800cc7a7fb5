package com.calnolio.user.shared.misc;

import java.util.List;

import ln.base_data.permission.Permission;

/**
 * The permissions of the user administration: the ways to log in, the server's services and the two options an
 * administrator keeps even when a user has all permissions.
 */
public final class UserPermissions {

    public static final Permission EditAuthenticationOptions =
            Permission.createPermission(true, "EditAuthenticationOptions", "UserPermissions");

    public static final Permission EditEmailPermission =
            Permission.createPermission(true, "EditEmail", "UserPermissions");

    private UserPermissions() {
    }

    /**
     * The ways to log in; a user needs the permission of the way he logs in.
     */
    public static final class LoginPermissions {
        public static final String CATEGORY = "LoginPermissions";

        public static final Permission LoginRichClientPermission =
                Permission.createPermission(false, "LoginRichClient", CATEGORY);
        public static final Permission LoginWebServiceCalnoLioWebClientPermission =
                Permission.createPermission(false, "LoginWebServiceCalnoLioWebClient", CATEGORY);
        public static final Permission LoginAlternativeClientPermission =
                Permission.createPermission(false, "LoginAlternativeClient", CATEGORY);
        public static final Permission LoginRESTClientPermission =
                Permission.createPermission(false, "LoginRESTClient", CATEGORY);

        private LoginPermissions() {
        }

        /**
         * @return true if a login with the given access permission asks for the second factor; the clients that
         * programs use do not
         */
        public static boolean useTwoFactorAuthentication(Permission accessPermission) {
            return LoginRichClientPermission.equals(accessPermission)
                    || LoginWebServiceCalnoLioWebClientPermission.equals(accessPermission);
        }
    }

    /**
     * The services of the server.
     */
    public static final class ServerPermissions {
        public static final String CATEGORY = "ServerPermissions";

        public static final Permission FileServerPermission =
                Permission.createPermission(true, "FileServerAccess", CATEGORY);
        public static final Permission WebServerPermission =
                Permission.createPermission(true, "WebServerAccess", CATEGORY);

        /**
         * What the former single WorkspaceConfigurationPermission allowed.
         */
        public static final List<Permission> WorkspaceConfigurationPermissions = List.of(
                Permission.createPermission(true, "EditWorkspaceLayout", CATEGORY),
                Permission.createPermission(true, "EditWorkspaceTemplates", CATEGORY));

        private ServerPermissions() {
        }
    }
}
