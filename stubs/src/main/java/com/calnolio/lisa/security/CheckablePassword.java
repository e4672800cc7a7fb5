// Stand-in for the maker's com.calnolio.lisa.security.CheckablePassword: an entered password that can be checked
// against a stored digest.
package com.calnolio.lisa.security;

public interface CheckablePassword {

    boolean matches(byte[] digest);
}
