// Stand-in for the maker's com.calnolio.lisa.security.SaltedPasswordHash: a password's digest and the salt it was
// hashed with.
package com.calnolio.lisa.security;

import java.io.Serializable;
import java.util.Arrays;

public final class SaltedPasswordHash implements CheckablePassword, Serializable {
    private final byte[] digest;
    private final byte[] salt;

    public SaltedPasswordHash(byte[] digest, byte[] salt) {
        this.digest = digest.clone();
        this.salt = salt.clone();
    }

    public byte[] getDigest() {
        return digest.clone();
    }

    public byte[] getSalt() {
        return salt.clone();
    }

    @Override
    public boolean matches(byte[] otherDigest) {
        return Arrays.equals(digest, otherDigest);
    }
}
