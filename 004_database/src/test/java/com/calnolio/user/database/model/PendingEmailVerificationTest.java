/*
 * Checks PendingEmailVerification inside a write access on a small in-memory database: the right
 * code is accepted, each wrong code uses up an attempt until none are left, and a verification
 * becomes invalid once more than an hour has passed.
 */
package com.calnolio.user.database.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Callable;

import ln.base_data.num.Int32;
import ln.base_data.time.point.UTC_MS;
import ln.imdb.Database;
import ln.imdb.DatabaseAccess;
import ln.imdb.IMDB;
import ln.imdb.IMDBRoot;

import org.junit.jupiter.api.Test;

class PendingEmailVerificationTest {

    /**
     * One database is shared by every test, opened under module 90 with an empty root.
     */
    private static final IMDB IMDB = new Database(null).open(Int32.valueOf(90), () -> new IMDBRoot() {
    });

    /**
     * Runs the work in a write access, which creating and changing the persistent verification
     * needs.
     */
    private static <T> T write(Callable<T> work) {
        return DatabaseAccess.createWriteAccess("test", "verify", work).execute(IMDB);
    }

    @Test
    void theRightCodeIsAccepted() {
        assertTrue(write(() -> {
            PendingEmailVerification verification = new PendingEmailVerification("new@example.org", "client", "os");
            // The verification code has six characters.
            assertEquals(6, verification.getVerificationCode().length());
            return verification.verify(verification.getVerificationCode());
        }));
    }

    @Test
    void wrongCodesCountDownTheAttempts() {
        write(() -> {
            PendingEmailVerification verification = new PendingEmailVerification("new@example.org", "client", "os");
            // Picks a code that cannot match the real one: if the real code is "000000", "111111"
            // is used instead.
            String wrong = verification.getVerificationCode().equals("000000") ? "111111" : "000000";
            assertFalse(verification.verify(wrong));
            // One wrong code leaves 2 attempts, and three wrong codes leave 0 and make the
            // verification invalid.
            assertEquals(2, verification.getRemainingAttempts());
            assertTrue(verification.isValid());
            verification.verify(wrong);
            verification.verify(wrong);
            assertEquals(0, verification.getRemainingAttempts());
            assertFalse(verification.isValid());
            return null;
        });
    }

    @Test
    void aVerificationExpiresAfterAnHour() {
        write(() -> {
            PendingEmailVerification verification = new PendingEmailVerification("new@example.org", "client", "os");
            // Overwrites persistent field 2 with a time 61 minutes in the past, just past the hour
            // the test expects as the lifetime.
            verification._ln_setFieldValue(2, UTC_MS.valueOf(Instant.now().minus(61, ChronoUnit.MINUTES)));
            assertFalse(verification.isValid());
            return null;
        });
    }
}
