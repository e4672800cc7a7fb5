/*
 * Lists the ways a client can log in to the database, pairing each with the permission the login
 * requires and whether a change-log entry is written on login. Every constant also carries the
 * same access-denied message for refused logins.
 */
package com.calnolio.user.server;

import com.calnolio.user.shared.misc.UserPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

public enum DatabaseAccessType {

    /**
     * Only this constant sets createChangeLogEntryOnLogin to true; the other five pass false.
     */
    LOGIN_RICH_CLIENT(true, UserPermissions.LoginPermissions.LoginRichClientPermission),
    LOGIN_WEB_SERVICE_CLIENT(false, UserPermissions.LoginPermissions.LoginRichClientPermission),
    LOGIN_WEB_SERVICE_CALNOLIO_WEB_CLIENT(false, UserPermissions.LoginPermissions.LoginWebServiceCalnoLioWebClientPermission),
    LOGIN_ALTERNATIVE_CLIENT(false, UserPermissions.LoginPermissions.LoginAlternativeClientPermission),
    LOGIN_REST_CLIENT(false, UserPermissions.LoginPermissions.LoginRESTClientPermission),
    LOGIN_EXCEL_CLIENT(false, UserPermissions.LoginPermissions.LoginRichClientPermission);

    /**
     * Built once per constant during enum initialization; the two German sentences fill %1 and %2,
     * giving a two-line text.
     */
    private final Data accessDeniedMessage = UITextBlock.textGlobal("%1\n%2")
            .param("%1", UIText.DE("Die Anmeldung ist fehlgeschlagen, da Ihnen die Berechtigung f\u00fcr diesen Zugriffsweg fehlt."))
            .param("%2", UIText.DE("Kontaktieren Sie bitte Ihren Datenbankadministrator!"))
            .build();
    private final boolean createChangeLogEntryOnLogin;
    private final Permission requiredAccessPermission;

    DatabaseAccessType(final boolean createChangeLogEntryOnLogin, final Permission requiredAccessPermission) {
        this.createChangeLogEntryOnLogin = createChangeLogEntryOnLogin;
        this.requiredAccessPermission = requiredAccessPermission;
    }

    public boolean isCreateChangeLogEntryOnLogin() {
        return createChangeLogEntryOnLogin;
    }

    public @NotNull Permission getRequiredAccessPermission() {
        return requiredAccessPermission;
    }

    public @NotNull Data getAccessDeniedMessage() {
        return accessDeniedMessage;
    }
}
