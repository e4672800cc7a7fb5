package com.calnolio.user.database.model;

import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import java.util.function.Supplier;

import ln.base_data.i18n.UIText;

/**
 * Fixed set of German user-facing error texts for refused user-administration, server and e-mail
 * actions, each handed out as a UIText through Supplier. Most constants wrap plain text with
 * UIText.DE. The four _MASTER_OR_ADMINISTRATOR_ERROR constants use the textDE builder to fill %1
 * and %2 with the MASTER and ADMINISTRATOR role names, and DELETE_LAST_MASTER_ERROR fills only %1.
 * Every text is built once, when the enum class initializes, and get returns that same instance
 * each time.
 */
public enum UserActionErrorMessage implements Supplier<UIText> {
    CREATE_USER_ERROR(UIText.DE("Sie sind nicht berechtigt, Benutzer zu erstellen.")),
    CHANGE_USER_ERROR(UIText.DE("Sie sind nicht berechtigt, Benutzer zu verändern.")),
    DELETE_USER_ERROR(UIText.DE("Sie sind nicht berechtigt, Benutzer zu löschen.")),
    CREATE_USER_GROUP_ERROR(UIText.DE("Sie sind nicht berechtigt, Benutzergruppen zu erstellen.")),
    CHANGE_USER_GROUP_ERROR(UIText.DE("Sie sind nicht berechtigt, Benutzergruppen zu verändern.")),
    DELETE_USER_GROUP_ERROR(UIText.DE("Sie sind nicht berechtigt, Benutzergruppen zu löschen.")),
    ACCESS_USER_AND_USER_GROUPS_WORKSPACE_ERROR(UIText.DE("Sie sind nicht berechtigt, auf Benutzer oder Benutzergruppen zuzugreifen.")),
    /**
     * Role names are read from UserAdministrationRole while this enum initializes. A failure in
     * getNameForRole would therefore stop the whole enum from loading, and later changes to those
     * names are not reflected here.
     */
    CREATE_MASTER_OR_ADMINISTRATOR_ERROR(UIText.textDE("Sie sind nicht berechtigt, Benutzer mit den Benutzerrollen %1 oder %2 zu erstellen.")
            .param("%1", UserAdministrationRole.MASTER.getNameForRole())
            .param("%2", UserAdministrationRole.ADMINISTRATOR.getNameForRole()).build()),
    CHANGE_MASTER_OR_ADMINISTRATOR_ERROR(UIText.textDE("Sie sind nicht berechtigt, Benutzer mit den Benutzerrollen %1 oder %2 zu verändern.")
            .param("%1", UserAdministrationRole.MASTER.getNameForRole())
            .param("%2", UserAdministrationRole.ADMINISTRATOR.getNameForRole()).build()),
    DELETE_MASTER_OR_ADMINISTRATOR_ERROR(UIText.textDE("Sie sind nicht berechtigt, Benutzer mit den Benutzerrollen %1 oder %2 zu löschen.")
            .param("%1", UserAdministrationRole.MASTER.getNameForRole())
            .param("%2", UserAdministrationRole.ADMINISTRATOR.getNameForRole()).build()),
    EDIT_INDIRECT_MASTER_OR_ADMINISTRATOR_ERROR(UIText.textDE("Sie sind nicht berechtigt, Benutzergruppen zu erstellen, zu verändern oder zu löschen, wenn dadurch Benutzer mit den Benutzerrollen %1 oder %2 betroffen sind.")
            .param("%1", UserAdministrationRole.MASTER.getNameForRole())
            .param("%2", UserAdministrationRole.ADMINISTRATOR.getNameForRole()).build()),
    GRANTING_PERMISSION_ERROR(UIText.DE("Sie sind nicht berechtigt, diese Aktion durchzuführen, da Sie damit Benutzerberechtigungen verändern würden, zu deren Bearbeitung Sie nicht autorisiert sind.")),
    CHANGE_PASSWORD_SECURITY_ERROR(UIText.DE("Sie sind nicht berechtigt, die Kennwortsicherheit zu ändern.")),
    EDIT_DATA_MODEL_ERROR(UIText.DE("Sie sind nicht berechtigt, Änderungen im Datenmodell vorzunehmen.")),
    /**
     * Only %1 is used here, filled with the MASTER role name; the text says at least one active
     * user with that role must remain per database.
     */
    DELETE_LAST_MASTER_ERROR(UIText.textDE("Es muss mindestens ein aktiver Benutzer mit der Benutzerrolle %1 pro Datenbank existieren.")
            .param("%1", UserAdministrationRole.MASTER.getNameForRole()).build()),
    /**
     * There is one constant per refused server operation: shut down, block, unblock, restart and
     * update.
     */
    SERVER_SHUT_DOWN_ERROR(UIText.DE("Sie sind nicht berechtigt, den Server herunterzufahren.")),
    SERVER_BLOCK_ERROR(UIText.DE("Sie sind nicht berechtigt, den Server zu sperren.")),
    SERVER_UNBLOCK_ERROR(UIText.DE("Sie sind nicht berechtigt, den Server zu entsperren.")),
    SERVER_RESTART_ERROR(UIText.DE("Sie sind nicht berechtigt, den Server neu zu starten.")),
    SERVER_UPDATE_ERROR(UIText.DE("Sie sind nicht berechtigt, den Server zu aktualisieren.")),
    SSL_CERTIFICATE_ERROR(UIText.DE("Sie haben keinen Zugriff auf das SSL-Zertifikat, weil Ihnen die dafür notwendigen Berechtigungen fehlen.")),
    ACCESS_WORKSPACE_ERROR(UIText.DE("Sie sind nicht berechtigt, auf diesen Arbeitsbereich zuzugreifen.")),
    /**
     * The constants from here on describe disabled features or mail-server configuration problems
     * instead of a lacking permission.
     */
    SEND_PASSWORD_ERROR(UIText.DE("Das Senden von Zugangsdaten per E-Mail ist deaktiviert. Es kann kein neues Kennwort per E-Mail gesendet werden!")),
    CHANGE_PASSWORD_MANUALLY_ERROR(UIText.DE("Das manuelle Setzen des Kennworts ist deaktiviert. Das Kennwort kann nicht manuell geändert werden!")),
    CHANGE_EMAIL_ERROR(UIText.DE("Die E-Mail-Adresse eines aktiven Nutzers kann nicht geändert werden!")),
    SMTP_CONFIG_NO_EMAIL_CONFIG_ERROR(UIText.DE("Die Zugangsdaten der Benutzer sollen per E-Mail versendet werden, aber es ist kein E-Mail-Server im Acme Manager konfiguriert.")),
    SMTP_CONFIG_INVALID_NO_EMAIL_SENT_ERROR(UIText.DE("Die Zugangsdaten der Benutzer sollen per E-Mail versendet werden, aber der E-Mail-Server ist nicht korrekt im Acme Manager konfiguriert."));

    /**
     * Set once by the constructor and shared by every caller of get; the enum holds no other
     * state.
     */
    private final UIText message;

    UserActionErrorMessage(UIText message) {
        this.message = message;
    }

    @Override
    public UIText get() {
        return message;
    }
}
