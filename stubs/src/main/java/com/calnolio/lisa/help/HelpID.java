// Stand-in for the maker's com.calnolio.lisa.help.HelpID: the key of a help page.
package com.calnolio.lisa.help;

import java.io.Serializable;

public final class HelpID implements Serializable {
    private final String key;

    private HelpID(String key) {
        this.key = key;
    }

    public static HelpID create(String key) {
        return new HelpID(key);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HelpID && key.equals(((HelpID) other).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
