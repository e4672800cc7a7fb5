/*
 * Looks up the user-session component, which checks or ends an entity's session by model key and
 * oid and reports the current session's user.
 */
package com.calnolio.user.server;

import ln.application.Application;
import ln.application.ApplicationComponent;
import ln.application.ApplicationComponentID;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

public interface DatabaseUserSessionHolder extends ApplicationComponent {

    ApplicationComponentID APPLICATION_COMPONENT_ID = ApplicationComponentID.createWithApplicationComponentClass(DatabaseUserSessionHolder.class);

    /**
     * The cast is unchecked, so a mismatch with the caller's inferred type fails only where the
     * result is used.
     */
    static <E extends DatabaseUserSessionHolder> E current() {
        return (E)Application.getApplicationComponent(APPLICATION_COMPONENT_ID);
    }

    void removeSessionFor(final ModelKey key, final long entityOid);

    boolean hasActiveSession(final ModelKey key, final long entityOid);

    @NotNull String getCurrentSessionAnonymousUserId();

    long getCurrentSessionUserOid();
}
