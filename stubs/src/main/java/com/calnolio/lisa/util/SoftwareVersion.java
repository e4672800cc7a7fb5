// Stand-in for the maker's com.calnolio.lisa.util.SoftwareVersion: a version such as "1.4", compared part by part.
package com.calnolio.lisa.util;

import java.io.Serializable;
import java.util.Arrays;

public final class SoftwareVersion implements Comparable<SoftwareVersion>, Serializable {
    private final int[] parts;

    private SoftwareVersion(int[] parts) {
        this.parts = parts;
    }

    public static SoftwareVersion valueOf(String version) {
        return new SoftwareVersion(Arrays.stream(version.trim().split("\\.")).mapToInt(Integer::parseInt).toArray());
    }

    /**
     * Missing parts count as 0, so "1.2" equals "1.2.0".
     */
    @Override
    public int compareTo(SoftwareVersion other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int difference = Integer.compare(part(i), other.part(i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SoftwareVersion && compareTo((SoftwareVersion) other) == 0;
    }

    @Override
    public int hashCode() {
        int length = parts.length;
        while (length > 0 && parts[length - 1] == 0) {
            length--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, length));
    }

    @Override
    public String toString() {
        return String.join(".", Arrays.stream(parts).mapToObj(Integer::toString).toArray(String[]::new));
    }
}
