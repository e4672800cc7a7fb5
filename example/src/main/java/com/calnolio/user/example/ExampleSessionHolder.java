/*
 * Holds a single acting session for the host: the user object ID that the host sets, and a random
 * anonymous ID. Removing the acting user's session sets the ID to -1.
 */
package com.calnolio.user.example;

import com.calnolio.user.server.DatabaseUserSessionHolder;

import java.util.UUID;

import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * The host's session: one acting session, whose user object ID the host sets (0 for the master session, -1 when
 * none acts).
 */
public class ExampleSessionHolder implements DatabaseUserSessionHolder {
    /**
     * Created once per holder, so it stays the same for the holder's whole life.
     */
    private final String anonymousUserId = UUID.randomUUID().toString();
    /**
     * 0 until the host sets it.
     */
    private long currentSessionUserOid;

    public void setCurrentSessionUserOid(long userOid) {
        currentSessionUserOid = userOid;
    }

    @Override
    public void removeSessionFor(ModelKey key, long entityOid) {
        // Only the acting session can be removed; for any other object ID nothing changes.
        if (currentSessionUserOid == entityOid) {
            currentSessionUserOid = -1L;
        }
    }

    @Override
    public boolean hasActiveSession(ModelKey key, long entityOid) {
        // Only the acting user counts as having a session; the model key is not checked.
        return currentSessionUserOid == entityOid;
    }

    @NotNull
    @Override
    public String getCurrentSessionAnonymousUserId() {
        return anonymousUserId;
    }

    @Override
    public long getCurrentSessionUserOid() {
        return currentSessionUserOid;
    }
}
