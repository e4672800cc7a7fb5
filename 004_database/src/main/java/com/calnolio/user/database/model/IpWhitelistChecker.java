package com.calnolio.user.database.model;

import com.calnolio.lisa.web.shared.LNAuthenticateException;

import inet.ipaddr.HostName;
import inet.ipaddr.HostNameException;
import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks if the given remote host is given by the given IP white-list.
 */
final class IpWhitelistChecker {

    private IpWhitelistChecker(){
    }

    /**
     *
     * @param remoteAddress the IP or server name from which the login attempt was sent; may be the {@code null} which is allowed always
     * @param whitelistedAddresses the whitelisted IP addresses in CIDR notation (e.g. "203.0.113.2/32", "203.0.113.1", "203.0.113.0/24"). Can be IPv6 or IPv4.
     *
     * @throws LNAuthenticateException is thrown if the remote address cannot be resolved or if it is passed and not whitelisted
     */
    public static void checkIpWhitelist(@Nullable final String remoteAddress, @NotNull final List<String> whitelistedAddresses) throws LNAuthenticateException {
        // A null remote address skips every check, so callers that pass null are always allowed
        // through.
        if (remoteAddress == null) {
            return;
        }
        // Host names are resolved first so that the local-address check and the whitelist both
        // compare IP addresses.
        final String remoteIpAddress = resolveAddress(remoteAddress);
        // Any-local, loopback and addresses bound to this machine pass even when they are not
        // whitelisted.
        if (isLocalAddress(remoteIpAddress)) {
            return;
        }

        // An empty whitelist means no restriction, so any non-local address is accepted.
        if (whitelistedAddresses.size() > 0) {
            var remoteAddressCleaned = new IPAddressString(remoteIpAddress).getAddress();
            for (var whitelistedAddress : whitelistedAddresses) {
                var whitelistedAddressCleaned = new IPAddressString(whitelistedAddress).getAddress();
                if (whitelistedAddressCleaned != null && whitelistedAddressCleaned.toPrefixBlock().contains(remoteAddressCleaned)) {
                    return;
                }
            }
            // Reached only when the whitelist is non-empty and no entry contains the address.
            throw new LNAuthenticateException(LNAuthenticateException.ErrorType.INVALID_REMOTE_ADDRESS);
        }
    }

    /**
     * Resolves the given input to an IP address if it is a server name. Otherwise the input is returned directly.
     *
     * @param remoteAddress a server name or IP address
     * @return an IP address
     *
     * @throws LNAuthenticateException in case of invalid server names or IP addresses or if the remote address cannot be resolved.
     */
    @NotNull
    private static String resolveAddress(@NotNull final String remoteAddress) throws LNAuthenticateException {
        // IP literals are returned unchanged and trigger no DNS lookup.
        if (isIpAddress(remoteAddress)) {
            return remoteAddress;
        }
        else {
            try {
                // Only the first address the lookup returns is used for the whitelist check.
                return InetAddress.getByName(remoteAddress).getHostAddress();
            } catch (UnknownHostException exception) {
                throw new LNAuthenticateException(LNAuthenticateException.ErrorType.INVALID_REMOTE_ADDRESS);
            }
        }
    }

    private static boolean isIpAddress(@NotNull String remoteAddress) throws LNAuthenticateException {
        var ipOrHostname = new HostName(remoteAddress);
        try {
            // Throws for input that is neither a valid host name nor a valid IP address. That
            // becomes INVALID_REMOTE_ADDRESS instead of a false result.
            ipOrHostname.validate();
            return ipOrHostname.isAddress();
        } catch (HostNameException e) {
            throw new LNAuthenticateException(LNAuthenticateException.ErrorType.INVALID_REMOTE_ADDRESS);
        }
    }

    private static boolean isLocalAddress(@NotNull final String remoteIpAddress) {
        try {
            InetAddress remoteInetAddress = InetAddress.getByName(remoteIpAddress);
            try {
                if (remoteInetAddress.isAnyLocalAddress() || remoteInetAddress.isLoopbackAddress()) {
                    return true;
                }
                else {
                    // A non-null result means the address is assigned to a network interface of
                    // this host.
                    return NetworkInterface.getByInetAddress(remoteInetAddress) != null;
                }
            } catch (SocketException e) {
                // If the interfaces cannot be inspected, the address counts as non-local and falls
                // through to the whitelist.
                return false;
            }
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
