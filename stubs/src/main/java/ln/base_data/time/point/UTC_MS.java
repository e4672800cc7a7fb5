// Stand-in for the maker's ln.base_data.time.point.UTC_MS: a moment in UTC_MS, to the millisecond.
package ln.base_data.time.point;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import ln.base_data.Data;

public final class UTC_MS implements Data, Comparable<UTC_MS> {
    public static final UTC_MS NIL = new UTC_MS(null);

    private final Instant instant;

    private UTC_MS(Instant instant) {
        this.instant = instant == null ? null : instant.truncatedTo(ChronoUnit.MILLIS);
    }

    public static UTC_MS valueOf(Instant instant) {
        return new UTC_MS(Objects.requireNonNull(instant));
    }

    public static UTC_MS now() {
        return new UTC_MS(Instant.now());
    }

    public Instant toInstant() {
        return instant;
    }

    @Override
    public boolean isNIL() {
        return instant == null;
    }

    @Override
    public int compareTo(UTC_MS other) {
        return isNIL() ? (other.isNIL() ? 0 : -1) : other.isNIL() ? 1 : instant.compareTo(other.instant);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UTC_MS && Objects.equals(instant, ((UTC_MS) other).instant);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(instant);
    }

    @Override
    public String toString() {
        return isNIL() ? "" : instant.toString();
    }
}
