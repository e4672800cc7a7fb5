/*
 * Checks that a PermissionHolderPath, and NIL, come back equal after encoding and decoding through
 * TYPE. Also checks that an annotated path can still be extended at both ends after its path has
 * been read.
 */
package com.calnolio.user.database.eventsource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class PermissionHolderPathTest {

    @Test
    void aPathSurvivesEncodingAndDecoding() throws Exception {
        PermissionHolderPath path = PermissionHolderPath.valueOf(201L, 4711L, 12L);
        PermissionHolderPath decoded = PermissionHolderPath.TYPE.decode(PermissionHolderPath.TYPE.encode(path));
        assertEquals(path, decoded);
        // Reversing (201, 4711, 12) puts 12 first.
        assertEquals(12L, decoded.reverse().getOIDs().get(0).longValue());
        assertEquals(PermissionHolderPath.NIL, PermissionHolderPath.TYPE.decode(PermissionHolderPath.TYPE.encode(PermissionHolderPath.NIL)));
    }

    @Test
    void anAnnotatedPathGrowsAfterItsPathWasRead() {
        // The path is read while it holds only 4711; then 201 is prepended and 12 appended, giving
        // (201, 4711, 12).
        AnnotatedPermissionHolderPath path = new AnnotatedPermissionHolderPath().append(4711L, List.of());
        assertEquals(PermissionHolderPath.valueOf(4711L), path.getPermissionHolderPath());
        assertEquals(PermissionHolderPath.valueOf(201L, 4711L, 12L),
                path.prepend(201L, List.of()).append(12L, List.of()).getPermissionHolderPath());
    }
}
