/*
 * Signals that an action would exceed the license limit for one or more user roles; the
 * constructor maps the roles to their verbose names to build the message and keeps the role list,
 * which the getter exposes read-only.
 */
package com.calnolio.user.server.modelaccess;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.user.shared.datamodel.role.RoleManagerFactory;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;

public class LicenseViolationException extends IllegalUserActionException {

    private final List<RoleManagerFactory> overdraftRoles;

    /**
     * A null list fails with NullPointerException before super runs; the list is stored as given,
     * not copied.
     */
    public LicenseViolationException(final List<RoleManagerFactory> overdraftRoles) {
        super(buildMessage(overdraftRoles.stream().map(RoleManagerFactory::getVerboseNameForRole).collect(Collectors.toList())));
        this.overdraftRoles = overdraftRoles;
    }

    public List<RoleManagerFactory> getOverdraftRoles() {
        return Collections.unmodifiableList(this.overdraftRoles);
    }

    /**
     * Empty input yields UITextBlock.NIL; one name uses the singular heading; more names use the
     * plural heading and are joined by a newline plus "- ", so names A, B, C give the heading
     * followed by "- A", "- B", "- C" on separate lines.
     */
    private static UITextBlock buildMessage(final List<UIText> overdraftRoleNames) {
        if(overdraftRoleNames.isEmpty()) {
            return UITextBlock.NIL;
        } else if(overdraftRoleNames.size() == 1) {
            return UITextBlock.textGlobal("%1\n- %2")
                    .param("%1", UIText.DE("Für die folgende Benutzerrolle wurde die maximale Anzahl, die Ihr Lizenzumfang zulässt, erreicht:"))
                    .param("%2", overdraftRoleNames.get(0))
                    .build();
        } else {
            final UITextBlock formattedList = UITextBlockGlobalBuilder.join(overdraftRoleNames, UITextBlock.GLOBAL("\n- "));
            return UITextBlock.textGlobal("%1\n- %2")
                    .param("%1", UIText.DE("Für die folgenden Benutzerrollen wurde die maximale Anzahl, die Ihr Lizenzumfang zulässt, erreicht:"))
                    .param("%2", formattedList)
                    .build();
        }
    }
}
