/*
 * Checks that UserMetaDataService.get() finds the implementation in this module, and that a
 * PermissionHolderPath comes back equal after it is encoded to XML and decoded.
 */
package com.calnolio.user.metadata.eventsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.calnolio.user.database.eventsource.PermissionHolderPath;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;
import com.calnolio.user.metadata.eventsource.usermetadata.UserMetaDataServiceImpl;

import ln.base_encode.Encodings;

import org.junit.jupiter.api.Test;

class ServiceRegistrationTest {

    @Test
    void theMetaDataServiceAndThePathTypeAreFound() {
        assertInstanceOf(UserMetaDataServiceImpl.class, UserMetaDataService.get());
        PermissionHolderPath path = PermissionHolderPath.valueOf(201L, 17L);
        // Equality after the round trip shows that both numbers of the path, 201 and 17, are kept.
        assertEquals(path, Encodings.decodeFromXML(Encodings.encodeToXML(path)));
    }
}
