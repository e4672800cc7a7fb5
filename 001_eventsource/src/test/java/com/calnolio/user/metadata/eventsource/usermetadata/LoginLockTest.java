/*
 * Drives a LoginLock through failed and successful logins at fixed millisecond offsets. It checks
 * the failed attempt count, the end of the lock and which attempts are shown to other clients.
 * Each test runs inside a write access on a database whose root holds nothing.
 */
package com.calnolio.user.metadata.eventsource.usermetadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;

import ln.base_data.num.Int32;
import ln.base_data.time.point.UTC_MS;
import ln.imdb.Database;
import ln.imdb.DatabaseAccess;
import ln.imdb.IMDB;
import ln.imdb.IMDBRoot;

import org.junit.jupiter.api.Test;

class LoginLockTest {

    private static final IMDB IMDB = new Database(null).open(Int32.valueOf(91), () -> new IMDBRoot() {
    });

    /**
     * A fixed start makes every lock end an exact offset from it.
     */
    private static final Instant T0 = Instant.parse("2026-01-05T08:00:00Z");

    private static UTC_MS at(long millis) {
        return UTC_MS.valueOf(T0.plusMillis(millis));
    }

    @Test
    void failedAttemptsDelayTheNextLoginByTheTableAndASuccessResets() {
        DatabaseAccess.createWriteAccess("test", "loginLock", () -> {
            LoginLock lock = new LoginLock();
            lock.registerFailedLogin("rich client", at(0));
            assertEquals(1, lock.getFailedAttemptCount());
            // The first failure locks for 3000 ms, so the lock ends at 0 + 3000.
            assertEquals(at(3000), lock.getLoginLockUntil());

            // an attempt during the delay is not counted
            lock.registerFailedLogin("rich client", at(1000));
            assertEquals(1, lock.getFailedAttemptCount());
            assertEquals(at(3000), lock.getLoginLockUntil());

            // At 4000 the lock from 0 has ended, so this failure counts; the second failure locks
            // for 10000 ms, and 4000 + 10000 = 14000.
            lock.registerFailedLogin("web client", at(4000));
            assertEquals(2, lock.getFailedAttemptCount());
            assertEquals(at(14000), lock.getLoginLockUntil());

            // A success clears both the count and the lock end, which becomes NIL.
            lock.registerSuccessfulLogin("rich client", at(20000));
            assertEquals(0, lock.getFailedAttemptCount());
            assertTrue(lock.getLoginLockUntil().isNIL());
            return null;
        }).execute(IMDB);
    }

    @Test
    void attemptsSinceTheSecondLastSuccessAreShownToOtherClients() {
        DatabaseAccess.createWriteAccess("test", "loginLock", () -> {
            LoginLock lock = new LoginLock();
            lock.registerSuccessfulLogin("rich client", at(0));
            lock.registerFailedLogin("web client", at(1000));
            // The lock from the failure at 1000 ended at 4000, so this failure at 5000 is counted
            // as well.
            lock.registerFailedLogin("rich client", at(5000));
            lock.registerSuccessfulLogin("rich client", at(60000));

            // Attempts are taken from the second-last success, at 0, onward. The rich client sees
            // only the web client's failure, and a client matching neither sees both failures.
            List<LoginLogEntry> attempts = lock.getAttemptsExceptClient("rich client");
            assertEquals(1, attempts.size());
            assertEquals("web client", attempts.get(0).getClientName());
            assertEquals(2, lock.getAttemptsExceptClient("other").size());

            // Now the second-last success is the one at 60000, and nothing failed after it.
            lock.registerSuccessfulLogin("rich client", at(70000));
            assertTrue(lock.getAttemptsExceptClient("other").isEmpty());
            return null;
        }).execute(IMDB);
    }
}
