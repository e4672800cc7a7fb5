package com.calnolio.user.metadata.eventsource.usermetadata;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModelRoot;
import com.calnolio.user.server.modelaccess.LicenseViolationException;
import com.calnolio.user.shared.datamodel.BlockType;
import com.calnolio.user.shared.datamodel.UserType;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.time.point.UTC;
import ln.imdb.DatabaseAccess;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The account blocks of one user, kept as {@link PermanentLocks}: the initial lock until the account may first be
 * used, and the manual blocks.
 */
final class UserLockingDelegate {

    /**
     * Returned by getLockedUntil whenever no block runs. The field is static and not final, so a
     * change applies to every user.
     */
    static UTC defaultLockedUntil = UTC.NIL;
    /**
     * Returned by getInitiallyLockedUntil whenever no initial lock runs. It is shared by all users
     * like defaultLockedUntil.
     */
    static UTC defaultInitiallyLockedUntil = UTC.NIL;

    private final long userID;
    @NotNull
    private final PermanentLocks permanentLocks = new PermanentLocks();

    /**
     * Restores the blocks from the element "PermanentLocks" below the user's element, or from the legacy status
     * element that holds them itself.
     */
    UserLockingDelegate(@NotNull UserMetaData metaData, @NotNull LNElement element) {
        userID = metaData.getObjectID();
        LNElement locksElement = element.getChild("PermanentLocks");
        // addToXml always writes the "PermanentLocks" child, so an element written here reads back
        // through the first branch.
        permanentLocks.initByXML(locksElement != null ? locksElement : element);
    }

    /**
     * A new user's blocks: locked from now until the given moment if it lies ahead.
     */
    UserLockingDelegate(@NotNull UserMetaData metaData, @NotNull UTC initiallyLockedUntil) {
        userID = metaData.getObjectID();
        // An end at or before now creates no initial lock at all, so the new user starts unlocked.
        if (initiallyLockedUntil.isAfter(UTC.now())) {
            permanentLocks.lockUser(BlockType.INITIAL_SETUP, initiallyLockedUntil);
        }
    }

    /**
     * Blocks the user from now until the given end (NIL: until unblocked); a running block gets the new end.
     *
     * @throws IllegalStateException if the end lies in the past
     */
    void block(@NotNull UTC lockedFrom, @NotNull UTC lockedUntil, @Nullable String lockingCause, UserType userType) {
        permanentLocks.lockUser(BlockType.MANUAL, lockedUntil);
    }

    /**
     * Ends the running block now.
     *
     * @throws LicenseViolationException if the user's roles then exceed the licence; the user stays blocked
     */
    void unblock(UserType userType) {
        // Unlock first: checking the licence before this would still count the user as blocked,
        // and no violation could show.
        permanentLocks.unlock();
        checkLicense();
    }

    /**
     * Replaces the initial lock once it has ended.
     *
     * @return true if the state changed
     * @throws LicenseViolationException if the user's roles exceed the licence; the initial lock stays
     */
    boolean updateBlockState(UserType userType) {
        PermanentLock initialLock = permanentLocks.getInitialLock();
        // With no initial lock, or one still running, nothing changes and the result is false.
        if (initialLock != null && initialLock.hasEnded()) {
            // Replace before the check, for the same reason as in unblock.
            permanentLocks.replaceInitialLock();
            checkLicense();
            return true;
        }
        return false;
    }

    /**
     * A blocked user takes no seat of the licence; once its block ends, it takes one again. The user model checks that
     * as it checks a role change, in a read access that sees the ended block. A violation ends the access on the user
     * metadata that runs this in the exception, and so puts the block back.
     */
    private void checkLicense() {
        // This runs inside an access on the user metadata. Walk outward to the access whose root
        // is the user model, because the check has to read that database.
        DatabaseAccess<?> modelAccess = DatabaseAccess.current();
        while (!(modelAccess.getRoot() instanceof UserModelRoot)) {
            modelAccess = modelAccess.getOuterAccess();
        }
        // The read access runs on the user model's database, found above, not on the metadata
        // database of the current access.
        DatabaseAccess.createReadAccess("user metadata", "checkLicense", () -> {
            User user = IdentifiableManager.current().getIdentifiableThrowRuntimeException(userID);
            UserModelRoot.current().getUserModel().checkLicense(user.getRoleStore());
            return null;
        }).execute(modelAccess.getIMDB());
    }

    boolean isLocked() {
        return permanentLocks.isLocked();
    }

    @NotNull
    UTC getLockedUntil() {
        // The last lock is taken as the running one. An end of NIL means the block lasts until
        // unblocked.
        return isLocked() ? permanentLocks.getLastLock().getEnd() : defaultLockedUntil;
    }

    boolean isInitiallyLocked() {
        PermanentLock initialLock = permanentLocks.getInitialLock();
        return initialLock != null && !initialLock.hasEnded();
    }

    @NotNull
    UTC getInitiallyLockedUntil() {
        return isInitiallyLocked() ? permanentLocks.getInitialLock().getEnd() : defaultInitiallyLockedUntil;
    }

    /**
     * Adds a row for each block: who or what it concerns, why, and from when until when.
     */
    void fillPermanentLockReport(@NotNull SimpleTableReport table, @Nullable Name name, @Nullable Symbol symbol,
                                 @Nullable String displayName, @Nullable IdentifiableView user) {
        for (PermanentLock lock : permanentLocks.getPermanentLocks()) {
            SimpleTableReport.Row row = table.addRow();
            // A user view's name wins over the plain name, and a missing symbol becomes
            // Symbol.NIL.
            row.addValue(user != null ? user.getNameData() : name, symbol != null ? symbol : Symbol.NIL, null);
            row.addValue(displayName);
            row.addValue(lock.getPanelDetail());
            row.addValue(lock.getStart());
            row.addValue(lock.getEnd());
        }
    }

    /**
     * @return the state, detail and end of the running block; empty if there is none
     */
    Map<String, Object> getLockingPanelData() {
        Map<String, Object> data = new HashMap<>();
        if (isLocked()) {
            permanentLocks.getLastLock().fillPanelData(data);
        }
        return data;
    }

    void addToXml(@NotNull LNElement element) {
        // Written under the same child name that the first constructor looks for first.
        element.addChild(permanentLocks.getXMLElement("PermanentLocks"));
    }
}
