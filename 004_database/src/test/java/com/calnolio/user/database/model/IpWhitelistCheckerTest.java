/*
 * Checks IpWhitelistChecker against one IPv4 and one IPv6 CIDR entry. Loopback and a null address
 * pass, addresses outside the list are refused with INVALID_REMOTE_ADDRESS, and an empty list lets
 * any address through.
 */
package com.calnolio.user.database.model;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnolio.lisa.web.shared.LNAuthenticateException;

import java.util.List;

import org.junit.jupiter.api.Test;

class IpWhitelistCheckerTest {

    private static final List<String> WHITELIST = List.of("203.0.113.0/24", "2001:db8::/32");

    @Test
    void addressesInTheCidrEntriesAndLoopbackAreLetIn() {
        assertDoesNotThrow(() -> IpWhitelistChecker.checkIpWhitelist("203.0.113.77", WHITELIST));
        // 2001:db8:1::5 shares the first 32 bits, 2001:0db8, so it is inside the /32.
        assertDoesNotThrow(() -> IpWhitelistChecker.checkIpWhitelist("2001:db8:1::5", WHITELIST));
        // Loopback addresses pass even though neither entry covers them.
        assertDoesNotThrow(() -> IpWhitelistChecker.checkIpWhitelist("127.0.0.1", WHITELIST));
        assertDoesNotThrow(() -> IpWhitelistChecker.checkIpWhitelist("::1", WHITELIST));
        assertDoesNotThrow(() -> IpWhitelistChecker.checkIpWhitelist(null, WHITELIST));
    }

    @Test
    void anAddressOutsideTheListIsRefusedUnlessTheListIsEmpty() {
        LNAuthenticateException e = assertThrows(LNAuthenticateException.class,
                () -> IpWhitelistChecker.checkIpWhitelist("198.51.100.7", WHITELIST));
        assertEquals(LNAuthenticateException.ErrorType.INVALID_REMOTE_ADDRESS, e.getErrorType());
        // 2001:db9 differs inside the first 32 bits, so it falls outside the /32.
        assertThrows(LNAuthenticateException.class, () -> IpWhitelistChecker.checkIpWhitelist("2001:db9::1", WHITELIST));
        assertDoesNotThrow(() -> IpWhitelistChecker.checkIpWhitelist("198.51.100.7", List.of()));
    }
}
