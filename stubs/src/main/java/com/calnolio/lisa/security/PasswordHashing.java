// Stand-in for the maker's com.calnolio.lisa.security.PasswordHashing: hashes passwords with a salt. The scheme:
// legacy digest = SHA-256(UTF-8 password), salted digest = SHA-256(salt || legacy digest), so rehashing a legacy digest
// with a salt gives the same hash as hashing the password with that salt.
package com.calnolio.lisa.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class PasswordHashing {
    private static final int SALT_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordHashing() {
    }

    public static byte[] createSalt() {
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        return salt;
    }

    public static SaltedPasswordHash hash(String password, byte[] salt) {
        return rehashWithSalt(sha256(password.getBytes(StandardCharsets.UTF_8)), salt);
    }

    public static SaltedPasswordHash rehashWithNewSalt(byte[] legacyDigest) {
        return rehashWithSalt(legacyDigest, createSalt());
    }

    public static SaltedPasswordHash rehashWithSalt(byte[] legacyDigest, byte[] salt) {
        byte[] input = new byte[salt.length + legacyDigest.length];
        System.arraycopy(salt, 0, input, 0, salt.length);
        System.arraycopy(legacyDigest, 0, input, salt.length, legacyDigest.length);
        return new SaltedPasswordHash(sha256(input), salt);
    }

    private static byte[] sha256(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
