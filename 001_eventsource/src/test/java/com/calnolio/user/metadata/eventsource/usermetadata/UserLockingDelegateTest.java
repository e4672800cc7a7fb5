/*
 * Checks the manual block and the initial lock of a UserLockingDelegate. The delegate comes either
 * from a new UserMetaData or from a PermanentLocks element. Work runs in write accesses on a
 * database whose root holds nothing. Times are counted from the real current time, because a block
 * that ends in the past is refused.
 */
package com.calnolio.user.metadata.eventsource.usermetadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.user.shared.datamodel.BlockType;
import com.calnolio.user.shared.datamodel.UserType;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Callable;

import ln.base_data.num.Int32;
import ln.base_data.time.point.UTC;
import ln.base_encode.Encodings;
import ln.imdb.Database;
import ln.imdb.DatabaseAccess;
import ln.imdb.IMDB;
import ln.imdb.IMDBRoot;
import ln.xml.LNElement;

import org.junit.jupiter.api.Test;

class UserLockingDelegateTest {

    private static final IMDB IMDB = new Database(null).open(Int32.valueOf(92), () -> new IMDBRoot() {
    });

    private static void write(Callable<Object> work) {
        DatabaseAccess.createWriteAccess("test", "locks", work).execute(IMDB);
    }

    private static UTC inHours(long hours) {
        return UTC.valueOf(Instant.now().plus(hours, ChronoUnit.HOURS));
    }

    // unblocking and the end of the initial lock check the licence in the user model: LoginTest covers them
    @Test
    void aBlockMustEndInTheFuture() {
        write(() -> {
            // The second argument is the end of the initial lock; since it ends now, the new user
            // is not locked.
            UserLockingDelegate locks = new UserMetaData(7L, UTC.now()).getLockingDelegate();
            assertFalse(locks.isLocked());
            // A block whose end lies one hour in the past throws IllegalStateException.
            assertThrows(IllegalStateException.class, () -> locks.block(UTC.now(), inHours(-1), "holiday", UserType.USER));

            UTC end = inHours(2);
            locks.block(UTC.now(), end, "holiday", UserType.USER);
            assertTrue(locks.isLocked());
            assertEquals(end, locks.getLockedUntil());
            // The panel data reports the kind of block under the key block_state, as the enum
            // name.
            assertEquals(BlockType.MANUAL.name(), locks.getLockingPanelData().get("block_state"));
            return null;
        });
    }

    @Test
    void theInitialLockHoldsUntilItsEnd() {
        write(() -> {
            UTC until = inHours(1);
            // An initial lock that ends in one hour is in force now and reports exactly that end.
            UserLockingDelegate locks = new UserMetaData(8L, until).getLockingDelegate();
            assertTrue(locks.isInitiallyLocked());
            assertEquals(until, locks.getInitiallyLockedUntil());

            // A stored INITIAL_SETUP lock that ran from 5 to 1 hours ago has ended, so the
            // delegate read from it is not initially locked.
            LNElement lock = new LNElement("PermanentLock").setAttribute("type", BlockType.INITIAL_SETUP.name())
                    .setAttribute("startUTC", Encodings.encodeToXML(inHours(-5)))
                    .setAttribute("endUTC", Encodings.encodeToXML(inHours(-1)));
            UserLockingDelegate ended = new UserLockingDelegate(new UserMetaData(9L, UTC.now()),
                    new LNElement("PermanentLocks").addChild(lock));
            assertFalse(ended.isInitiallyLocked());
            return null;
        });
    }
}
